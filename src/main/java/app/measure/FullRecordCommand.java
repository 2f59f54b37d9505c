/*
 * Reads one stored temperature record for a user slot. It fetches a time reply and a result reply,
 * checks the time reply against code 0x25, and decodes and logs the site, the transmitted flag and
 * two temperatures. The returned ProbeMeasurement carries eight timestamp bytes instead of the raw
 * replies.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.ProbeMeasurement;
import app.util.BluetoothHelper;
import device.model.TemperatureSite;
import device.model.UserMode;
import device.model.UserSlot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullRecordCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg18, UserSlot arg19) {
        checkSupport(arg19);
        int[] rec1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(arg18, arg19));
        int[] rec2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(arg18, arg19));
        List<int[]> lst = new ArrayList<>();
        lst.add(rec1);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x25);
        BluetoothHelper.verifyResponses(lst, lstHint, false);
        lst.add(rec2);
        lstHint.add(0x26);

        Date date = BluetoothHelper.parseMeasureTime(rec1);
        TemperatureSite objectType = BluetoothHelper.parseTemperatureSite(rec1[4], rec1[5]);
        // Bit 6 of rec1[5] alone gives the transmitted flag.
        boolean isreading = (rec1[5] >> 6 & 0x1) == 1;
        // Two little-endian bytes scaled by 0.01. For example, rec2[2] = 110 and rec2[3] = 14 give
        // 3694, so 36.94. Tsa uses positions 4 and 5 the same way.
        double Tpa = ((rec2[3] << 8) + rec2[2]) * 0.01;
        double Tsa = 0.01 * ((rec2[5] << 8) + rec2[4]);

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + arg19);
        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.code);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + isreading);
        Log.d("MeterCmdService", "Object Temperature Value : " + Tpa);
        Log.d("MeterCmdService", "Ambient Temperature Value : " + Tsa);
        // ByteBuffer writes the epoch milliseconds big-endian. Copying each signed byte into an
        // int sign-extends it, so bytes 0x80–0xFF become negative values.
        byte[] bArray =  ByteBuffer.allocate(8).putLong(date.getTime()).array();
        final int[] intmArray = new int[bArray.length];
        for (int i = 0; i < bArray.length; i++)
            intmArray[i] = bArray[i];
        // The raw reply list is emptied and replaced by this single timestamp array.
        lst.clear();
        lst.add(intmArray);
        return new ProbeMeasurement(lst, date, arg19, objectType, isreading, Tpa, Tsa);
    }

    public FullRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
