/*
 * Reads a stored thermometer record. After checkSupport, it fetches the time and result replies
 * for the index and checks their codes 0x25 and 0x26. It then decodes the date, the measurement
 * site, an uploaded flag and two temperatures into a ProbeMeasurement.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import app.measure.model.MeasurementBase;
import app.measure.model.ProbeMeasurement;
import device.model.TemperatureSite;
import device.model.UserMode;
import device.model.UserSlot;
import app.util.BluetoothHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureMeterService extends MeterCommandService {

    public TemperatureMeterService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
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

        // Verification comes before any decoding, so no byte is read from an unchecked reply.
        BluetoothHelper.verifyResponses(payloads, expected, false);

        // Get Measure time------------------------------------------
        final Date dateTime = BluetoothHelper.parseMeasureTime(measurementByte1);

        // Get Object Type
        final TemperatureSite objectType = BluetoothHelper.parseTemperatureSite(measurementByte1[4], measurementByte1[5]);

        // Get The reading has been transmitted or not
        final boolean isUpload = (measurementByte1[5] >> 6 & 1) == 1;

        // Get Object Temperature
        final double objectTemperature = ((measurementByte2[3] << 8) + measurementByte2[2]) * .1;

        // Get Ambient Temperature
        final double ambientTemperature = ((measurementByte2[5] << 8) + measurementByte2[4]) * .1;

        Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
        Log.d("MeterCmdService", "Measure Time : " + dateTime);
        Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + objectType.code);
        Log.d("MeterCmdService", "The reading has been transmitted or not : " + isUpload);
        Log.d("MeterCmdService", "Object Temperature Value : " + objectTemperature);
        Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemperature);

        // Both temperatures are little-endian 16-bit tenths: object from bytes 2 (low) and 3
        // (high), ambient from bytes 4 and 5. For example, 0x71 and 0x01 give (1 << 8) + 113 =
        // 369, which is 36.9. The uploaded flag is bit 6 of the first reply's byte 5.
        return new ProbeMeasurement(payloads, dateTime, user, objectType, isUpload, objectTemperature, ambientTemperature);
    }
}
