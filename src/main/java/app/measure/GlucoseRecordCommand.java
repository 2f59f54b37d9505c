/*
 * Reads one stored record whose kind is decided by the time reply: bit 7 of rec1[4] selects the
 * blood-pressure parser, and any other value the basic parser, both with flag true. Summaries go
 * through parseSummary with flag false.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DeviceMeasurement;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.MeasureType;
import device.model.UserMode;
import device.model.UserSlot;

public class GlucoseRecordCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg4, UserSlot arg5) {
        checkSupport(arg5);
        int[] rec1 = connection.transceive(BluetoothHelper.buildReadTimeCommand(arg4, arg5));
        int[] rec2 = connection.transceive(BluetoothHelper.buildReadResultCommand(arg4, arg5));
        // Both replies are fetched before the choice. For example, rec1[4] = 0x85 shifts to 1, so
        // BP.
        MeasureType type = (((rec1[4] >> 7) == 1) ? MeasureType.BP : MeasureType.BG);
        return type == MeasureType.BP ? BluetoothHelper.parseBloodPressureMeasurement(arg5, rec1, rec2, true) :
                BluetoothHelper.parseBasicMeasurement(arg5, rec1, rec2, true);
    }

    public GlucoseRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public DeviceMeasurement readSummary(UserSlot arg3) {
        return BluetoothHelper.parseSummary(arg3, connection.transceive(BluetoothHelper.buildSummaryCommand(arg3)), false);
    }
}
