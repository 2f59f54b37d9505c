/*
 * Reads one stored blood-pressure record for a user slot in two exchanges: a time request, then a
 * result request, both built from the same index and slot. Both replies go to verifyResponses with
 * their expected codes. They are then decoded into a timestamp, two flags and the pressure and
 * pulse values, logged, and returned as a TimedMeasurement that carries both raw replies.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.TimedMeasurement;
import app.util.BluetoothHelper;
import device.model.HeartRateStatus;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BloodPressureRecordCommand extends MeterCommandService {
    @Override
    public MeasurementBase readMeasurement(int arg25, UserSlot arg26) {
        checkSupport(arg26);
        int[] rec1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(arg25, arg26));
        int[] rec2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(arg25, arg26));
        List<int[]> lst = new ArrayList<>();
        lst.add(rec1);
        lst.add(rec2);
        List<Integer> lstHint = new ArrayList<>();
        lstHint.add(0x25);
        lstHint.add(0x26);
        // The expected codes 0x25 and 0x26 are listed in the same order as rec1 and rec2.
        BluetoothHelper.verifyResponses(lst, lstHint, false);

        Date date = BluetoothHelper.parseMeasureTime(rec1);
        // For a reply value in 0–255 this keeps the top two bits, giving 0 to 3.
        int IHB = rec1[4] >> 6;
        // Bit 7 of rec1[5] alone decides the average-reading flag.
        boolean isreading = rec1[5] >> 7 == 1;
        // Positions 2 to 5 of the result reply hold systolic, MAP, diastolic and pulse as single
        // unscaled bytes.
        int Sys1 = rec2[2];
        int Map1 = rec2[3];
        int Dia1 = rec2[4];
        int Pulse1 = rec2[5];
        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + arg26);
        Log.d("MeterCmdService", "Measure Time : " + date);
        Log.d("MeterCmdService", "IHB : " + IHB);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isreading);
        Log.d("MeterCmdService", "Systolic Value : " + Sys1);
        Log.d("MeterCmdService", "MAP Value : " + Map1);
        Log.d("MeterCmdService", "Diastolic Value : " + Dia1);
        Log.d("MeterCmdService", "Pulse Value : " + Pulse1);
        int uiIHB = IHB;
        // Status index 1 is never produced: 0 stays 0, while 1, 2 and 3 shift to 2, 3 and 4. For
        // example, rec1[4] = 0x80 gives IHB 2 and index 3.
        if (IHB > 0) {
            uiIHB = IHB + 1;
        }
        HeartRateStatus heartRateStatus = HeartRateStatus.values()[uiIHB];
        return new TimedMeasurement(lst, date, arg26, Sys1, Dia1, Map1, Pulse1, false, false, isreading, false, heartRateStatus);
    }

    public BloodPressureRecordCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
