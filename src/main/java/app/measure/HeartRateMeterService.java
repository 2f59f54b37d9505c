/*
 * Reads one stored blood-pressure record. After checkSupport, it fetches the time reply and the
 * result reply for the index and checks their codes 0x25 and 0x26. It then unpacks them into a
 * TimedMeasurement: date, irregular-beat code, average flag and stored user number come from the
 * first reply, while pressures and pulse come from bytes 2–5 of the second.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.TimedMeasurement;
import device.model.HeartRateStatus;
import device.model.UserMode;
import device.model.UserSlot;
import app.util.BluetoothHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HeartRateMeterService extends MeterCommandService {


    public HeartRateMeterService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
        super(_connection, _userType,arv1 ,arv2,arv3, arv4);
    }

    @Override
    public MeasurementBase readMeasurement(int index, UserSlot user) {
        checkSupport(user);

        final int[] measurementByte1 = this.connection.transceive(BluetoothHelper.buildReadTimeCommand(index, user));
        final int[] measurementByte2 = this.connection.transceive(BluetoothHelper.buildReadResultCommand(index, user));

        final List<int[]> payloads = new ArrayList<>();

        payloads.add(measurementByte1);
        payloads.add(measurementByte2);

        final List<Integer> expected = new ArrayList<>();
        expected.add(0x25);
        expected.add(0x26);

        // Both replies are checked before any byte index is read, so a wrong reply is handled by
        // the helper rather than decoded.
        BluetoothHelper.verifyResponses(payloads, expected, false);

        // Get User number
        final int usernumhighByte = (measurementByte1[5] >> 5) & 0x03;

        // Get Measure time
        final Date measureTime = BluetoothHelper.parseMeasureTime(measurementByte1);

        // Get IHB
        final int IHB = measurementByte1[4] >> 6;

        // Bit 7 of byte 5 marks an averaged reading: for byte 5 = 0xA0, 0xA0 >> 7 = 1 gives true.
        // This assumes byte values stay within 0–0xFF.
        final boolean isAverage = (measurementByte1[5] >> 7) == 1;

        // Get Systolic
        final int Systolic = measurementByte2[2];

        // Get Diastolic
        final int Diastolic = measurementByte2[4];

        // Get MAP
        final int MAP = measurementByte2[3];

        // Get Pulse
        final int Pulse = measurementByte2[5];

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + measureTime);
        Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( \u00b120%) , 3:Atrail Fibrillation (AF)) : " + IHB);
        Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + user);
        Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverage);
        Log.d("MeterCmdService", "Systolic Value : " + Systolic);
        Log.d("MeterCmdService", "MAP Value : " + MAP);
        Log.d("MeterCmdService", "Diastolic Value : " + Diastolic);
        Log.d("MeterCmdService", "Pulse Value : " + Pulse);

        // non-zero IHB codes skip HeartRateStatus.IHB
        HeartRateStatus heartRateArrhythmia = HeartRateStatus.values()[IHB > 0 ? IHB + 1 : IHB];
        // The stored user number is bits 5–6 of byte 5 (0–3), shifted up one ordinal. For example,
        // byte 5 = 0x40 gives 2 and picks values()[3]. The IHB code is byte 4 >> 6, and after the
        // skip above a code of 2 picks ordinal 3.
        UserSlot currentUser = UserSlot.values()[usernumhighByte + 1];

        // The raw replies travel with the record in payloads, alongside the decoded values.
        return new TimedMeasurement(payloads, measureTime, user, Systolic, Diastolic, MAP, Pulse, isAverage,heartRateArrhythmia,currentUser);
    }
}
