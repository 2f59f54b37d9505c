/*
 * Reads one stored temperature record. The time reply is checked against code 0x25 and decoded
 * into a timestamp, and the result reply yields a raw temperature and a total time, both logged.
 * The returned PlainMeasurement carries eight timestamp bytes in place of the raw replies.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.PlainMeasurement;
import app.util.BluetoothHelper;
import device.model.UserMode;
import device.model.UserSlot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureRecordCommand extends MeterCommandService {

    @Override
    public MeasurementBase readMeasurement(int arg8, UserSlot arg9) {
        checkSupport(arg9);
        int[] res1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(arg8, arg9));
        int[] res2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(arg8, arg9));
        List<int[]> lstRes = new ArrayList<>();
        lstRes.add(res1);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x25);
        BluetoothHelper.verifyResponses(lstRes, lstHint, false);
        lstRes.add(res2);
        lstHint.add(0x26);
        Date targetTime = BluetoothHelper.parseMeasureTime(res1);
        // Little-endian and unscaled, unlike the 0.01 factor in FullRecordCommand. For example,
        // bytes 110 and 14 give 3694; time uses positions 4 and 5 the same way.
        int temperature = (res2[3] << 8) + res2[2];
        int time = (res2[5] << 8) + res2[4];
        Log.d("MeterCmdService", "Object Temperature Value : " + temperature);
        Log.d("MeterCmdService", "totalTime Value : " + time);
        // The epoch milliseconds are written big-endian, and each byte is sign-extended into the
        // int array that replaces the raw replies.
        byte[] bArray =  ByteBuffer.allocate(8).putLong(targetTime.getTime()).array();
        final int[] intmArray = new int[bArray.length];
        for (int i = 0; i < bArray.length; i++)
            intmArray[i] = bArray[i];
        lstRes.clear();
        lstRes.add(intmArray);
        return new PlainMeasurement(lstRes, temperature, time, targetTime);
    }

    public TemperatureRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
