/*
 * Runs a bound Android service that imports measurement records from a Bluetooth blood test meter
 * into the local database and reports each step. An ImportWorker thread connects through
 * meterConnection and reads records with the meter command object. It hands new records to
 * MeterDataStore and posts a numbered status message to uiHandler at every stage.
 * ImportMessageHandler turns each status into notification text, a broadcast action and the static
 * lastState and lastStatus fields, and on the final message 16 it unbinds serviceConnection. The
 * worker shares meter, meterConnection, deviceAddress and the autoConnect, bleDevice and
 * collecting flags with the service, and callers set these before starting it. While collecting,
 * the worker imports the single record held in MonitorMeterConnectionService.meterData instead,
 * and onCharacteristicChanged gathers raw bytes.
 */
package com.cyrobex.tdlink.cs;

import app.util.BluetoothHelper;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import app.net.tls.TeleHealthDbHelper;
import app.upload.model.DataPacket;
import app.exception.BluetoothDisabledException;
import app.exception.NoMeterSelectedException;
import app.telehealth.upload.MeterDataStore;
import device.callback.CharacteristicCallback;
import app.bluetooth.connection.BluetoothConnection;
import vendor.device.sdk.error.BluetoothUtilException;
import device.error.CommandException;
import device.error.InvalidDataException;
import device.error.RetryExceededException;
import device.error.TimeoutException;
import device.error.UnsupportedModelException;
import app.measure.MeterCommandService;
import app.measure.model.CholesterolMeasurement;
import app.measure.model.CountMeasurement;
import app.measure.model.HematocritMeasurement;
import app.measure.model.HemoglobinMeasurement;
import app.measure.model.KetoneMeasurement;
import app.measure.model.MeasurementBase;
import app.measure.model.UricAcidMeasurement;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import device.model.BloodTestType;
import device.model.UserSlot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CharacteristicCallback so GATT change notifications reach onCharacteristicChanged;
 * clients get the instance itself through LocalBinder.
 */
public class ImportMeterRecordService extends Service implements CharacteristicCallback {
    /**
     * Also serves as the notification channel id and the log tag.
     */
    private static String TAG = "ImportMeterRecordService";

    /**
     * Broadcast actions sent by ImportMessageHandler, one per status code; receivers match these
     * strings and read the status text from the IMPORT_MESSAGE extra.
     */
    public static final String ACTION_READY_TO_START_IMPORT = "com.cyrobex.tdlink.cs.READY_START_IMPORT";
    public static final String ACTION_IMPORTING = "com.cyrobex.tdlink.cs.IMPORTING";
    public static final String ACTION_IMPORT_SUCCESSFUL = "com.cyrobex.tdlink.cs.IMPORT_SUCCESSFUL";
    public static final String ACTION_NO_RECORD_TO_IMPORT = "com.cyrobex.tdlink.cs.NO_RECORD_TO_IMPORT";
    public static final String ACTION_IMPORT_FINISHED = "com.cyrobex.tdlink.cs.FINISH_IMPORT";
    public static final String ACTION_EXCEED_RETRY_TIMES = "com.cyrobex.tdlink.cs.EXCEED_RETRY_TIMES";
    public static final String ACTION_UNKNOWN_EXCEPTION = "com.cyrobex.tdlink.cs.UNKNOWN_EXCEPTION";
    public static final String ACTION_NEED_TO_PAIR_DEVICE = "com.cyrobex.tdlink.cs.NEED_TO_PAIR_DEVICE";
    public static final String ACTION_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.cyrobex.tdlink.cs.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
    public static final String ACTION_CONNECTED_METER_NOT_CORRECT = "com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_CORRECT";
    public static final String ACTION_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
    public static final String ACTION_NOT_SUPPORTED_BLUETOOTH_EXCEPTION = "com.cyrobex.tdlink.cs.BT_NOT_ENABLED_EXCEPTION";
    public static final String ACTION_COMMUNICATION_TIMEOUT_EXCEPTION = "com.cyrobex.tdlink.cs.COMMUICATION_TIMEOUT";
    public static final String ACTION_NOT_SUPPORT_BLUETOOTH_EXCEPTION = "com.cyrobex.tdlink.cs.NOT_SUPPORT_BLUETOOTH";
    public static final String ACTION_CONNECTING_METER = "com.cyrobex.tdlink.cs.CONNECTING_METER";
    public static final String ACTION_CONNECT_METER_SUCCESS = "com.cyrobex.tdlink.cs.CONNECT_METER_SUCCESS";

    /**
     * Bundle and intent keys: EXTRA_IMPORT_MESSAGE carries the status text in each broadcast, and
     * IMPORT_RECORDS carries the running record count in MSG_IMPORTING messages.
     */
    private final static String EXTRA_IMPORT_MESSAGE = "IMPORT_MESSAGE";
    private final static String IMPORT_RECORDS = "IMPORT_RECORDS";

    /**
     * When true for a classic (non-BLE) link, the worker skips opening the connection and uses the
     * link as it is.
     */
    public boolean autoConnect;

    /**
     * Status codes posted to uiHandler; the values are not in order, and 16 also appears as a
     * literal for the finishing message. The same code goes into the notification's STATE extra.
     */
    public static final int MSG_READY_TO_START_IMPORT = 1;
    public static final int MSG_UNKNOWN_EXCEPTION = 3;
    public static final int MSG_NEED_SELECT_ONE_METER_TO_IMPORT = 4;
    public static final int MSG_NEED_TO_PAIR_DEVICE = 2;
    public static final int MSG_CONNECTED_METER_NOT_CORRECT = 5;
    public static final int MSG_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
    public static final int MSG_EXCEED_RETRY_TIMES = 7;
    public static final int MSG_NOT_SUPPORT_METER = 8;
    public static final int MSG_BT_NOT_ENABLED_EXCEPTION = 17;
    public static final int MSG_COMMUNICATION_TIMEOUT = 14;
    public static final int MSG_NOT_SUPPORT_BLUETOOTH = 15;
    public static final int MSG_CONNECTING_METER = 9;
    public static final int MSG_CONNECT_METER_SUCCESS = 10;
    public static final int MSG_IMPORTING = 11;
    public static final int MSG_IMPORT_SUCCESSFUL = 12;
    public static final int MSG_NO_RECORD_TO_IMPORT = 13;
    public static final int MSG_DISCONNECT_FROM_METER_SUCCESS = 16;

    /**
     * Selects connectLe followed by initialize instead of connect, and keeps the worker's
     * classic-only disconnect and release from running.
     */
    public boolean bleDevice;

    /**
     * Static state shared by every instance: bound is cleared once serviceConnection is unbound,
     * running is true while a worker is inside run, lastState and lastStatus hold the last handled
     * status code and text, and foreground marks that notifications have started.
     */
    public static boolean bound;
    public static boolean running;
    public static int lastState;
    public static String lastStatus = "";
    public static boolean foreground;

    /**
     * Looper of the background HandlerThread made in onCreate; bindHandler runs on it, while
     * uiHandler runs on the thread that called onCreate.
     */
    public Looper looper;
    public BindHandler bindHandler;
    public ImportMessageHandler uiHandler;

    /**
     * recordManager stores meters and measurements in writableDatabase; meter sends commands over
     * meterConnection and is set back to null when each worker finishes.
     */
    public MeterDataStore recordManager;
    public MeterCommandService meter;
    /**
     * Unbound by the UI handler when the finishing message arrives, if bound is set.
     */
    public ServiceConnection serviceConnection;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothConnection meterConnection;

    /**
     * Bluetooth address of the chosen meter; it finds the remote device and also keys the meter's
     * profile in recordManager. When it is empty and a connection is needed, the run ends with
     * MSG_NEED_SELECT_ONE_METER_TO_IMPORT.
     */
    public String deviceAddress;
    public ImportWorker worker;

    public TeleHealthDbHelper databaseHelper;
    public SQLiteDatabase writableDatabase;

    /**
     * lastStatusText is reused as the text of the finishing notification, so the last status stays
     * visible.
     */
    public NotificationCompat.Builder notificationBuilder;
    public String lastStatusText;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind posts message 0 to the background handler, which only logs it; the binder is
        // returned at once.
        Message msg = bindHandler.obtainMessage();
        msg.what = 0;
        bindHandler.sendMessage(msg);
        return binder;
    }

    /**
     * Initialised with the instance, so it exists before the first onBind.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * While true, the worker imports MonitorMeterConnectionService.meterData instead of reading
     * the meter and skips the finishing selectUser and disconnect; onCharacteristicChanged keeps
     * incoming bytes only while it is true.
     */
    public boolean collecting;

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so bound clients in the same process call its methods
         * and set its public fields directly.
         */
        public ImportMeterRecordService getService() {
            return ImportMeterRecordService.this;
        }
    }

    @Override
    public void onCreate() {
        // Background thread whose looper drives bindHandler; it is started before getLooper is
        // called, because that call returns a looper only for a started thread.
        HandlerThread thread = new HandlerThread("ImportMeterRecordServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Boolean.valueOf on the text form is true only for "true" in any letter case, so any
        // other stored value means not demo.
        boolean demo = Boolean.valueOf(BluetoothHelper.getPreference(this.getApplicationContext(), "DEMO_MODE", false).toString());
        this.databaseHelper = TeleHealthDbHelper.getInstance(this.getApplicationContext());
        // One writable database is opened here and shared by recordManager for every import.
        this.writableDatabase = this.databaseHelper.getWritableDatabase();
        this.recordManager = new MeterDataStore(this.writableDatabase, demo, this.getApplicationContext());
        this.looper = thread.getLooper();
        this.bindHandler = new BindHandler(looper, this);

        this.bluetoothAdapter = BluetoothHelper.getBluetoothAdapter();

        // Made without a looper, so it binds to the looper of the thread running onCreate, the
        // main thread for a service; worker messages are handled there.
        this.uiHandler = new ImportMessageHandler(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only drops the reference; a thread already running keeps going until run returns.
        if (this.worker != null) {
            this.worker = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Connects to the selected meter, reads its records into the local store
     * and reports every step through the UI handler.
     */
    public class ImportWorker extends Thread {
        /**
         * Time-of-day settings read once when the worker is built, with the shown defaults, and
         * passed to every importMeasurements call of this run.
         */
        public Map<String, String> timeSetting;

        public ImportWorker(){
            timeSetting = new HashMap<>();
            timeSetting.put("GET_UP_TIME", String.valueOf(BluetoothHelper.getPreference(getApplicationContext(),"GET_UP_TIME","07:00")));
            timeSetting.put("BREAKFAST_TIME", String.valueOf(BluetoothHelper.getPreference(getApplicationContext(),"BREAKFAST_TIME","08:00")));
            timeSetting.put("LUNCH_TIME", String.valueOf(BluetoothHelper.getPreference(getApplicationContext(),"LUNCH_TIME","12:00")));
            timeSetting.put("DINNER_TIME", String.valueOf(BluetoothHelper.getPreference(getApplicationContext(),"DINNER_TIME","18:00")));
            timeSetting.put("SLEEP_TIME", String.valueOf(BluetoothHelper.getPreference(getApplicationContext(),"SLEEP_TIME","23:00")));
        }

        @Override
        public void run() {
            // Meter model label: stays "8201" when the device name contains 8201, and is otherwise
            // replaced by the meter's settings label.
            String sn = "8201";
            // Gives this thread a looper so that Looper.loop can run after the import.
            Looper.prepare();
            // Read again on each run, so a changed demo setting applies to the next import; it
            // also picks the stored result code.
            boolean demo = Boolean.valueOf(BluetoothHelper.getPreference(getApplicationContext(), "DEMO_MODE", false).toString());
            // Set before the connection check; only the finally block below clears it.
            running = true;
            if (ImportMeterRecordService.this.meterConnection != null) {
                String deviceName = ImportMeterRecordService.this.meterConnection.getDeviceName();
                try {
                    // A null adapter does not count as disabled; only an adapter that reports off
                    // aborts the run with MSG_BT_NOT_ENABLED_EXCEPTION.
                    if (ImportMeterRecordService.this.bluetoothAdapter != null && !ImportMeterRecordService.this.bluetoothAdapter.isEnabled()) {
                        throw new BluetoothDisabledException();
                    }
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(ImportMeterRecordService.MSG_READY_TO_START_IMPORT);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(ImportMeterRecordService.MSG_CONNECTING_METER);
                    // Connects only when the link is in neither state 3 nor 4, and either
                    // autoConnect is off or the meter is BLE. For example, a classic meter with
                    // autoConnect true is used as is, whatever its state.
                    if ((!ImportMeterRecordService.this.autoConnect || ImportMeterRecordService.this.bleDevice) && ImportMeterRecordService.this.meterConnection.getState() != 4 && ImportMeterRecordService.this.meterConnection.getState() != 3) {
                        if (TextUtils.isEmpty(ImportMeterRecordService.this.deviceAddress)) {
                            throw new NoMeterSelectedException();
                        }

                        BluetoothDevice device = BluetoothHelper.getRemoteDevice(ImportMeterRecordService.this.deviceAddress);

                        if (ImportMeterRecordService.this.bleDevice) {
                            ImportMeterRecordService.this.meterConnection.connectLe(ImportMeterRecordService.this.getApplicationContext(), device);
                        } else {
                            ImportMeterRecordService.this.meterConnection.connect(device);
                        }

                        // Start of the connect wait: the loop polls the state with no pause until
                        // it reads 3, and after 10000 ms it throws TimeoutException, reported as
                        // MSG_COMMUNICATION_TIMEOUT.
                        long connectStart = System.currentTimeMillis();

                        while (ImportMeterRecordService.this.meterConnection.getState() != 3) {
                            if (System.currentTimeMillis() - connectStart > 10000L) {
                                throw new TimeoutException();
                            }
                        }
                        // the connection only names its device once connected to it
                        deviceName = ImportMeterRecordService.this.meterConnection.getDeviceName();

                        if (ImportMeterRecordService.this.bleDevice) {
                            // BLE links are initialised after connecting and before any meter
                            // command.
                            ImportMeterRecordService.this.meterConnection.initialize();
                        }
                    }

                    ArrayList<MeasurementBase> meterRecords;
                    // Two import paths: while collecting, a record already received elsewhere is
                    // stored; otherwise records are read from the meter.
                    if (ImportMeterRecordService.this.collecting) {
                        if (MonitorMeterConnectionService.meterData != null) {
                            // A meter seen for the first time gets a profile before its record is
                            // stored, so that findMeterProfile can return it.
                            if (ImportMeterRecordService.this.recordManager.countMeters(ImportMeterRecordService.this.deviceAddress) == 0) {
                                ImportMeterRecordService.this.recordManager.registerMeter(ImportMeterRecordService.this.deviceAddress, "knv V125", "0000000000000000");
                            }

                            // Profile read before storing; it is looked up again below only if it
                            // is still null.
                            DataPacket storedMeter = ImportMeterRecordService.this.recordManager.findMeterProfile(ImportMeterRecordService.this.deviceAddress);

                            meterRecords = new ArrayList<>();
                            meterRecords.add(MonitorMeterConnectionService.meterData);

                            ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_CONNECT_METER_SUCCESS);
                            // The record's serialized form becomes the profile's payload after a
                            // successful import, which marks it as the last import.
                            String recordKey = MonitorMeterConnectionService.meterData.serialize();

                            Message importingMsg = ImportMeterRecordService.this.uiHandler.obtainMessage(MSG_IMPORTING);
                            Bundle data = new Bundle();
                            data.putInt(IMPORT_RECORDS, meterRecords.size());
                            importingMsg.setData(data);
                            ImportMeterRecordService.this.uiHandler.sendMessage(importingMsg);
                            // Pauses one second after the progress message before storing.
                            Thread.sleep(1000L);

                            if (storedMeter == null) {
                                storedMeter = ImportMeterRecordService.this.recordManager.findMeterProfile(ImportMeterRecordService.this.deviceAddress);
                            }

                            // Payload and last import are written only when importMeasurements
                            // reports ImportSuccess; any other result leaves the profile as it
                            // was.
                            if (ImportMeterRecordService.this.recordManager.importMeasurements(ImportMeterRecordService.this.getApplicationContext(), meterRecords, storedMeter, timeSetting, demo).equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
                                storedMeter.setPayload(recordKey.getBytes());
                                ImportMeterRecordService.this.recordManager.updateLastImport(storedMeter);
                            }
                            // Cleared whatever the import result, so the same record is not
                            // imported again on the next run.
                            MonitorMeterConnectionService.meterData = null;
                        } else {
                            // No pending record, so the run ends with MSG_NO_RECORD_TO_IMPORT.
                            meterRecords = null;
                        }
                    } else {
                        // Its boolean result is not used; the steps below rely on meter having
                        // been assigned.
                        ImportMeterRecordService.this.initMeter(ImportMeterRecordService.this.meterConnection);

                        ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_CONNECT_METER_SUCCESS);
                        // 8201 meters keep the default model and only get a short pause
                        if (deviceName.contains("8201")) {
                            Thread.sleep(3000L);
                        } else {
                            // Other meters report their model label, which replaces the default
                            // sn.
                            sn = ImportMeterRecordService.this.meter.readSettings().getLabel();
                        }

                        // Labels starting with 8 set three connection parameters before further
                        // commands. For example, device name "X-8201" keeps sn "8201", so 100,
                        // 1000 and 9000 are set, and the status wait below also runs.
                        if (sn.startsWith("8")) {
                            ImportMeterRecordService.this.meterConnection.setFirstParam(100);
                            ImportMeterRecordService.this.meterConnection.setSecondParam(1000);
                            ImportMeterRecordService.this.meterConnection.setCommandType(9000);
                        }

                        // A failed clock update is logged and does not stop the import.
                        try {
                            ImportMeterRecordService.this.meter.setDateTime(new Date());
                        } catch (Exception e) {
                            Log.d(TAG, "error :" + e);
                        }

                        String meterName;
                        // An unreadable serial leaves meterName empty; it is read again below once
                        // records exist.
                        try {
                            meterName = ImportMeterRecordService.this.meter.readSerialNumber().getSerial();
                        } catch (CommandException e) {
                            Log.d(TAG, "error :891:" + e);
                            meterName = "";
                        } catch (Exception e) {
                            Log.d(TAG, "error :896:" + e);
                            meterName = "";
                        }

                        // Any label containing 82 waits for the meter's status before records are
                        // read.
                        if (sn.contains("82")) {
                            long setting = System.currentTimeMillis();

                            // wait until the meter reports a non-zero status
                            while (true) {
                                int status;
                                // Any read failure counts as a timeout. Polls every 500 ms and
                                // also throws TimeoutException when the link leaves state 3 or
                                // more than 60000 ms have passed.
                                try {
                                    status = BluetoothHelper.readMeterStatus(ImportMeterRecordService.this.meterConnection);
                                } catch (Exception e) {
                                    throw new TimeoutException();
                                }

                                if (status != 0) {
                                    break;
                                }
                                Thread.sleep(500L);
                                if (ImportMeterRecordService.this.meterConnection.getState() != 3) {
                                    throw new TimeoutException();
                                }
                                if (System.currentTimeMillis() - setting > 60000L) {
                                    throw new TimeoutException();
                                }
                            }
                        }

                        int recordCount;
                        try {
                            // Number of records for the current user; any failure counts as zero,
                            // which skips reading and reports no records.
                            recordCount = ImportMeterRecordService.this.meter.readSummary(UserSlot.CurrentUser).getValue();
                        } catch (RetryExceededException e) {
                            Log.e(ImportMeterRecordService.TAG, "+++ 935 ExceedRetryTimesException " + e);
                            recordCount = 0;
                        } catch (Exception e) {
                            Log.e(ImportMeterRecordService.TAG, "+++ 937 ExceedRetryTimesException " + e);
                            recordCount = 0;
                        }

                        if (recordCount > 0) {
                            try {
                                // Serial read again now that records exist; it names the meter if
                                // it is registered below.
                                meterName = ImportMeterRecordService.this.meter.readSerialNumber().getSerial();
                            } catch (CommandException e) {
                                for (int retry = 0; retry <= 3; ++retry) {
                                    meterName = ImportMeterRecordService.this.meter.readSerialNumber().getSerial();
                                }

                                Log.d(TAG, "error :942:" + e);
                            }

                            boolean writeUserCmd;
                            // A meter unknown to the store is registered with its label and
                            // serial, and then every record is taken, since none can have been
                            // imported before.
                            if (ImportMeterRecordService.this.recordManager.countMeters(ImportMeterRecordService.this.deviceAddress) == 0) {
                                ImportMeterRecordService.this.recordManager.registerMeter(ImportMeterRecordService.this.deviceAddress, sn, meterName);
                                writeUserCmd = true;
                            } else {
                                writeUserCmd = false;
                            }

                            // The profile's payload holds the serialized key of the newest record
                            // from the last import, or null when none is stored.
                            DataPacket storedMeter = ImportMeterRecordService.this.recordManager.findMeterProfile(ImportMeterRecordService.this.deviceAddress);
                            meterRecords = new ArrayList<>();

                            // Records are read newest first, up to the first one already
                            // imported. The newest record's key is kept as the meter's last import.
                            String recordKey = null;
                            for (int index = 0; index < recordCount; ++index) {
                                MeasurementBase record = ImportMeterRecordService.this.meter.readMeasurement(index);
                                // Index 0 is the newest record; its key is kept even when that
                                // record is skipped or stops the loop.
                                if (index == 0) {
                                    recordKey = record.serialize();
                                }

                                // A record is taken while the meter is new, while the stored
                                // payload is null, or while the payload differs from this record's
                                // key; the first record whose key equals the payload stops the
                                // loop. Example: stored key K and records R0, R1, K read in that
                                // order give R0 and R1.
                                if (writeUserCmd || storedMeter != null && storedMeter.getPayload() == null || !new String(storedMeter.getPayload()).equals(record.serialize())) {
                                    // Records of these six types may carry a hematocrit or
                                    // hemoglobin value, which is added as a separate entry right
                                    // after the source record.
                                    if (record instanceof CountMeasurement || record instanceof KetoneMeasurement || record instanceof HematocritMeasurement || record instanceof HemoglobinMeasurement || record instanceof CholesterolMeasurement || record instanceof UricAcidMeasurement) {
                                        // control solution results are not imported
                                        if (record instanceof CountMeasurement && ((CountMeasurement) record).getUnit() == BloodTestType.QC) {
                                            continue;
                                        }

                                        meterRecords.add(record);
                                        // Example: a CountMeasurement with primaryUnit HEMATOCRIT
                                        // and coefficient 42 adds the record plus a 42 Hct entry,
                                        // so the progress count grows by two.
                                        HematocritMeasurement hematocrit = ImportMeterRecordService.this.createHematocritFromRecord(record);
                                        if (hematocrit != null) {
                                            meterRecords.add(hematocrit);
                                        }

                                        HemoglobinMeasurement hemoglobin = ImportMeterRecordService.this.createHemoglobinFromRecord(record);
                                        if (hemoglobin != null) {
                                            meterRecords.add(hemoglobin);
                                        }
                                    } else {
                                        // Other record types are added as they are, with no
                                        // derived entries.
                                        meterRecords.add(record);
                                    }

                                    // Sent for each accepted record with the list size so far,
                                    // which includes derived Hct and Hb entries.
                                    Message importingMsg = ImportMeterRecordService.this.uiHandler.obtainMessage(MSG_IMPORTING);
                                    Bundle data = new Bundle();
                                    data.putInt(IMPORT_RECORDS, meterRecords.size());
                                    importingMsg.setData(data);
                                    ImportMeterRecordService.this.uiHandler.sendMessage(importingMsg);
                                } else {
                                    break;
                                }
                            }

                            // An empty list skips storing, so the last-import marker stays as it
                            // was.
                            if (meterRecords.size() > 0) {
                                // Stored text setting with default "1"; only "0" deletes the
                                // current user's records on the meter after a successful import.
                                String deleteSetting = BluetoothHelper.getPreference(ImportMeterRecordService.this.getApplicationContext(), "DEL_AFTER_IMPORT", "1").toString();

                                if (storedMeter == null) {
                                    storedMeter = ImportMeterRecordService.this.recordManager.findMeterProfile(ImportMeterRecordService.this.deviceAddress);
                                }

                                if (ImportMeterRecordService.this.recordManager.importMeasurements(ImportMeterRecordService.this.getApplicationContext(), meterRecords, storedMeter, timeSetting, demo).equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
                                    // Result code 0 outside demo mode, 1 in demo mode.
                                    storedMeter.setResultCode(!demo? 0 : 1);
                                    // The newest record's key becomes the stop marker for the next
                                    // import.
                                    storedMeter.setPayload(recordKey.getBytes());
                                    ImportMeterRecordService.this.recordManager.updateLastImport(storedMeter);
                                    if (deleteSetting.equals("0")) {
                                        ImportMeterRecordService.this.meter.deleteUser(UserSlot.CurrentUser);
                                    }
                                }
                            }
                        } else {
                            meterRecords = null;
                        }
                    }

                    // Success needs at least one entry; a null list from either path, or an empty
                    // one, is reported as no records.
                    if (meterRecords != null && meterRecords.size() > 0) {
                        ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_IMPORT_SUCCESSFUL);
                    } else {
                        ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_NO_RECORD_TO_IMPORT);
                    }
                } catch (NoMeterSelectedException e) {
                    // Each failure type maps to one status code; CommandException and any other
                    // exception both give MSG_UNKNOWN_EXCEPTION.
                    Log.e(TAG, "NeedSelectMeterException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_NEED_SELECT_ONE_METER_TO_IMPORT);
                } catch (BluetoothUtilException e) {
                    Log.e(TAG, "AndroidDeviceBluetoothUtilException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
                } catch (RetryExceededException e) {
                    Log.e(TAG, "ExceedRetryTimesException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_EXCEED_RETRY_TIMES);
                } catch (UnsupportedModelException e) {
                    Log.e(TAG, "NotSupportMeterException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_NOT_SUPPORT_METER);
                } catch (TimeoutException e) {
                    Log.e(TAG, "CommunicationTimeoutException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_COMMUNICATION_TIMEOUT);
                } catch (InvalidDataException e) {
                    // InvalidDataException is reported as MSG_NOT_SUPPORT_BLUETOOTH.
                    Log.e(TAG, "NotSupportBluetoothException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_NOT_SUPPORT_BLUETOOTH);
                } catch (CommandException e) {
                    Log.e(TAG, "MeterCmdWrongException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_UNKNOWN_EXCEPTION);
                } catch (BluetoothDisabledException e) {
                    Log.e(TAG, "BluetoothNotEnabledException", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_BT_NOT_ENABLED_EXCEPTION);
                } catch (Exception e) {
                    Log.e(TAG, "unknown exception", e);
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(MSG_UNKNOWN_EXCEPTION);
                } finally {
                    // Outside collecting, a meter whose link is still in state 3 or 4 gets
                    // selectUser(0) before the link is closed.
                    if (!ImportMeterRecordService.this.collecting && ImportMeterRecordService.this.meterConnection != null && ImportMeterRecordService.this.meter != null && (ImportMeterRecordService.this.meterConnection.getState() == 3 || ImportMeterRecordService.this.meterConnection.getState() == 4)) {
                        ImportMeterRecordService.this.meter.selectUser(0);
                    }

                    // Cleanup needs an enabled adapter: classic links are disconnected, then
                    // released once their state reads 0. BLE links and collecting runs stay open.
                    if (ImportMeterRecordService.this.meterConnection != null && ImportMeterRecordService.this.bluetoothAdapter != null && ImportMeterRecordService.this.bluetoothAdapter.isEnabled()) {
                        if (!ImportMeterRecordService.this.collecting && !ImportMeterRecordService.this.bleDevice) {
                            ImportMeterRecordService.this.meterConnection.disconnect();
                        }

                        if (ImportMeterRecordService.this.meterConnection.getState() == 0 && !ImportMeterRecordService.this.collecting && !ImportMeterRecordService.this.bleDevice) {
                            ImportMeterRecordService.this.meterConnection.release();
                        }
                    }

                    // Clearing meter makes the next initMeter build a new command object for the
                    // link.
                    ImportMeterRecordService.this.meter = null;
                    // 16 is MSG_DISCONNECT_FROM_METER_SUCCESS; sending it from the finally block
                    // makes it follow both success and failure, and the handler then broadcasts
                    // ACTION_IMPORT_FINISHED and unbinds.
                    ImportMeterRecordService.this.uiHandler.sendEmptyMessage(16);
                    running = false;
                }
            }
            // Keeps the thread alive in its message loop after the import, until the looper is
            // quit.
            Looper.loop();
        }
    }

    /**
     * Creates the meter command interface for the connection when it is missing,
     * otherwise queries the existing one.
     *
     * @param meterConnection is meter connection
     * @return whether an existing meter answered
     */
    public boolean initMeter(BluetoothConnection meterConnection) {
        boolean paired = false;
        try {
            // On this branch meter ends up as the result of the last of four createMeter calls,
            // and the throw that follows is caught below, so the method returns false with meter
            // set.
            if (this.meter == null) {
                for (int i = 0; i <= 3; i = i + 1) {
                    this.meter = BluetoothHelper.createMeter(meterConnection);
                }
                throw new UnsupportedModelException();

            } else if (this.meter != null) {
                // Both commands must succeed for true; an exception from either gives false.
                String sn = this.meter.readSettings().label;
                this.meter.readSerialNumber();
                paired = true;
            }
        } catch (Exception e) {
            paired = false;
        }
        return paired;
    }

    /**
     * Runs on the background looper and holds the service weakly, so a pending message does not
     * keep a destroyed service in memory; it only logs bind message 0.
     */
    public static final class BindHandler extends Handler {
        public final WeakReference<ImportMeterRecordService> serviceRef;

        public BindHandler(Looper looper, ImportMeterRecordService service) {
            super(looper);
            this.serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ImportMeterRecordService service = (ImportMeterRecordService) this.serviceRef.get();
            if (service != null && msg.what == 0) {
                Log.i(ImportMeterRecordService.TAG, "bind import service");
            }
        }
    }

    /**
     * Turns worker status codes into notification text, stored status and broadcasts; it holds the
     * service weakly and does nothing once the service is gone.
     */
    public static class ImportMessageHandler extends Handler {

        public final WeakReference<ImportMeterRecordService> serviceRef;

        public ImportMessageHandler(ImportMeterRecordService service) {
            this.serviceRef = new WeakReference(service);
            // Each new handler resets the foreground flag, so a new service posts no notifications
            // while the item list is active.
            ImportMeterRecordService.foreground = false;
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg != null && this.serviceRef != null) {
                ImportMeterRecordService service = this.serviceRef.get();
                if (service != null) {
                    String notificationTitle = service.getString(R.string.import_title);
                    // Codes without a case here, such as MSG_CONNECT_METER_SUCCESS, leave the text
                    // empty.
                    String notificationText = (String) "";
                    switch (msg.what) {
                        case MSG_NOT_SUPPORT_BLUETOOTH:
                            notificationText = service.getString(R.string.android_device_not_support_bluetooth);
                            break;
                        case MSG_NEED_TO_PAIR_DEVICE:
                            notificationText = service.getString(R.string.confirm_pairing_and_selected_list);
                              break;
                        case MSG_NOT_SUPPORT_METER:
                            notificationText = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
                            break;
                        case MSG_NEED_SELECT_ONE_METER_TO_IMPORT:
                        case MSG_CONNECTED_METER_NOT_CORRECT:
                        case MSG_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                            notificationText = service.getString(R.string.confirm_pairing_and_selected_list);
                            break;
                        case MSG_NO_RECORD_TO_IMPORT:
                            notificationText = service.getString(R.string.import_successful_no_record_to_import);
                            break;
                        case MSG_IMPORT_SUCCESSFUL:
                            notificationText = service.getString(R.string.import_successful);
                            break;
                        case MSG_DISCONNECT_FROM_METER_SUCCESS:
                            // Repeats the text of the previous status, so the final notification
                            // shows the outcome, for example import successful, without a progress
                            // bar.
                            notificationText = service.lastStatusText;
                            break;
                        case MSG_READY_TO_START_IMPORT:
                            notificationText = service.getString(R.string.import_process_ready_to_import);
                            break;
                        case MSG_CONNECTING_METER:
                            notificationText = service.getString(R.string.import_process_connecting_meter);
                            break;
                        case MSG_IMPORTING:
                            // The count picks the plural form and is also its format argument; for
                            // example, 3 gives the plural text filled with 3.
                            int importedRecordNumber = msg.getData().getInt(IMPORT_RECORDS);
                            notificationText = service.getResources().getQuantityString(R.plurals.importing, importedRecordNumber, importedRecordNumber);
                            break;
                        case MSG_UNKNOWN_EXCEPTION:
                        case MSG_EXCEED_RETRY_TIMES:
                        case MSG_COMMUNICATION_TIMEOUT:
                        case MSG_BT_NOT_ENABLED_EXCEPTION:
                            notificationText = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
                            break;
                    }
                    // notify while the item list is hidden, or once a notification has been started
                    if(!ItemListActivity.sIsActive){
                        if(!ImportMeterRecordService.foreground){
                            ImportMeterRecordService.foreground = true;
                        }
                        service.showNotification(notificationTitle, notificationText, msg);
                    } else if(ImportMeterRecordService.foreground){
                        service.showNotification(notificationTitle, notificationText, msg);
                    }

                    // Stored after notifying, which is why a finishing message still reads the
                    // text of the status before it.
                    service.lastStatusText = notificationText;
                    // Static copies keep the last code and text readable by other classes after
                    // this handler returns.
                    ImportMeterRecordService.lastState = msg.what;
                    ImportMeterRecordService.lastStatus = service.lastStatusText;

                    Intent intent = new Intent();

                    // Captured after the update, so the broadcast extra matches the notification
                    // text.
                    final String lastStatusTitle = service.lastStatusText;
                    switch (msg.what) {
                        case MSG_DISCONNECT_FROM_METER_SUCCESS:
                            intent.setAction(ACTION_IMPORT_FINISHED);
                            break;
                        case MSG_READY_TO_START_IMPORT:
                            intent.setAction(ACTION_READY_TO_START_IMPORT);
                            break;
                        case MSG_IMPORTING:
                            intent.setAction(ACTION_IMPORTING);
                            break;
                        case MSG_IMPORT_SUCCESSFUL:
                            intent.setAction(ACTION_IMPORT_SUCCESSFUL);
                            break;
                        case MSG_NO_RECORD_TO_IMPORT:
                            intent.setAction(ACTION_NO_RECORD_TO_IMPORT);
                            break;
                        case MSG_EXCEED_RETRY_TIMES:
                            intent.setAction(ACTION_EXCEED_RETRY_TIMES);
                            break;
                        case MSG_UNKNOWN_EXCEPTION:
                            intent.setAction(ACTION_UNKNOWN_EXCEPTION);
                            break;
                        case MSG_CONNECTING_METER:
                            intent.setAction(ACTION_CONNECTING_METER);
                            break;
                        case MSG_CONNECT_METER_SUCCESS:
                            intent.setAction(ACTION_CONNECT_METER_SUCCESS);
                            break;
                        case MSG_NEED_TO_PAIR_DEVICE:
                            intent.setAction(ACTION_NEED_TO_PAIR_DEVICE);
                            break;
                        case MSG_NEED_SELECT_ONE_METER_TO_IMPORT:
                            intent.setAction(ACTION_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
                            break;
                        case MSG_CONNECTED_METER_NOT_CORRECT:
                            intent.setAction(ACTION_CONNECTED_METER_NOT_CORRECT);
                            break;
                        case MSG_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                            intent.setAction(ACTION_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
                            break;
                        // Both codes share one action. Every defined status code has a case here;
                        // any other code would send an intent with no action.
                        case MSG_BT_NOT_ENABLED_EXCEPTION:
                        case MSG_NOT_SUPPORT_METER:
                            intent.setAction(ACTION_NOT_SUPPORTED_BLUETOOTH_EXCEPTION);
                            break;
                        case MSG_COMMUNICATION_TIMEOUT:
                            intent.setAction(ACTION_COMMUNICATION_TIMEOUT_EXCEPTION);
                            break;
                        case MSG_NOT_SUPPORT_BLUETOOTH:
                            intent.setAction(ACTION_NOT_SUPPORT_BLUETOOTH_EXCEPTION);
                            break;
                    }
                    intent.putExtra(EXTRA_IMPORT_MESSAGE, lastStatusTitle);
                    // Sent through the application context to every receiver registered for the
                    // action.
                    service.getApplicationContext().sendBroadcast(intent);


                    // Only the finishing message unbinds, and only while bound is set; foreground
                    // is cleared with it, so the next import starts without notifications.
                    if (msg.what == MSG_DISCONNECT_FROM_METER_SUCCESS) {
                        if (ImportMeterRecordService.bound && service.serviceConnection != null) {
                            service.getApplicationContext().unbindService(service.serviceConnection);
                            ImportMeterRecordService.bound = false;
                            ImportMeterRecordService.foreground = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts or replaces the single import notification; tapping it opens ImportActivity over its
     * parent stack with the status code in the STATE extra. The context parameter is the
     * notification text.
     */
    public void showNotification(String title, String context, Message msg) {
        // From API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(TAG, title, NotificationManager.IMPORTANCE_LOW));
        }
        // Uses the channel whose id is TAG, created above on API 26 and later.
        this.notificationBuilder = new NotificationCompat.Builder(this, TAG);
        this.notificationBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
        this.notificationBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ImportActivity.class);
        resultIntent.putExtra("START_BY_IMPORT_SERVICE", true);
        resultIntent.putExtra("STATE", msg.what);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ImportActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there;
        // older versions use FLAG_UPDATE_CURRENT, which replaces the extras of a matching pending
        // intent.
        if (Build.VERSION.SDK_INT >= 31) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        this.notificationBuilder.setContentIntent(resultPendingIntent);
        this.notificationBuilder.setContentTitle(title);
        this.notificationBuilder.setContentText(context);
        // Every status except the finishing one shows an indeterminate progress bar.
        if (msg.what != 16) {
            this.notificationBuilder.setProgress(0, 0, true);
        }

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id makes each call replace the previous import notification instead of adding
        // another.
        mNotifyMgr.notify(13872013, this.notificationBuilder.build());
    }

    /**
     * Create a Hb record with the date time and Hb value
     *
     * @param date  Date time of the Hb record
     * @param value Hb value
     * @return Hb measurement record
     */
    public final HemoglobinMeasurement createHemoglobinRecord(Date date, double value) {
        // Built with an empty curve list, the current user slot, the HB test type and the given
        // date and value.
        ArrayList curves = new ArrayList();
        HemoglobinMeasurement hbRecord = new HemoglobinMeasurement(curves, date,
                UserSlot.CurrentUser, false, value, 0, BloodTestType.HB, 0);
        return hbRecord;
    }

    /**
     * HemoglobinMeasurement is not a source here, so an Hb record never yields a second Hb entry.
     * The value is taken only when secondaryUnit is HB, and unlike Hct, no sentinel is filtered.
     */
    public HemoglobinMeasurement createHemoglobinFromRecord(MeasurementBase measurement) {
        Date date = null;
        double value = 0;

        if (measurement instanceof CountMeasurement) {
            CountMeasurement glucoseRecord = (CountMeasurement) measurement;
            if (glucoseRecord.secondaryUnit != BloodTestType.HB) {
                return null;
            }
            // Example: a ketone record with secondaryUnit HB and factor 13.5 gives an Hb record of
            // 13.5 with the same date.
            date = glucoseRecord.date;
            value = glucoseRecord.factor;
        }else if (measurement instanceof KetoneMeasurement) {
            KetoneMeasurement ketoneRecord = (KetoneMeasurement) measurement;
            if (ketoneRecord.secondaryUnit != BloodTestType.HB) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.factor;
        } else if (measurement instanceof HematocritMeasurement) {
            HematocritMeasurement ketoneRecord = (HematocritMeasurement) measurement;
            if (ketoneRecord.secondaryUnit != BloodTestType.HB) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.factor;
        } else if (measurement instanceof CholesterolMeasurement) {
            CholesterolMeasurement ketoneRecord = (CholesterolMeasurement) measurement;
            if (ketoneRecord.secondaryUnit != BloodTestType.HB) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.factor;
        } else if (measurement instanceof UricAcidMeasurement) {
            UricAcidMeasurement ketoneRecord = (UricAcidMeasurement) measurement;
            if (ketoneRecord.secondaryUnit != BloodTestType.HB) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.factor;
        }else {
            return null;
        }
        // Every branch that reaches here has set date and value from the same source record.
        return createHemoglobinRecord(date, value);
    }

    // Hct record; 0xFFFF means no value
    public final HematocritMeasurement createHematocritRecord(Date date, double value) {
        // For example, a coefficient of 65535 returns null, and no Hct entry is added.
        if (value == (double) 0xFFFF) return null;
        // Built with an empty curve list, the current user slot, the HEMATOCRIT test type and the
        // given date and value.
        ArrayList curves = new ArrayList();
        HematocritMeasurement hemotocritRecord = new HematocritMeasurement(curves, date, UserSlot.CurrentUser, false, value, 0, BloodTestType.HEMATOCRIT, 0);
        return hemotocritRecord;
    }

    /**
     * HematocritMeasurement is not a source here, so an Hct record never yields a second Hct
     * entry. The value is taken only when primaryUnit is HEMATOCRIT.
     */
    public HematocritMeasurement createHematocritFromRecord(MeasurementBase measurement) {

        Date date = null;
        double value = 0;

        // Each branch reads the coefficient field, while Hb creation reads factor, so a record
        // with primaryUnit HEMATOCRIT and secondaryUnit HB yields both entries.
        if (measurement instanceof CountMeasurement) {
            CountMeasurement glucoseRecord = (CountMeasurement) measurement;
            if (glucoseRecord.primaryUnit != BloodTestType.HEMATOCRIT) {
                return null;
            }
            date = glucoseRecord.date;
            value = glucoseRecord.coefficient;
        } else if (measurement instanceof KetoneMeasurement) {
            KetoneMeasurement ketoneRecord = (KetoneMeasurement) measurement;
            if (ketoneRecord.primaryUnit != BloodTestType.HEMATOCRIT) {
                return null;
            }
            date = ketoneRecord.date;
            value = ketoneRecord.coefficient;
        } else if (measurement instanceof HemoglobinMeasurement) {
            HemoglobinMeasurement ketoneRecord = (HemoglobinMeasurement) measurement;
            if (ketoneRecord.primaryUnit != BloodTestType.HEMATOCRIT) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.coefficient;
        } else if (measurement instanceof CholesterolMeasurement) {
            CholesterolMeasurement ketoneRecord = (CholesterolMeasurement) measurement;
            if (ketoneRecord.primaryUnit != BloodTestType.HEMATOCRIT) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.coefficient;
        } else if (measurement instanceof UricAcidMeasurement) {
            UricAcidMeasurement ketoneRecord = (UricAcidMeasurement) measurement;
            if (ketoneRecord.primaryUnit != BloodTestType.HEMATOCRIT) {
                return null;
            }

            date = ketoneRecord.date;
            value = ketoneRecord.coefficient;
        } else {
            return null;
        }
        return createHematocritRecord(date, value);
    }

    /**
     * Bytes from change notifications, appended in arrival order while collecting.
     */
    public List<Byte> receivedBytes;

    /**
     * Collects the bytes of a changed characteristic while collecting.
     * The Data (value) is retrieved by calling characteristic.getValue()
     */
    @Override
    @TargetApi(18)
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        byte[] rawDataInByte = characteristic.getValue();

        // A null value adds nothing; each notification's bytes are appended after those of earlier
        // notifications, in order.
        if (rawDataInByte != null) {

            if (this.collecting) {
                for (byte bt : rawDataInByte) {
                    receivedBytes.add(bt);
                }
            }
        }
    }

}
