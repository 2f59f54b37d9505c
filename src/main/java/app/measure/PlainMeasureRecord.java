/*
 * MeterCommandService variant whose frames come from app.protocol.BluetoothHelper. selectUser
 * sends the same fixed seven values as the logged variant, with the slot in third position.
 * readMeasurement sends a request frame and then a data frame for one location and mode, and
 * builds the measurement from both byte replies.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.protocol.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

public class PlainMeasureRecord extends MeterCommandService{
    public PlainMeasureRecord(DeviceConnection connection,
                              UserMode currentModel,
                              int primaryUnit,
                              int secondaryUnit,
                              int userId,
                              int sampleReference) {
        super(connection, currentModel, primaryUnit, secondaryUnit, userId, sampleReference);
    }

    @Override
    public void selectUser(int slot) {
        connection.send(BluetoothHelper.frame(new int[]{0x51, 0x50,
                slot, 0x00, 0x04, 0x00, 0xA3}));
    }

    @Override
    public MeasurementBase readMeasurement(int location, UserSlot mode) {
        // Unlike the logged variant, no support check runs first, and the replies are byte arrays
        // rather than int arrays.
        byte[] payload=connection.transceive(BluetoothHelper.requestFrame(location,mode));
        byte[] details=connection.transceive(BluetoothHelper.dataFrame(location,mode));
        return BluetoothHelper.buildMeasurement(mode,payload,details);
    }
}
