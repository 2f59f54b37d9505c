/*
 * Base service that turns meter operations into fixed command frames sent over a DeviceConnection.
 * The constructor pushes four settings into the connection. Each operation builds a frame, mostly
 * via BluetoothHelper.buildCommand, calls transceive, and passes the reply to a BluetoothHelper
 * parser or to verifyResponses. Subclasses differ in how readMeasurement decodes a record, and
 * checkSupport gates slot-specific reads against the configured UserMode.
 */
package app.measure;

import android.util.Log;

import app.bluetooth.connection.DeviceConnection;
import device.error.UnsupportedFunctionException;
import app.measure.model.DeviceMeasurement;
import app.measure.model.LabeledMeasurement;
import app.measure.model.MeasurementBase;
import app.measure.model.NamedMeasurement;
import device.model.UserMode;
import device.model.UserSlot;
import app.util.BluetoothHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class MeterCommandService {

    public final DeviceConnection connection;

    /**
     * meter device user setting
     */
    public UserMode userType;

    /**
     * The connection is changed in place. arv3 becomes commandType and arv4 becomes retryTimes, so
     * arv4 = 2 gives three attempts for every transceive this service makes.
     */
    public MeterCommandService(DeviceConnection _connection, UserMode _userType, int arv1 ,int arv2,int arv3,int arv4) {
        this.connection = _connection;
        this.userType = _userType;
        this.connection.setFirstParam(arv1);
        this.connection.setSecondParam(arv2);
        this.connection.setCommandType(arv3);
        this.connection.retryTimes = arv4;
        Log.d("TD4143Connection","Retry times777:"+arv4);
    }

    /**
     * Any exception, including RetryExceededException or a parse failure, is swallowed here, so
     * callers get null and must check for it.
     */
    public NamedMeasurement readSettings() {

        NamedMeasurement result = null;

        try {
            // [0x51, 0x24, 0x00, 0x00, 0x00, 0x00, 0xA3]
            final int[] cmd_enable_settings_read = BluetoothHelper.buildCommand(new int[] { 0x51, 0x24, 0x00, 0x00, 0x00, 0x00, 0xA3 });
            final int[] received = this.connection.transceive(cmd_enable_settings_read);
            result = BluetoothHelper.parseSettings(received);
        } catch (Exception e) {
            // a failed read leaves the result null
        }
        return result;
    }

    /**
     * The slot's code goes into byte 2. The method returns true whenever no exception is thrown,
     * so failures reach the caller only as exceptions.
     */
    public boolean deleteUser(UserSlot user) {

        final int[] cmd_clear_stored_data_for_specified_slot = BluetoothHelper.buildCommand(new int[] { 0x51, 0x52, user.code, 0x00, 0x00, 0x00, 0xA3 });
        final int[] received = this.connection.transceive(cmd_clear_stored_data_for_specified_slot);
        BluetoothHelper.parseClearResponse(received);
        return true;
    }

    // 读取当前的摘要数据 获取有多少个
    public DeviceMeasurement readSummary(UserSlot user) {

        // MultiParamMeterService overrides this and relies on the record count it returns.
        final int[] cmd_summary = BluetoothHelper.buildSummaryCommand(user);
        final int[] received = this.connection.transceive(cmd_summary);
        return BluetoothHelper.parseSummary(user, received, false);
    }

    public boolean setDateTime(Date date) {

        Log.d("MeterCmdService", "Date : " + date);

        final Calendar c = Calendar.getInstance();

        c.setTime(date);
        // Only the offset from 2000 is sent. It fits the packing below while it stays within
        // 0–127; earlier years go negative.
        final int year = c.get(Calendar.YEAR) - 2000;
        final int month = c.get(Calendar.MONTH) + 1;
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        // Month is split across two bytes: its low 3 bits sit in bits 5–7 of byte 2 above the day,
        // and its top bit goes into bit 0 of byte 3 below year << 1. For example, month 10 and day
        // 5 give byte 2 = (2 << 5) + 5 = 69 and add 1 to byte 3.
        final int dateLowbyte = (month & 7) << 5;
        final int dateHighbyte = year << 1;

        final int[] cmd_set_datetime = new int[8];
        cmd_set_datetime[0] = 0x51;
        cmd_set_datetime[1] = 0x33;
        cmd_set_datetime[2] = dateLowbyte + day;
        cmd_set_datetime[3] = dateHighbyte + (month >> 3);
        cmd_set_datetime[4] = minute;
        cmd_set_datetime[5] = hour;
        cmd_set_datetime[6] = 0xA3;
        // last byte is the checksum
        cmd_set_datetime[7] = BluetoothHelper.checksum(cmd_set_datetime, 0, 6);
        final List<int[]> received = new ArrayList<>();
        received.add(this.connection.transceive(cmd_set_datetime));
        final List<Integer> expected = new ArrayList<>();
        expected.add(0x33);

        // The meter must echo command 0x33, or verification handles the mismatch.
        BluetoothHelper.verifyResponses(received, expected, false);
        return true;
    }

    /**
     * Reads the serial number in two halves (reply codes 0x27 and 0x28). It builds a hex string
     * from the second reply first, each reply's bytes taken from index 5 down to 2, so eight bytes
     * give sixteen hex digits.
     */
    public LabeledMeasurement readSerialNumber() {

        // Get serial number

        final int[] serialNumberByte1 = this.connection.transceive(BluetoothHelper.buildCommand(new int[] { 0x51, 0x27, 0x00, 0x00, 0x00, 0x00, 0xA3 }));
        final int[] serialNumberByte2 = this.connection.transceive(BluetoothHelper.buildCommand(new int[] { 0x51, 0x28, 0x00, 0x00, 0x00, 0x00, 0xA3 }));

        final List<int[]> serialLayers = new ArrayList<>();

        serialLayers.add(serialNumberByte1);
        serialLayers.add(serialNumberByte2);

        final List<Integer> expected = new ArrayList<>();
        expected.add(0x27);
        expected.add(0x28);

        BluetoothHelper.verifyResponses(serialLayers, expected, false);

        // Get index 2 bytes to 5 bytes
        final StringBuilder serialNumberBuilder = new StringBuilder();
        for (int i = 5; i >= 2; i--) {
            // Pads single-digit values so each byte adds exactly two digits. For example, bytes
            // 2–5 of 0x01, 0x02, 0x0A, 0xFF give "ff0a0201".
            if (serialNumberByte2[i] < 0x10) {
                serialNumberBuilder.append("0");
            }
            serialNumberBuilder.append(Integer.toHexString(serialNumberByte2[i]));
        }
        for (int i = 5; i >= 2; i--) {
            if (serialNumberByte1[i] < 0x10) {
                serialNumberBuilder.append("0");
            }
            serialNumberBuilder.append(Integer.toHexString(serialNumberByte1[i]));
        }

        Log.d("MeterCmdService", "Serial Number : " + serialNumberBuilder);
        return new LabeledMeasurement(serialLayers, serialNumberBuilder.toString());
    }

    /**
     * 选择用户
     */
    public void selectUser(int index) {
        // Uses send, not transceive: there is no reply, no retry and no verification. The index
        // goes raw into byte 2 and is not checked against userType.
        final int[] cmd_select_user = BluetoothHelper.buildCommand(new int[] { 0x51, 0x50, index, 0x00, 0x00, 0x00, 0xA3 });
        this.connection.send(cmd_select_user);
    }

    /**
     * Defaults to the CurrentUser slot.
     */
    public MeasurementBase readMeasurement(int index) {
        return this.readMeasurement(index, UserSlot.CurrentUser);
    }

    public abstract MeasurementBase readMeasurement(int index, UserSlot user);

    /**
     * Single-user modes allow only CurrentUser and User1, TwoUsers adds User2, and FourUsers
     * allows every slot but AllUser, so AllUser is rejected in every mode. A null userType fails
     * in the switch with a NullPointerException.
     */
    public void checkSupport(UserSlot userSlot) {
        boolean support = false;
        switch (userType) {
            case SingleUserTypeZero:
            case SingleUserTypeOne: {
                support = userSlot.equals(UserSlot.CurrentUser) || userSlot.equals(UserSlot.User1);
                break;
            }
            case TwoUsers: {
                support = userSlot.equals(UserSlot.CurrentUser) || userSlot.equals(UserSlot.User1) || userSlot.equals(UserSlot.User2);
                break;
            }
            case FourUsers: {
                support = !userSlot.equals(UserSlot.AllUser);
                break;
            }
        }

        if (!support) {
            throw new UnsupportedFunctionException("Meter is not support the function");
        }
    }
}
