/*
 * Reads one stored record. It checks the user slot against the meter's user mode, then sends a
 * read-time command and a read-result command for the same index, and hands both replies to
 * BluetoothHelper.parseBasicMeasurement.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import device.model.UserMode;
import device.model.UserSlot;
import app.util.BluetoothHelper;

public class BasicMeterService extends MeterCommandService {

    public BasicMeterService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
        super(_connection, _userType,arv1 ,arv2,arv3, arv4);
    }



    @Override
    public MeasurementBase readMeasurement(int index, UserSlot user) {
        checkSupport(user);
        final int[] measurementByte1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(index, user));
        final int[] measurementByte2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(index, user));
        return BluetoothHelper.parseBasicMeasurement(user, measurementByte1, measurementByte2, false);
    }
}
