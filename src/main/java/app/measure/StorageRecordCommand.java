/*
 * Reads one stored record by index with request code 0x71, and clears stored records with a fixed
 * 0x52 frame. The index is validated and split into low and high bytes, and the reply is checked
 * against code 0x71 before parseStorageRecord decodes it. ExtendedStorageRecordCommand keeps the
 * clear but overrides the read.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageRecordCommand extends MeterCommandService {

    @Override
    public MeasurementBase readMeasurement(int arg5, UserSlot arg6) {
        checkSupport(arg6);
        BluetoothHelper.checkStorageIndex(arg5);
        int[] params = new int[] { 0x51, 0x71, 0x02, BluetoothHelper.lowByte(arg5), BluetoothHelper.highByte(arg5), 0xA3 };

        // 34 is passed as sendAndReceive's second argument, and the raw reply is logged with Log.e
        // under the tag aaa111.
        int[] res = this.connection.sendAndReceive(BluetoothHelper.buildCommand(params), 34);
        Log.e("aaa111","15:getStorageDataRecord");
        Log.e("aaa111","16:"+Arrays.toString(res));

        List<int[]> responses = new ArrayList<>();
        responses.add(res);
        List<Integer> expectedCmd = new ArrayList<>();
        expectedCmd.add(0x71);
        Log.e("aaa111","17:verifyRxCmd before");
        BluetoothHelper.verifyResponses(responses, expectedCmd, false);
        Log.e("aaa111","17:verifyRxCmd after");
        return BluetoothHelper.parseStorageRecord(responses, res);
    }

    @Override
    public boolean deleteUser(UserSlot arg4) {
        // The slot argument is not used, and the method returns true whenever parseClearResponse
        // returns without throwing.
        BluetoothHelper.parseClearResponse(this.connection.transceive(BluetoothHelper.buildCommand(new int[] {0x51, 0x52, 0x00, 0x00, 0x00, 0x00, 0xA3})));

        return true;
    }

    public StorageRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
