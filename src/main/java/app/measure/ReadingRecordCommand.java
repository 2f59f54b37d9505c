/*
 * Reads basic stored records through parseBasicMeasurement with flag true, and summaries through
 * parseSummary with flag false. ProjectInfoCommand reads records the same way but passes false.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DeviceMeasurement;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

public class ReadingRecordCommand extends MeterCommandService {
    public ReadingRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public MeasurementBase readMeasurement(int arg4, UserSlot arg5) {
        checkSupport(arg5);
        // As elsewhere, argument order guarantees the time request is sent before the result
        // request.
        return BluetoothHelper.parseBasicMeasurement(arg5, this.connection.transceive(BluetoothHelper.buildReadTimeCommand(arg4, arg5)),
                this.connection.transceive(BluetoothHelper.buildReadResultCommand(arg4, arg5)), true);
    }

    @Override
    public DeviceMeasurement readSummary(UserSlot arg3) {
        return BluetoothHelper.parseSummary(arg3, this.connection.transceive(BluetoothHelper.buildSummaryCommand(arg3)), false);
    }
}
