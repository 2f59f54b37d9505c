/*
 * Adds nothing to PlainMeasureRecord; its constructor passes all six arguments straight through.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import device.model.UserMode;

public class LegacyMeterService extends PlainMeasureRecord {

    public LegacyMeterService(DeviceConnection _connection, UserMode _userMode, int arv1,int arv2,int arv3,int arv4 ) {
        super(_connection, _userMode,arv1 ,arv2,arv3, arv4);
    }
}
