/*
 * Follows the same read path as the other services: checkSupport, then read-time and read-result
 * commands for the index. Here the helper is imported from the common.bluetooth.protocol.util
 * package, and the replies go to parseSimpleMeasurement, which takes no verification flag.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import device.model.UserMode;
import device.model.UserSlot;
import common.bluetooth.protocol.util.BluetoothHelper;

public class SimpleMeterService extends MeterCommandService {

    public SimpleMeterService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
        super(_connection, _userType,arv1 ,arv2,arv3, arv4);
    }

    @Override
    public MeasurementBase readMeasurement(int index, UserSlot user) {
        checkSupport(user);
        final int[] measurementByte1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(index, user));
        final int[] measurementByte2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(index, user));

        return BluetoothHelper.parseSimpleMeasurement(user,measurementByte1,measurementByte2);
    }
}
