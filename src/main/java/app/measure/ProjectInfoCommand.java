/*
 * Reads basic stored records with parseBasicMeasurement's flag set to false, and reads settings by
 * sending the ProjectCode query to parseSettings.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.NamedMeasurement;
import app.util.BluetoothHelper;
import device.error.CommandException2;
import device.model.MeterQuery;
import device.model.UserMode;
import device.model.UserSlot;

public class ProjectInfoCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg4, UserSlot arg5) {
        checkSupport(arg5);
        // Argument evaluation order sends the time request before the result request.
        return BluetoothHelper.parseBasicMeasurement(arg5, connection.transceive(BluetoothHelper.buildReadTimeCommand(arg4, arg5)),
                connection.transceive(BluetoothHelper.buildReadResultCommand(arg4, arg5)), false);
    }

    public ProjectInfoCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

    @Override
    public NamedMeasurement readSettings() {
        try {
            // A CommandException2 from the exchange or the parsing turns into a null result; any
            // other exception still propagates.
            return BluetoothHelper.parseSettings(connection.transceive(BluetoothHelper.buildQueryCommand(MeterQuery.ProjectCode)));
        } catch (CommandException2 device_command_dismatch) {
            return null;
        }
    }
}
