/*
 * Reads a stored record by index with request and reply code 0x77. It replaces only the 0x71 read
 * of StorageRecordCommand and keeps that class's deleteUser behavior.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.List;

public class ExtendedStorageRecordCommand extends StorageRecordCommand {

    @Override
    public MeasurementBase readMeasurement(int arg5, UserSlot arg6) {
        checkSupport(arg6);
        BluetoothHelper.checkStorageIndex(arg5);
        // The index passes through checkStorageIndex first and is then sent as lowByte followed by
        // highByte. 40 is passed as sendAndReceive's second argument, where the parent passes 34.
        int[] res = this.connection.sendAndReceive(BluetoothHelper.buildCommand(new int[]{ 0x51, 0x77, 0x02, BluetoothHelper.lowByte(arg5), BluetoothHelper.highByte(arg5),
                0xA3 }),  40);
        List<int[]> lst = new ArrayList<>();
        lst.add(res);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x77);
        BluetoothHelper.verifyResponses(lst, lstHint, false);
        return BluetoothHelper.parseStorageRecord(lst, res);
    }

    public ExtendedStorageRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
