/*
 * Inherits everything from MultiParamMeterService except summaries, which it decodes with
 * parseSummary's flag set to true, where GlucoseRecordCommand and ReadingRecordCommand pass false.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DeviceMeasurement;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

public class SummaryRecordCommand extends MultiParamMeterService {
    public SummaryRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public DeviceMeasurement readSummary(UserSlot arg3) {
        return BluetoothHelper.parseSummary(arg3, connection.transceive(BluetoothHelper.buildSummaryCommand(arg3)), true);
    }
}
