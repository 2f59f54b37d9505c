/*
 * Static helpers in two groups. The first wraps SharedPreferences under one file name, the default
 * Bluetooth adapter, the connectivity check and a one-button dialog. The second builds and checks
 * the 8-value meter frames and decodes replies into measurement objects. createMeter ties these
 * together: it sets the connection's delays and timeout, identifies the meter through 0x24 and
 * 0x22 queries, and picks the command class for its project code. The class holds no state;
 * everything lives in the caller's Context, the connection or the frames passed in.
 */
package app.util;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.net.tls.ClickListenerWrapper;
import device.error.InvalidDataException;

import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.connection.BluetoothConnection;
import app.measure.BasicMeterService;
import app.measure.BloodPressureRecordCommand;
import app.measure.CurrentResultCommand;
import app.measure.ExtendedStorageRecordCommand;
import app.measure.FullRecordCommand;
import app.measure.GlucoseRecordCommand;
import app.measure.HeartRateMeterService;
import app.measure.MeasureResultCommand;
import app.measure.MeterCommandService;
import app.measure.MultiParamMeterService;
import app.measure.ReadingRecordCommand;
import app.measure.StorageRecordCommand;
import app.measure.TemperatureMeterService;
import app.measure.model.CholesterolMeasurement;
import app.measure.model.CountMeasurement;
import app.measure.model.DeviceMeasurement;
import app.measure.model.HematocritMeasurement;
import app.measure.model.HemoglobinMeasurement;
import app.measure.model.KetoneMeasurement;
import app.measure.model.LactateMeasurement;
import app.measure.model.MeasurementBase;
import app.measure.model.NamedMeasurement;
import app.measure.model.NumberedMeasurement;
import app.measure.model.TimedMeasurement;
import app.measure.model.TriglycerideMeasurement;
import app.measure.model.UricAcidMeasurement;
import device.callback.ResultCallback;
import device.error.ChecksumException;
import device.error.CommandException;
import device.error.CommandException2;
import device.error.InvalidDataException;
import device.error.RetryExceededException;
import device.error.UnsupportedModelException;
import device.model.BloodTestType;
import device.model.HeartRateStatus;
import device.model.MeterModel;
import device.model.MeterQuery;
import device.model.TemperatureSite;
import device.model.UserMode;
import device.model.UserSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import java.util.Set;
import java.util.UUID;

/**
 * The app's one shared utility (the obfuscated a.b.n.c.o and the BluetoothHelper names the code imports):
 * preferences, the Bluetooth adapter and remote device, the network check, the alert dialog, and the meter frames.
 */
public final class BluetoothHelper {

    /**
     * No instances can be made; every member is static.
     */
    private BluetoothHelper() {
    }

    // ---- preferences, Bluetooth adapter and device, network, alert dialog ----

    public static final String PREFERENCES_NAME = "com.cyrobex.tdlink.cs_preferences";

    /** Names a supported meter's lower-cased Bluetooth name contains. */
    private static final String[] METER_NAMES = {"diamond", "fora", "uright", "velveria"};

    private static SharedPreferences getPreferences(Context context) {
        // One fixed file name in MODE_PRIVATE, so every helper here reads and writes the same
        // file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value is read as the type of the default (Boolean, Integer, Long, Float, else String).
     */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        // Example: getPreference(ctx, k, 0) returns an Integer, and a key stored as another type
        // makes getInt throw ClassCastException. A null default falls through to getString.
        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        return preferences.getString(key, (String) defaultValue);
    }

    /**
     * The value is stored as its own type (Boolean, Integer, Long, Float, else String); null removes the key.
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any value that is not one of the five types fails this String cast with
            // ClassCastException.
            editor.putString(key, (String) value);
        }
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    public static boolean hasPreference(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Reads an id kept as a String (the gateway id "iFORA_CS_UUID"). Nothing else writes it, so the first
     * read stores a new random UUID and later reads return the same one.
     */
    public static String readPreference(Context context, String key) {
        String value = getPreferences(context).getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            putPreference(context, key, value);
        }
        return value;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which the null check turns
        // into false.
        return info != null && info.isConnected();
    }

    /**
     * Throws InvalidDataException when the device has no Bluetooth (ItemListActivity shows its notice then).
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new InvalidDataException("Bluetooth is not supported on this device");
        }
        return adapter;
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        // The adapter itself throws IllegalArgumentException for a malformed address.
        return getBluetoothAdapter().getRemoteDevice(address);
    }

    public static Set<BluetoothDevice> getPairedDevices() {
        // Like every helper built on getBluetoothAdapter, it throws InvalidDataException when
        // there is no adapter.
        return getBluetoothAdapter().getBondedDevices();
    }

    /**
     * The name must already be lower-cased (callers do so). Product codes, "test-" and "tng" names are
     * checked by the callers themselves.
     */
    public static boolean isMeterName(String name) {
        // A plain substring test: a name counts when any entry of METER_NAMES appears anywhere in
        // it.
        for (String meterName : METER_NAMES) {
            if (name.contains(meterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a titled message with one OK button; listener may be null (OK then only closes the dialog).
     */
    public static void showAlertDialog(Context context, int titleId, String message, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        // show is called here, so this must run on a thread with a Looper, normally the UI thread.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new ClickListenerWrapper(listener))
                .show();
    }

    public static void showAlertDialog(Context context, int titleId, int messageId, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        // Resolves the message resource, then takes the same builder path as the String form.
        showAlertDialog(context, titleId, context.getString(messageId), cancelable, listener);
    }

    // ---- meter frames and the meter factory ----

    /*
     * Frames. A request is 8 values: 0x51, the command, four data values d0..d3, 0xA3 and a checksum,
     * the low byte of the sum of the values before it. A reply has the same shape with the command
     * echoed and 0xA5 as its end value; the storage records 0x71 and 0x77 are 34 and 40 values long.
     * Two-byte numbers are little-endian. The record replies read by index (0x25, 0x26, 0x71, 0x77)
     * hold the time packed as 0x33 sends it: d0 = (month & 7) << 5 | day, d1 = (year - 2000) << 1 |
     * month >> 3, d2 = minute in bits 0-5, d3 = hour in bits 0-4. The upper bits carry flags: d2 bits
     * 7-6 the irregular-heartbeat code of a blood-pressure record (bit 7 alone marks one on a combined
     * meter) and the low two bits of a thermometer's site, d3 bits 7-6 a glucose record's BloodTestType
     * (General, AC, PC, QC), bit 7 the average flag of a blood-pressure record, bit 6 the
     * "transmitted" flag of a thermometer and bit 7 its site's third bit.
     */

    public static final int FRAME_START = 0x51;
    public static final int REQUEST_END = 0xA3;
    public static final int REPLY_END = 0xA5;

    private static final String METER_TAG = "MeterFactory";

    /**
     * Low byte of the sum of buffer[from] to buffer[to], both included.
     */
    public static int checksum(int[] buffer, int from, int to) {
        // Values are summed as given and only the final & 0xFF wraps. Example: 0x51 + 0x24 + 0xA3
        // = 0x118, so the checksum is 0x18.
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += buffer[i];
        }
        return sum & 0xFF;
    }

    /**
     * Finishes a frame written without its checksum.
     */
    public static int[] buildCommand(int[] frame) {
        // The result is one value longer and its checksum covers every value of frame, so a
        // 7-value request becomes the full 8.
        int[] command = new int[frame.length + 1];
        System.arraycopy(frame, 0, command, 0, frame.length);
        command[frame.length] = checksum(frame, 0, frame.length - 1);
        return command;
    }

    /**
     * A request with two parameters in d0 and d1 (the detailed-record commands 0x15 to 0x19).
     */
    public static int[] buildCommand(int command, int first, int second) {
        // Only command is masked to a byte; first and second go in exactly as given.
        return buildCommand(new int[] { FRAME_START, command & 0xFF, first, second, 0x00, 0x00, REQUEST_END });
    }

    /**
     * Reads the time and flags of stored record index (reply 0x25): d0, d1 the index, d2 the user.
     */
    public static int[] buildReadTimeCommand(int index, UserSlot user) {
        // Example: index 300 (0x12C) goes out as d0 0x2C and d1 0x01, with user.code in d2.
        return buildCommand(new int[] { FRAME_START, 0x25, lowByte(index), highByte(index), user.code, 0x00, REQUEST_END });
    }

    /**
     * Reads the values of stored record index (reply 0x26).
     */
    public static int[] buildReadResultCommand(int index, UserSlot user) {
        return buildCommand(new int[] { FRAME_START, 0x26, lowByte(index), highByte(index), user.code, 0x00, REQUEST_END });
    }

    /**
     * Asks how many records the user's memory holds (reply 0x2B, the count in d0 and d1).
     */
    public static int[] buildSummaryCommand(UserSlot user) {
        // Here the user code goes in d0, not in d2 as in the 0x25 and 0x26 requests.
        return buildCommand(new int[] { FRAME_START, 0x2B, user.code, 0x00, 0x00, 0x00, REQUEST_END });
    }

    /**
     * Query 0x22, the query's ordinal in d0.
     */
    public static int[] buildQueryCommand(MeterQuery query) {
        // The enum's ordinal is what goes on the wire, so reordering MeterQuery changes what is
        // sent.
        return buildCommand(new int[] { FRAME_START, 0x22, query.ordinal(), 0x00, 0x00, 0x00, REQUEST_END });
    }

    public static int lowByte(int index) {
        return index & 0xFF;
    }

    public static int highByte(int index) {
        return (index >> 8) & 0xFF;
    }

    /**
     * A stored record index must fit the two index values of 0x71 and 0x77.
     */
    public static void checkStorageIndex(int index) {
        // Example: 65535 passes, while 65536 and -1 both throw.
        if (index < 0 || index > 0xFFFF) {
            throw new InvalidDataException("Record index out of range: " + index);
        }
    }

    /**
     * Each reply must carry a right checksum and echo its command, given in the same order. The flag
     * is passed by the command classes unchanged; these frames need nothing from it.
     */
    public static void verifyResponses(List<int[]> responses, List<Integer> commands, boolean flag) {
        // Responses and commands are paired by position; commands must hold at least as many
        // entries as responses, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < responses.size(); i++) {
            int[] response = responses.get(i);
            // The checksum is the last value and covers everything before it, so one test serves
            // the 8-value replies and the 34- and 40-value records alike.
            if (checksum(response, 0, response.length - 2) != response[response.length - 1]) {
                throw new ChecksumException();
            }
            if (response[1] != commands.get(i)) {
                throw new CommandException("Wrong command 0x" + Integer.toHexString(response[1]) + ", expected 0x" + Integer.toHexString(commands.get(i)));
            }
        }
    }

    /**
     * Wraps one reply and its expected command for verifyResponses, and returns the list the
     * caller stores as payloads.
     */
    private static List<int[]> verify(int[] response, int command) {
        List<int[]> responses = new ArrayList<>();
        responses.add(response);
        List<Integer> commands = new ArrayList<>();
        commands.add(command);
        verifyResponses(responses, commands, false);
        return responses;
    }

    /**
     * The time reply must come first and echo 0x25, the result reply second and echo 0x26.
     */
    private static List<int[]> verify(int[] timeResponse, int[] resultResponse) {
        List<int[]> responses = new ArrayList<>();
        responses.add(timeResponse);
        responses.add(resultResponse);
        List<Integer> commands = new ArrayList<>();
        commands.add(0x25);
        commands.add(0x26);
        verifyResponses(responses, commands, false);
        return responses;
    }

    /**
     * The project code (model) and user mode of reply 0x24, or of the project-code query 0x22: the
     * code is d1 d0 as four hex digits, d2 the user mode's code.
     */
    public static NamedMeasurement parseSettings(int[] response) {
        // Checked here directly, not through verifyResponses, because either 0x24 or 0x22 is
        // accepted.
        if (checksum(response, 0, response.length - 2) != response[response.length - 1]) {
            throw new ChecksumException();
        }
        if (response[1] != 0x24 && response[1] != 0x22) {
            // A separate exception type, which detectMeterType catches to fall back on its 0x24
            // result.
            throw new CommandException2("Not a project code: 0x" + Integer.toHexString(response[1]));
        }
        // An unknown user code leaves SingleUserTypeOne; if two modes share a code, the later one
        // in enum order wins.
        UserMode mode = UserMode.SingleUserTypeOne;
        for (UserMode userMode : UserMode.values()) {
            if (userMode.code == response[4]) {
                mode = userMode;
            }
        }
        List<int[]> payloads = new ArrayList<>();
        payloads.add(response);
        // d1 is printed before d0, so d0 0x57 and d1 0x42 give the label 4257.
        return new NamedMeasurement(payloads, String.format("%02X%02X", response[3], response[2]), "", mode);
    }

    public static DeviceMeasurement parseSummary(UserSlot user, int[] response, boolean flag) {
        List<int[]> payloads = verify(response, 0x2B);
        // Little-endian count: d0 0x2C and d1 0x01 give 300 records, the last at index 299; with
        // no records the last index is -1.
        int count = response[2] + (response[3] << 8);
        return new DeviceMeasurement(payloads, user, count, count - 1);
    }

    public static void parseClearResponse(int[] response) {
        verify(response, 0x52);
    }

    /**
     * The record time of a 0x25 reply, or of a storage record, in the phone's time zone.
     */
    public static Date parseMeasureTime(int[] response) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time, so seconds and milliseconds end up zero.
        calendar.clear();
        // Example: d0 0x6F gives day 15 and month 3 (with d1 bit 0 clear), passed as 2 because
        // Calendar counts months from 0, and d1 >> 1 is added to 2000. The masks strip the flag
        // bits from the hour and the minute. A month of 0 becomes -1, which the lenient Calendar
        // rolls into the previous year.
        calendar.set(2000 + (response[3] >> 1), ((response[2] >> 5) | ((response[3] & 1) << 3)) - 1,
                response[2] & 0x1F, response[5] & 0x1F, response[4] & 0x3F);
        return calendar.getTime();
    }

    public static TemperatureSite parseTemperatureSite(int timeByte4, int timeByte5) {
        // d2 bits 7-6 give the two low bits and d3 bit 7 gives bit 2: d2 0x80 with d3 0x80 gives 2
        // | 4 = 6. An index past the enum falls back to Ear.
        int site = (timeByte4 >> 6) | ((timeByte5 >> 7) << 2);
        return site < TemperatureSite.values().length ? TemperatureSite.values()[site] : TemperatureSite.Ear;
    }

    /**
     * A glucose record: the value in d0 d1 of the 0x26 reply (65535 = invalid), its test type in d3
     * bits 7-6 of the 0x25 reply. The flag is passed by the command classes unchanged; this record
     * needs nothing from it.
     */
    public static MeasurementBase parseBasicMeasurement(UserSlot user, int[] timeResponse, int[] resultResponse, boolean flag) {
        List<int[]> payloads = verify(timeResponse, resultResponse);
        // For values under 256, d3 >> 6 is 0 to 3 and picks one of the first four BloodTestType
        // entries.
        BloodTestType type = BloodTestType.values()[timeResponse[5] >> 6];
        // Little-endian: d0 0x78 and d1 0x00 give 120.
        int value = resultResponse[2] + (resultResponse[3] << 8);
        return new CountMeasurement(payloads, parseMeasureTime(timeResponse), user, false, value, 0, type, null, 0);
    }

    /**
     * A record of a multi-parameter meter: the analyte in d2 of the 0x26 reply (0 glucose, 1 ketone,
     * 2 hematocrit, 3 hemoglobin, 4 cholesterol, 5 uric acid, 6 lactate, 7 triglyceride), the value in
     * d0 d1, in tenths for ketone, hemoglobin and lactate (uric acid's own class divides by ten).
     */
    public static MeasurementBase parseMultiParamMeasurement(UserSlot user, int[] timeResponse, int[] resultResponse, boolean flag) {
        List<int[]> payloads = verify(timeResponse, resultResponse);
        Date date = parseMeasureTime(timeResponse);
        int value = resultResponse[2] + (resultResponse[3] << 8);
        // Any analyte code outside 1 to 7, 0 included, is read as a plain glucose record.
        switch (resultResponse[4]) {
            case 1:
                // A raw 15 becomes 1.5.
                return new KetoneMeasurement(payloads, date, user, false, value / 10.0, 0, BloodTestType.KETONE, 0);
            case 2:
                return new HematocritMeasurement(payloads, date, user, false, value, 0, BloodTestType.HEMATOCRIT, 0);
            case 3:
                return new HemoglobinMeasurement(payloads, date, user, false, value / 10.0, 0, BloodTestType.HB, 0);
            case 4:
                return new CholesterolMeasurement(payloads, date, user, false, value, 0, BloodTestType.CHOL, 0);
            case 5:
                return new UricAcidMeasurement(payloads, date, user, false, value, 0, BloodTestType.UA, 0);
            case 6:
                return new LactateMeasurement(payloads, date, user, false, value / 10.0, 0, BloodTestType.LACTATE, 0);
            case 7:
                return new TriglycerideMeasurement(payloads, date, user, false, value, 0, BloodTestType.TG, 0);
            default:
                return parseBasicMeasurement(user, timeResponse, resultResponse, flag);
        }
    }

    /**
     * A blood-pressure record: systolic, mean, diastolic and pulse in d0 to d3 of the 0x26 reply.
     */
    public static MeasurementBase parseBloodPressureMeasurement(UserSlot user, int[] timeResponse, int[] resultResponse, boolean flag) {
        List<int[]> payloads = verify(timeResponse, resultResponse);
        // d2 bits 7-6 give 0 to 3, and nonzero codes skip status index 1, so 0 maps to 0, 1 to 2,
        // 2 to 3 and 3 to 4.
        int ihb = timeResponse[4] >> 6;
        // For values under 256, shifting by 7 leaves bit 7 alone.
        boolean average = timeResponse[5] >> 7 == 1;
        HeartRateStatus status = HeartRateStatus.values()[ihb > 0 ? ihb + 1 : ihb];
        // The values go in as d0, d2, d1, d3 in that order, not in frame order.
        return new TimedMeasurement(payloads, parseMeasureTime(timeResponse), user, resultResponse[2], resultResponse[4],
                resultResponse[3], resultResponse[5], false, false, average, false, status);
    }

    /**
     * A pulse-oximeter storage record (0x71 or 0x77): the time in values 2 to 5, SpO2 in value 6,
     * the pulse in value 7.
     */
    public static MeasurementBase parseStorageRecord(List<int[]> payloads, int[] response) {
        // Checks neither checksum nor command; the payloads are whatever the caller passes.
        return new NumberedMeasurement(payloads, parseMeasureTime(response), response[6], response[7]);
    }

    /**
     * The meter's status (0x46, d0); 0 while it is busy or when the reply is not valid.
     */
    public static int readMeterStatus(BluetoothConnection connection) {
        int[] response = connection.transceive(buildCommand(new int[] { FRAME_START, 0x46, 0x00, 0x00, 0x00, 0x00, REQUEST_END }));
        // A reply with a wrong checksum or another command also reads as 0, the same as a busy
        // meter, so the two cannot be told apart.
        boolean valid = checksum(response, 0, response.length - 2) == response[response.length - 1] && response[1] == 0x46;
        return valid ? response[2] : 0;
    }

    public static MeterCommandService createMeter(BluetoothConnection connection) {
        return createMeter(connection, null);
    }

    /**
     * Finds the connected meter's model and returns the command class for it: the project code
     * from 0x24 (0x22 when 0x24 has none), after up to two wake-up queries; a KNV scale is known by
     * its name and asked nothing. Null for a model no class reads.
     */
    public static MeterCommandService createMeter(BluetoothConnection connection, ResultCallback callback) {
        // These overwrite the connection's earlier settings: secondParam 100 is the pause before
        // each send, and commandType 5000 is how many ms receive and initialize wait. Each command
        // class is then given the same numbers again.
        connection.setFirstParam(50);
        connection.setSecondParam(100);
        connection.setCommandType(5000);
        connection.retryTimes = 3;
        String name = connection.getDeviceName();
        NamedMeasurement record;
        // Meters matched by name skip every query and get the fixed project code 2599, which
        // getConnectedMeter maps to MeasureResultCommand.
        if (name != null && (name.equalsIgnoreCase("knv v125") || name.equalsIgnoreCase("diamond balance"))) {
            record = new NamedMeasurement(new ArrayList<int[]>(), String.format("%02X%02X", 0x25, 0x99), "", UserMode.SingleUserTypeOne);
        } else {
            record = detectMeterType(connection);
        }
        // No record, when both 0x24 attempts drew 0x54, gives null.
        return record == null ? null : getConnectedMeter(record, connection, callback);
    }

    private static NamedMeasurement detectMeterType(BluetoothConnection connection) {
        try {
            // Every error of this first query is swallowed, RetryExceededException included.
            connection.transceive(buildQueryCommand(MeterQuery.WakeUpMeter));
        } catch (Exception e) {
            // a meter that is awake may not answer the wake-up query
        }
        try {
            for (int i = 0; i < 2; i++) {
                int[] rx = connection.transceive(buildCommand(new int[] { FRAME_START, 0x24, 0x00, 0x00, 0x00, 0x00, REQUEST_END }));
                // a reply 0x54 uses up one attempt
                if (rx[1] == 0x54) {
                    continue;
                }
                NamedMeasurement record = parseSettings(rx);
                // A label of 0000 means that d0 and d1 were both zero.
                if (!record.getLabel().equals("0000")) {
                    return record;
                }
                // no project code in 0x24: ask for it with 0x22
                try {
                    return parseSettings(connection.transceive(buildQueryCommand(MeterQuery.ProjectCode)));
                } catch (CommandException2 e) {
                    // A 0x22 reply that is not a project code leaves the 0000 record from 0x24 as
                    // the result.
                    return record;
                }
            }
        } catch (RetryExceededException e) {
            // Retry exhaustion passes through unchanged; every other failure, checksum and command
            // errors included, becomes UnsupportedModelException.
            throw e;
        } catch (Exception e) {
            Log.e(METER_TAG, "not support meter", e);
            throw new UnsupportedModelException();
        }
        // Reached only when both attempts were answered with 0x54.
        return null;
    }

    /**
     * The class for each model, by what it measures. A code that is no MeterModel is placed by its
     * first digit: 1 thermometer, 3 blood pressure ("32" with glucose), 4 glucose, 8 pulse oximeter.
     */
    private static MeterCommandService getConnectedMeter(NamedMeasurement record, BluetoothConnection connection, ResultCallback callback) {
        String projectCode = record.getLabel();
        UserMode user = record.kind;
        MeterModel model;
        try {
            // Project code 4257 looks up MeterModel.TD4257; an unknown code throws
            // IllegalArgumentException and falls through to the first-digit rules.
            model = MeterModel.valueOf("TD" + projectCode);
        } catch (IllegalArgumentException e) {
            // Only four-character codes use the first-digit rules; an empty code or one of any
            // other length is reported as unsupported.
            if (TextUtils.isEmpty(projectCode) || projectCode.length() != 4) {
                Log.e(METER_TAG, "not support meter", e);
                throw new UnsupportedModelException();
            }
            switch (projectCode.charAt(0)) {
                case '1':
                    return new TemperatureMeterService(connection, user, 50, 100, 5000, 3);
                case '3':
                    // Example: 3245 gets the glucose class and 3199 the blood-pressure class.
                    return projectCode.startsWith("32") ? new GlucoseRecordCommand(connection, user, 50, 100, 5000, 3)
                            : new BloodPressureRecordCommand(connection, user, 50, 100, 5000, 3);
                case '4':
                    return new BasicMeterService(connection, user, 50, 100, 5000, 3);
                case '8':
                    return new StorageRecordCommand(connection, user, 50, 100, 5000, 3);
                default:
                    return null;
            }
        }
        switch (model) {
            case TD3223:
            case TD3140:
                return new BloodPressureRecordCommand(connection, user, 50, 100, 5000, 3);
            case TD3128:
            case TD3129:
            case TD3132:
                return new HeartRateMeterService(connection, user, 50, 100, 5000, 3);
            case TD3258:
            case TD3261:
            case TD3280:
                return new CurrentResultCommand(connection, user, 50, 100, 5000, 3);
            case TD3250:
            case TD3252:
                return new GlucoseRecordCommand(connection, user, 50, 100, 5000, 3);
            case TD4256:
            case TD4257:
            case TD4272:
            case TD4279:
            case TD4172:
            case TD4183:
            case TD4216:
                return new BasicMeterService(connection, user, 50, 100, 5000, 3);
            case TD4140:
            case TD4143:
                // these two answer within 500 ms
                return new MultiParamMeterService(connection, user, 50, 100, 500, 3);
            case TD4283:
            case TD4282:
            case TD4127:
            case TD4230:
            case TD4240:
                return new MultiParamMeterService(connection, user, 50, 100, 5000, 3);
            case TD4255:
                return new ReadingRecordCommand(connection, user, 50, 100, 5000, 3);
            case TD1261:
                return new TemperatureMeterService(connection, user, 50, 100, 5000, 3);
            case TD1035:
                return new FullRecordCommand(connection, user, 50, 100, 5000, 3);
            case TD8201:
            case TD8255:
                return new StorageRecordCommand(connection, user, 50, 100, 5000, 3);
            case TD8002:
                // This model gets 15 retries instead of 3.
                return new ExtendedStorageRecordCommand(connection, user, 50, 100, 5000, 15);
            case TD2599:
                // Only this class receives the ResultCallback, which is null when createMeter was
                // called without one.
                return new MeasureResultCommand(connection, user, 50, 100, 5000, 3, callback);
            default:
                // no class here reads the other scales or the 7xxx models
                return null;
        }
    }

}

