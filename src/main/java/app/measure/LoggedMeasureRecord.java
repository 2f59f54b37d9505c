/*
 * MeterCommandService variant whose command frames come from app.util.BluetoothHelper. selectUser
 * sends one fixed seven-value frame with the slot number in its third position. readMeasurement
 * makes two round trips for one record and passes both replies to parseBasicMeasurement.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

public class LoggedMeasureRecord extends MeterCommandService {
    public LoggedMeasureRecord(DeviceConnection connection,
                               UserMode currentModel,
                               int primaryUnit,
                               int secondaryUnit,
                               int userId,
                               int sampleReference) {
        super(connection, currentModel, primaryUnit, secondaryUnit, userId, sampleReference);
    }

    @Override
    public void selectUser(int slot) {
        // Uses send rather than transceive, and nothing is returned to the caller.
        connection.send(BluetoothHelper.buildCommand(new int[]{0x51, 0x50,
                slot, 0x00, 0x04, 0x00, 0xA3}));
    }

    @Override
    public MeasurementBase readMeasurement(int location, UserSlot mode) {
        // Runs before any frame is sent for this record.
        checkSupport(mode);
        // Keep the request frame before the data frame. parseBasicMeasurement expects the replies in
        // that order.
        int[] payload=connection.transceive(BluetoothHelper.buildReadTimeCommand(location,mode));
        int[] details=connection.transceive(BluetoothHelper.buildReadResultCommand(location,mode));
        // Both replies come from the same location and mode, and the final false is passed through
        // unchanged.
        return BluetoothHelper.parseBasicMeasurement(mode,payload,details,false);
    }
}
