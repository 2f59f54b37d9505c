package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.DeviceMeasurement;
import app.measure.model.MeasurementBase;
import a.b.n.c.o;
import device.model.MeasureType;
import device.model.UserMode;
import device.model.UserSlot;

public class GlucoseRecordCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg4, UserSlot arg5) {
        checkSupport(arg5);
        int[] rec1 = connection.transceive(o.a(arg4, arg5));
        int[] rec2 = connection.transceive(o.b(arg4, arg5));
        // Bit 7 of rec1[4] selects the BP parser; otherwise the BG parser is used.
        MeasureType type = (((rec1[4] >> 7) == 1) ? MeasureType.BP : MeasureType.BG);
        return type == MeasureType.BP ? o.c(arg5, rec1, rec2, true) :
                o.a(arg5, rec1, rec2, true);
    }

    public GlucoseRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public DeviceMeasurement readSummary(UserSlot arg3) {
        // Passes flag false, whereas SummaryRecordCommand passes true.
        return o.a(arg3, connection.transceive(o.a(arg3)), false);
    }
}
