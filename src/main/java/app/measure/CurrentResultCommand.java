/*
 * Reads one stored blood-pressure record for a user slot and hands all decoding to
 * parseBloodPressureMeasurement with its flag set to true.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

public class CurrentResultCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg4, UserSlot arg5) {
        checkSupport(arg5);
        // Java evaluates arguments left to right, so the time request always goes out before the
        // result request.
        return BluetoothHelper.parseBloodPressureMeasurement(arg5, connection.transceive(BluetoothHelper.buildReadTimeCommand(arg4, arg5)),
                connection.transceive(BluetoothHelper.buildReadResultCommand(arg4, arg5)), true);
    }

    public CurrentResultCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
