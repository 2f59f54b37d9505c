/*
 * Runs the app's main screen. A tab list fragment reports tab choices; in the two-pane layout the
 * activity swaps a measure, records or settings fragment into the detail container, and otherwise
 * it starts a detail activity. It starts and binds a meter-monitoring service for Bluetooth meter
 * connections. It also binds an upload service whose progress comes back as broadcasts to an inner
 * receiver, which completes login or patient lookups. A polling thread checks the Bluetooth
 * adapter once a second and, through a weak-reference handler, asks to turn Bluetooth on or
 * restarts listening. Login status, the EULA gate and an auto-logout countdown live in shared
 * preferences, and onStart binds the meter service and resets the Bluetooth flags that onResume
 * and the polling thread then read.
 */
package com.cyrobex.tdlink.cs;


import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.MeterReconnectTask;
import app.bluetooth.connection.BluetoothConnection;
import app.db.dao.TableDao;
import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.EulaDialogFragment;
import app.dialogs.patient.LoginDialogFragment;
import app.dialogs.patient.MeasureSavedFragment;
import app.dialogs.patient.RecordFragment;
import app.dialogs.patient.ResetClickListener;
import app.dialogs.patient.SettingsFragment;
import app.dialogs.patient.TextCallback;
import app.meter.pairing.MeterSettingFragment;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.upload.model.MeasurementRecord;
import app.util.BluetoothHelper;
import app.util.ValueHelper;
import device.error.InvalidDataException;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.fragment.ItemListFragment2;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.ServiceUtils;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tab events from ItemListFragment2 and, through TextCallback.onText, a meter MAC address
 * to import from. Most state is kept in public fields that the nested thread, handler and receiver
 * read and write.
 */
public class ItemListActivity extends FragmentActivity implements ItemListFragment2.OnTabListener, TextCallback {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    public boolean twoPane;
    /**
     * Selected tab: -1 for none, 0 measure, 1 records, 2 settings, and 3 is stored just before
     * onTabSelected finishes the activity. Code that needs a tab redrawn sets this to -1 first,
     * because onTabSelected ignores a repeat of the current value.
     */
    public int currentTab;

    /**
     * Set true in onCreate only after the service start and adapter lookup succeed. While it is
     * false the polling thread returns on its first pass, so it doesn't reach the null adapter or
     * handler.
     */
    public boolean bluetoothSupported = false;
    /**
     * When true, the polling thread asks to enable Bluetooth whenever the adapter is off. A
     * refused enable request sets it false; onStart and onStop set it true, and onResume sets it
     * from btEnableDenied.
     */
    public boolean autoEnableBluetooth;
    /**
     * Static, so it outlives an activity instance. It also triggers enable requests. If it is set
     * when Bluetooth gets turned on, onActivityResult skips starting listening and clears it.
     */
    public static boolean sListenRequested;
    /**
     * Keeps enable prompts from stacking: the handler sets it when it launches the request, and
     * onActivityResult clears it when the result arrives.
     */
    public boolean enableBtRequested;
    /**
     * True from onResume until onStop. It stops the polling thread, blocks the login dialog and
     * makes handler message 2 a no-op while the screen is not in front.
     */
    public static boolean sIsActive;
    /**
     * Starts true and is rewritten by hasBluetoothPermissions and by the Bluetooth permission
     * result.
     */
    public static boolean sBtPermissionDenied = true;
    /**
     * Lets onActivityResult treat a result as a scan result even when the intent lacks the scan
     * action; cleared once such a result is taken.
     */
    public static boolean sScanPending;
    /**
     * Set by the polling thread once it sees the adapter off. After that, every poll that finds
     * the adapter on sends message 2, until onStart or onStop clears the flag.
     */
    public boolean btWasDisabled;

    /**
     * Set true by onStart right after bindService, before onServiceConnected delivers
     * meterService. Callers therefore test both this flag and meterService for null.
     */
    public boolean meterServiceBound = false;
    public EulaDialogFragment eulaDialog;
    public LoginDialogFragment loginDialog;

    /**
     * 0 until onStart first checks permissions, 1 while the location and camera request is
     * outstanding, 2 once they are granted. onStart checks only while it is 0, so one instance
     * asks from there at most once.
     */
    public int permissionState;
    /**
     * API path given to bindUploadService. UploadReceiver compares it with two paths to decide
     * whether a result goes to the login dialog or to the measure fragment.
     */
    public String curaSoftApiName;

    public UploadCuraSoftService uploadService;
    /**
     * Copied from intent extras in onResume. backFromImport makes onTabSelected rebuild the
     * measure fragment instead of keeping the existing one.
     */
    public boolean backFromImport, backFromUpload;

    public BluetoothAdapter bluetoothAdapter;
    public MonitorMeterConnectionService meterService;
    public BroadcastReceiver shutdownReceiver;
    public BroadcastReceiver uploadReceiver;
    /**
     * Replaced by a new thread in onResume when null. onStop only drops the reference; the old
     * thread returns by itself once sIsActive is false.
     */
    public BluetoothMonitorThread bluetoothMonitorThread;
    public BluetoothHandler bluetoothHandler;
    /**
     * Countdown created by startLogoutTimer. It is cancelled by logout, by the expiry check in
     * showLoginIfNeeded, and by resetLogoutTimer before a restart.
     */
    public CountDownTimer logoutTimer;
    /**
     * Set when the user refuses to turn Bluetooth on. onResume then keeps automatic enable
     * requests off until onStart or onStop clears it.
     */
    public boolean btEnableDenied;

    /**
     * Upload service link. Connecting registers the result receiver and starts the upload at once;
     * disconnecting removes the receiver.
     */
    public ServiceConnection uploadConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to UploadCuraSoftService, cast the IBinder and get its instance
            UploadCuraSoftService.CuraSoftBinder binder = (UploadCuraSoftService.CuraSoftBinder) service;
            uploadService = binder.getService();

            // Static flag shared with bindUploadService and unbindUploadService. It is set true
            // only here, so it means connected, not merely that a bind was requested.
            UploadRecordService.serviceBound = true;

            uploadReceiver = new UploadReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyrobex.tdlink.cs.UPLOADING");
            filter.addAction("com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE");
            filter.addAction("com.cyrobex.tdlink.cs.UPLOAD_DONE");
            filter.addAction("com.cyrobex.tdlink.cs.UPLOAD_FAIL");
            filter.addAction("com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD");
            filter.addAction("com.cyrobex.tdlink.cs.NO_INTERNET");
            filter.addAction("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR");
            filter.addAction("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION");
            filter.addAction("com.cyrobex.tdlink.cs.KEEP_SCREEN_ON");
            filter.addAction("com.cyrobex.tdlink.cs.FINISH_UPLOAD");
            filter.addAction("com.cyrobex.tdlink.cs.CONNECT_FAIL");
            filter.addAction("com.cyrobex.tdlink.cs.INTENT_CURASOFT_RESPONSE");

            // From API 33 a registration can state its export mode. RECEIVER_NOT_EXPORTED limits
            // the receiver to broadcasts sent within this app; older versions use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(uploadReceiver, filter);
            }

            // The flag was set a few lines up, so on every connection the service gets this
            // connection object and the upload starts. bindUploadService is therefore both the
            // bind and the upload trigger.
            if (UploadRecordService.serviceBound) {

                uploadService.serviceConnection = this;

                uploadService.startUpload();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Clearing the flag and the receiver lets a later bindUploadService bind again and
            // register a fresh receiver.
            UploadRecordService.serviceBound = false;

            if (uploadReceiver != null) {
                unregisterReceiver(uploadReceiver);
                uploadReceiver = null;
            }
        }

    };

    /**
     * Meter service link. It only stores the service and the bound flag, which startListening,
     * onResume and onStop test before using the service.
     */
    public ServiceConnection meterConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
            meterService = binder.getService();
            meterServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            meterService = null;
            meterServiceBound = false;
        }
    };

    /**
     * Handed to the EULA dialog as its host; it declares no members of its own.
     */
    public EulaDialogFragment.Host eulaListener = new EulaDialogFragment.Host() {
    };

    /**
     * Given to each login dialog by showLoginIfNeeded, and invoked by UploadReceiver after a
     * successful login reply.
     */
    public LoginDialogFragment.LoginLifecycle loginListener = new LoginDialogFragment.LoginLifecycle() {
        public void onLoginFinished(DialogFragment dialog, boolean success) {
            // showLoginIfNeeded opens a dialog only while this is null, so it is cleared before
            // anything else here.
            loginDialog = null;
            dialog.dismiss();
            EditText nurseField = (AEditText) findViewById(R.id.et_nurse);
            if (nurseField != null) {
                // Fills the nurse field from the NURSE_ID preference, which UploadReceiver stores
                // just before calling this listener.
                nurseField.setText(BluetoothHelper.getPreference(ItemListActivity.this, "NURSE_ID", "").toString());
            }
            EditText patientField = (AEditText) findViewById(R.id.et_patient_id);
            if (patientField != null) {
                patientField.requestFocus();
            }
            // The logout countdown starts only if isLoggedIn reads true at this point; the success
            // argument itself isn't consulted.
            if (isLoggedIn()) {
                startLogoutTimer();
            }
        }
    };

    /**
     * Unbinds through the application context, because bindUploadService binds through it and
     * unbinding must use the same context. A leftover receiver is removed in either case.
     */
    public static void unbindUploadService(ItemListActivity activity) {
        if (UploadRecordService.serviceBound) {
            if (activity.uploadService != null) {
                activity.getApplicationContext().unbindService(activity.uploadConnection);
                UploadRecordService.serviceBound = false;
            }
        }
        if (activity.uploadReceiver != null) {
            activity.unregisterReceiver(activity.uploadReceiver);
            activity.uploadReceiver = null;
        }

    }

    /**
     * 以广播的方式建立蓝芽连线
     */
    public final void startListening() {
        // Does nothing, and sends no broadcast, until the meter service is both flagged bound and
        // delivered. Then it asks the service to connect meters and announces listen mode with
        // isListen true.
        if (meterServiceBound && meterService != null) {
            meterService.connectMeters();

            Intent intent = new Intent();
            intent.setAction("com.cyrobex.tdlink.cs.intent.broadcast.bt_listened");
            intent.putExtra("isListen", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts whether listen mode is on.
     */
    public static void sendListenBroadcast(Context context, boolean isListen) {

        // Same action and extra as startListening, but with any value and any context, so listen
        // mode can be announced as off as well.
        Intent intent = new Intent();
        intent.setAction("com.cyrobex.tdlink.cs.intent.broadcast.bt_listened");
        intent.putExtra("isListen", isListen);
        context.sendBroadcast(intent);
    }

    /**
     * 回到主画面
     */
    public void onMeasureResult(int ResId, boolean isShowMeasuringSaved) {
        // ResId -1 means returning to the main screen. On the measure or settings tab, a
        // MeasureSavedFragment built with 4000 and no text may be shown. currentTab becomes -1 so
        // that the next tab selection is not ignored as a repeat.
        if (ResId == -1) {
            if (currentTab == 0 && isShowMeasuringSaved) {
                MeasureSavedFragment.newInstance(4000, "")
                        .show(getSupportFragmentManager(), "MeasureSavedFragment");
            } else if (currentTab == 2 && isShowMeasuringSaved) {
                MeasureSavedFragment.newInstance(4000, "")
                        .show(getSupportFragmentManager(), "MeasureSavedFragment");
            }

            currentTab = ResId;
        }

        ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
        // selectTab runs for every ResId, -1 included.
        listFragment.selectTab(ResId);

    }

    @Override
    public void onText(String macAddress) {
        // Imports from the given MAC only once the meter service bind has been requested; listen
        // mode is false on this path.
        if (meterServiceBound) {
            startImportActivity(macAddress, false);
        }
    }

    public void startImportActivity(String macAddress, boolean byListenMode) {
        Intent intent = new Intent(this, ImportActivity.class);
        // NEW_TASK plus BROUGHT_TO_FRONT. onStart reads extras of these same names from this
        // activity's intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("METER_MAC_ADDRESS", macAddress);
        intent.putExtra("START_IMPORT_BY_LISTEN_MODE", byListenMode);
        startActivity(intent);
    }

    public void bindUploadService(String apiName) {
        curaSoftApiName = apiName;
        // The API name is stored even when already connected, so UploadReceiver routes by the
        // latest name. A new bind, and with it a new upload, starts only when no connection is
        // live.
        if (!UploadRecordService.serviceBound) {
            Intent intent = new Intent(this, UploadCuraSoftService.class);
            intent.putExtra("CuraSoft_API_NAME", apiName);
            // Bound through the application context, which unbindUploadService has to match. Flag
            // 1 is Context.BIND_AUTO_CREATE, so the service is created if it isn't running.
            getApplicationContext().bindService(intent, uploadConnection, 1);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_item_list);

        String manufacturer = Build.MANUFACTURER;
        String deviceName = Build.MODEL;
        // Builds a display name. A model that doesn't start with the manufacturer gets it
        // prefixed: manufacturer "acme" and model "X1" give "Acme X1". A model "acme X1" gives the
        // same result by capitalizing alone.
        if (!deviceName.startsWith(manufacturer)) {
            deviceName = this.capitalize(manufacturer) + " " + deviceName;
        } else {
            deviceName = this.capitalize(deviceName);
        }

        // Devices whose lowercased name contains the checked text are locked to landscape.
        if (deviceName.toLowerCase().contains("google")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The EULA dialog can't be cancelled, and the eulaDialog check keeps one instance from
        // showing it twice. showLoginIfNeeded stays silent until the EULA is confirmed.
        if (needsEula()) {
            if (eulaDialog == null) {
                EulaDialogFragment dialog = new EulaDialogFragment();
                dialog.host = eulaListener;
                eulaDialog = dialog;

                eulaDialog.setCancelable(false);
                eulaDialog.show(getSupportFragmentManager(), "FRAGMENT_EULA_DIALOG");
            }
        }

        // Opens the config store on the writable database. DEMO_MODE is read as text and parsed,
        // so only a stored "true" (in any case) selects demo mode.
        ConfigStore configStore = ConfigStore.getInstance(TeleHealthDbHelper.getInstance(this).getWritableDatabase(),
                Boolean.valueOf(BluetoothHelper.getPreference(this, "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue());

        // Eleven setting names: the upload and delete switches and the units. Their stored string
        // values are mirrored into preferences below.
        ArrayList<String> keys = ValueHelper.listOfFive("AUTO_UPLOAD", "DEL_AFTER_IMPORT",
                "DEL_AFTER_UPLOAD", "HEIGHT_UNIT", "WEIGHT_UNIT");
        ValueHelper.addFourStrings(keys, "GLUCOSE_UNIT", "PRESSURE_UNIT",
                "TM_UNIT", "KETONE_UNIT");
        keys.add("CHOL_UNIT");
        keys.add("UA_UNIT");

        // Read all stored settings and keep the string values of the keys above
        TableDao dao = configStore.configDao;
        // Every row of the setting table is read, since WHERE 1 = 1 filters nothing.
        // MeasurementRecord serves as a plain holder: label takes the name, width the value type,
        // data the bytes, height the integer, scale the float and unit the string value.
        ArrayList<String> columns = ValueHelper.listOfFive("conf_name", "conf_value_type", "conf_byte_value",
                "conf_ft_value", "conf_int_value");
        columns.add("conf_str_value");
        String select = " SELECT " + dao.joinColumns(columns);
        Cursor cursor = dao.rawQuery(select + " FROM setting WHERE 1 = 1 ", null);
        ArrayList<MeasurementRecord> settings = new ArrayList<>();
        while (cursor.moveToNext()) {
            MeasurementRecord setting = new MeasurementRecord();
            setting.label = cursor.getString(cursor.getColumnIndexOrThrow("conf_name"));
            setting.width = cursor.getInt(cursor.getColumnIndexOrThrow("conf_value_type"));
            setting.data = cursor.getBlob(cursor.getColumnIndexOrThrow("conf_byte_value"));
            setting.height = cursor.getInt(cursor.getColumnIndexOrThrow("conf_int_value"));
            setting.scale = cursor.getFloat(cursor.getColumnIndexOrThrow("conf_ft_value"));
            setting.unit = cursor.getString(cursor.getColumnIndexOrThrow("conf_str_value"));
            settings.add(setting);
        }
        cursor.close();
        // Only names in the key list are kept, mapped to their string column. If a name occurs in
        // two rows the later row wins, and a name missing from the table yields null from get
        // below.
        HashMap<String, String> syncMap = new HashMap<>();
        for (MeasurementRecord setting : settings) {
            if (!keys.contains(setting.label)) {
                continue;
            }
            syncMap.put(setting.label, setting.unit);
        }

        // Copies each value into preferences so other screens can read the settings from there
        // rather than from the database.
        BluetoothHelper.putPreference(this, "AUTO_UPLOAD", syncMap.get("AUTO_UPLOAD"));
        BluetoothHelper.putPreference(this, "DEL_AFTER_IMPORT", syncMap.get("DEL_AFTER_IMPORT"));
        BluetoothHelper.putPreference(this, "DEL_AFTER_UPLOAD", syncMap.get("DEL_AFTER_UPLOAD"));
        BluetoothHelper.putPreference(this, "HEIGHT_UNIT", syncMap.get("HEIGHT_UNIT"));
        BluetoothHelper.putPreference(this, "WEIGHT_UNIT", syncMap.get("WEIGHT_UNIT"));
        BluetoothHelper.putPreference(this, "GLUCOSE_UNIT", syncMap.get("GLUCOSE_UNIT"));
        BluetoothHelper.putPreference(this, "PRESSURE_UNIT", syncMap.get("PRESSURE_UNIT"));
        BluetoothHelper.putPreference(this, "TM_UNIT", syncMap.get("TM_UNIT"));
        BluetoothHelper.putPreference(this, "KETONE_UNIT", syncMap.get("KETONE_UNIT"));
        BluetoothHelper.putPreference(this, "CHOL_UNIT", syncMap.get("CHOL_UNIT"));
        BluetoothHelper.putPreference(this, "UA_UNIT", syncMap.get("UA_UNIT"));

        // Set to -1 so the first onTabSelected isn't dropped as a repeat.
        currentTab = -1;

        // The detail container exists only in the two-pane layout, so its presence decides the
        // mode.
        if (findViewById(R.id.item_detail_container) != null) {

            twoPane = true;

            ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            // With nothing selected yet, the first tab (measure) is chosen and opened through the
            // list fragment's listener.
            if (listFragment.activatedPosition == -1) {
                listFragment.activatedPosition = 0;
            }
            listFragment.tabListener.onTabSelected(listFragment.activatedPosition);
        }

        // Throws when the device has no Bluetooth, then the Bluetooth functions can't be used.
        try {
            // If InvalidDataException is thrown, the adapter and handler stay null and
            // bluetoothSupported stays false, so the polling thread returns on its first pass.
            ServiceUtils.startService(this, MonitorMeterConnectionService.class);

            bluetoothAdapter = BluetoothHelper.getBluetoothAdapter();

            bluetoothSupported = true;

            bluetoothHandler = new BluetoothHandler(this);
        } catch (InvalidDataException e) {
            bluetoothSupported = false;
            // Display the warning that current device does not support bluetooth
            new BluetoothUnsupportedDialog().show(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        }
    }

    @Override
    public void onDestroy() {
        // logout runs first. When onStop has already set sIsActive false, its showLoginIfNeeded
        // call opens no dialog here.
        logout();

        super.onDestroy();

        // Meters are disconnected before the service is stopped, and stopService is sent only when
        // ServiceUtils reports the service as present.
        if (meterService != null) {
            meterService.disconnectMeters();
        }

        if (ServiceUtils.isServiceFound(this, MonitorMeterConnectionService.class)) {
            Log.d("ServiceUtils", "Starting Service: " + MonitorMeterConnectionService.class.getSimpleName());

            stopService(new Intent(this, MonitorMeterConnectionService.class));
        } else {
            Log.i("ServiceUtils", "Service: " + MonitorMeterConnectionService.class.getSimpleName() + " not running !!!!!");
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media rewind and fast-forward step through tabs 0 to 4 without wrapping. At an edge the
        // key is still consumed: fast-forward on tab 4 does nothing and returns true.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Move to the previous tab
            ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            int tab = listFragment.activatedPosition;
            if (tab > 0) {
                listFragment.clickTab(tab - 1);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Move to the next tab
            ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            int tab = listFragment.activatedPosition;
            if (tab < 4) {
                listFragment.clickTab(tab + 1);
            }
            return true;
        }

        Fragment fragment = null;
        int[] viewIds;
        // The current tab picks the detail fragment and its list of focusable view IDs. Tabs
        // without a list leave fragment null, so the key falls through to the default handling.
        switch (currentTab) {
            case 0:
                fragment = getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
                viewIds = DetailMeasureFragment.FOCUSABLE_VIEW_IDS;
                break;
            case 1:
                fragment = getSupportFragmentManager().findFragmentByTag("ItemDetailRecordFragment");
                viewIds = RecordFragment.filterIds;
                break;
            case 2:
                fragment = getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
                viewIds = SettingsFragment.buttonIds;
                break;
            default:
                viewIds = null;
                break;
        }

        // D-pad up/left moves focus backwards and down/right moves it forwards through those IDs
        // within the fragment's view; other keys fall through.
        if (fragment != null) {
            // Move the focus between the views of the current tab
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    GuiUtils.prevCtrl(this, fragment.getView(), viewIds);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    GuiUtils.nextCtrl(this, fragment.getView(), viewIds);
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isLoggedIn() {
        // A missing LOGIN_STATUS means logged out. A stored value is turned into text and parsed,
        // so only "true" (in any case) counts. Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("com.cyrobex.tdlink.cs_preferences", 0);
        boolean loggedIn = preferences.contains("LOGIN_STATUS");
        if (loggedIn) {
            loggedIn = Boolean.parseBoolean(BluetoothHelper.getPreference(this, "LOGIN_STATUS", Boolean.valueOf(false)).toString());
        }

        return loggedIn;
    }

    public boolean needsEula() {
        // Reads the same preferences file. The EULA is needed unless EULA_CONFIRMED exists and
        // parses as true.
        SharedPreferences preferences = getSharedPreferences("com.cyrobex.tdlink.cs_preferences", 0);
        boolean confirmed = preferences.contains("EULA_CONFIRMED");
        if (confirmed) {
            confirmed = Boolean.valueOf(BluetoothHelper.getPreference(this, "EULA_CONFIRMED", Boolean.valueOf(false)).toString()).booleanValue();
        }

        return !confirmed;
    }

    /**
     * Called by EulaDialogFragment once EULA_CONFIRMED is stored; the login gate held back by
     * needsEula opens now.
     */
    public void onEulaAccepted() {
        showLoginIfNeeded();
    }

    public void showLoginIfNeeded() {
        // Nothing happens while the EULA is pending or a custom telehealth URL is set.
        boolean isCustomTelehealthURL = Boolean.parseBoolean(BluetoothHelper.getPreference(this, "IS_CUSTOM_TELEHEALTH_URL", false).toString());
        if (needsEula() || isCustomTelehealthURL) {
            return;
        }
        // Only an active screen with no login dialog already open goes on.
        if (sIsActive && loginDialog == null) {
            Long nowTime = Calendar.getInstance().getTimeInMillis();

            // TIMEOUT_MILLIS holds the time startLogoutTimer last began counting, or 0 when no
            // countdown is recorded.
            Long TO = Long.parseLong(String.valueOf(BluetoothHelper.getPreference(this, "TIMEOUT_MILLIS", Long.valueOf(0L))));
            Long timeOut;
            Long timeOutMillis;
            boolean isTimeoutExpired;
            // Expired when a start time is recorded, auto-logout isn't set to never, and now has
            // reached start plus length. Example: a start of 1,000,000 ms with the 30-minute
            // setting (1,800,000 ms) expires at 2,800,000, so a check at 2,900,000 finds it
            // expired.
            if (TO != 0 && (timeOut = getAutoLogoutMillis()) != -1 && (timeOutMillis = timeOut + TO) != 0 && nowTime >= timeOutMillis) {
                isTimeoutExpired = true;
            } else {
                isTimeoutExpired = false;
            }
            boolean isLoggedIn = isLoggedIn();
            // A login that outlived its timeout is cleared here even if the countdown never fired,
            // and the countdown is stopped.
            if (isLoggedIn && isTimeoutExpired) {
                BluetoothHelper.putPreference(this, "LOGIN_STATUS", false);
                if (logoutTimer != null) {
                    logoutTimer.cancel();
                }
                isLoggedIn = false;
            }
            // The dialog is not cancelable and gets loginListener, which clears loginDialog when
            // login ends.
            if (!isLoggedIn) {
                LoginDialogFragment dialog = new LoginDialogFragment();
                dialog.loginCallback = loginListener;
                loginDialog = dialog;
                loginDialog.setCancelable(false);
                loginDialog.show(getSupportFragmentManager(), "FRAGMENT_LOGIN_DIALOG");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // True only when the result carries SCAN_RESULT and it isn't "keycode_back" (in any case).
        // A null intent or a missing extra throws into the catch and leaves it false.
        boolean isFromKNV = false;
        try {
            isFromKNV = !data.getStringExtra("SCAN_RESULT").toLowerCase().equals("keycode_back");
        } catch (Exception e) {
            // No scan result
        }

        // A result is taken as a scan when the intent has the scan action or a scan is pending,
        // and the scan wasn't backed out of. Every other result goes to the request-code branch.
        if (((data != null && data.getAction().equals("com.google.zxing.client.android.SCAN.iMETER_CS")) || sScanPending) && isFromKNV) {
            sScanPending = false;
            Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
            if (fragment != null) {
                MeterSettingFragment meterDialog = ((SettingsFragment) fragment).meterDialog;
                // Handled only when the settings tab's meter dialog is open and the result is
                // RESULT_OK (-1).
                if (meterDialog != null && resultCode == -1) {
                    String result = data.getStringExtra("SCAN_RESULT");
                    // Only 12-character codes are used. They are split into six pairs joined by
                    // colons, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6" once the trailing
                    // colon is removed.
                    if (result.length() == 12) {

                        // Turn the scanned code into a MAC address
                        StringBuilder builder = new StringBuilder();

                        int i;
                        for (i = 0; i < result.length(); i += 2) {
                            builder.append(result.substring(i, i + 2));
                            builder.append(":");
                        }

                        String target = builder.deleteCharAt(builder.length() - 1).toString();
                        if (!TextUtils.isEmpty(target)) {

                            // Both keys are built from the dialog's current paired count, so each
                            // new meter gets the next slot.
                            String nameKey = ValueHelper.appendInt(meterDialog.pairedCount,
                                    ValueHelper.newBuilder("BLE_PAIRED_METER_NAME_"));
                            String addrKey = ValueHelper.appendInt(meterDialog.pairedCount,
                                    ValueHelper.newBuilder("BLE_PAIRED_METER_ADDR_"));

                            // An address that is already paired is skipped. Otherwise the address
                            // is stored as both name and address, the count goes up and the list
                            // is redrawn.
                            if (!meterDialog.pairedAddresses.containsValue(target)) {
                                meterDialog.pairedNames.put(nameKey, target);
                                meterDialog.pairedAddresses.put(addrKey, target);
                                meterDialog.pairedCount++;
                                meterDialog.refreshDeviceList();
                            }
                        }
                    }
                }
            }

        } else if (requestCode == 1) {
            // Request code 1 is the enable-Bluetooth prompt launched by BluetoothHandler; clearing
            // this lets a new prompt be requested.
            enableBtRequested = false;
            // On RESULT_OK (-1) with no listen request pending, the connection is set up and
            // listening starts, returning before sListenRequested is touched.
            if (resultCode == -1) {
                btEnableDenied = false;
                if (!sListenRequested) {
                    if (meterServiceBound) {
                        if (meterService != null) {
                            meterService.setupBluetoothConnection();
                        }
                    }

                    startListening();
                    return;
                }
            } else {
                // A refusal stops the polling thread from asking again until onStart or onStop
                // resets the flags.
                Log.d("MainActivity", "BT not enabled");
                btEnableDenied = true;
                autoEnableBluetooth = false;
            }

            // Reached after a refusal, or after an approval while a listen request was pending; in
            // both cases the request is consumed.
            sListenRequested = false;
        }
    }

    @Override
    public void onBackPressed() {
        // On the settings tab, back is handed to the settings fragment's tryNavigate with the Back
        // state. The default back handling is skipped whenever that fragment exists.
        if (currentTab == 2) {
            Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
            if (fragment != null) {
                ((SettingsFragment) fragment).tryNavigate(TDLinkEnum.LeavePageState.Back, currentTab);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Returns "" for null or empty text. Only the first character is raised: "acme" gives "Acme",
     * and "Acme" is returned as is.
     */
    public final String capitalize(String str) {
        if (str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first))
            return str;
        else
            return Character.toUpperCase(first) + str.substring(1);
    }

    // implements ItemListFragment2.OnTabListener
    @Override
    public void onTabReselected(int ResId) {
        // Acts only in two-pane mode, and only when the tapped tab is the current one; then a
        // measure or settings tab with unsaved changes shows its leave dialog.
        if (twoPane) {

            if (ResId == -1) {
                return;
            }

            if (currentTab == ResId) {
                if (currentTab == 0) {
                    DetailMeasureFragment measureFragment = (DetailMeasureFragment) this.getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
                    if (measureFragment != null && measureFragment.hasUnsavedData()) {
                        // A non-empty validation message or a finished measurement uses the
                        // not-finished wording; otherwise the plain leave-without-saving text is
                        // shown.
                        if (!TextUtils.isEmpty(measureFragment.buildValidationMessage()) || measureFragment.isFinished()) {
                            measureFragment.showLeaveDialog(TDLinkEnum.LeavePageState.Tab, this.getString(R.string.not_finish_leave_without_saving), currentTab);
                        } else {
                            measureFragment.showLeaveDialog(TDLinkEnum.LeavePageState.Tab, this.getString(R.string.leave_without_saving), currentTab);
                        }
                        if (measureFragment.hasUnsavedData()) {
                            return;
                        }
                    }

                } else if (currentTab == 2) {
                    SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
                    if (settingsFragment != null && settingsFragment.isModified()) {
                        settingsFragment.showConfirmDialog(TDLinkEnum.LeavePageState.Tab, this.getString(R.string.leave_without_saving), currentTab);
                        if (settingsFragment.isModified()) {
                            return;
                        }
                    }

                }
            }

        }
    }

    @TargetApi(23)
    public void requestRequiredPermissions() {

        // From API 29 write-storage access is not requested, so the results hold three entries
        // (coarse, fine, camera). Earlier versions get four, with write storage third. Request
        // code 1 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 29) {

            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA};

            requestPermissions(permissions, 1);

        } else {

            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};

            requestPermissions(permissions, 1);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        switch (requestCode) {

            case 1:

                // Both location grants are required. The third entry is checked only below Q,
                // where it is write storage, so camera (third on Q and later, fourth before) is
                // not required. Any refusal here finishes the activity.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && (isQOrLater || grantResults[2] == PackageManager.PERMISSION_GRANTED)) {

                    Log.d("MainActivity", "coarse location permission granted");

                    // Moves a request that onStart started (state 1) to granted.
                    if (permissionState == 1) {
                        permissionState = 2;
                    }
                    // Then asks for Bluetooth scan and connect under code 2. Below API 31
                    // hasBluetoothPermissions returns true and no request is made.
                    if (!hasBluetoothPermissions()) {
                        requestPermissions(new String[]{
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT},
                                2);
                    }
                } else {
                    finish();
                }
                break;
            case 2:
                // Only the first entry, Bluetooth scan, decides the outcome.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        sBtPermissionDenied = false;

                        meterService.setupBluetoothConnection();
                        // onResume consumes IS_NEARBY and skips its login check that one time.
                        getIntent().putExtra("IS_NEARBY", true);

                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                        sBtPermissionDenied = true;

                        // When shouldShowRequestPermissionRationale returns false, the app's own
                        // alert says Bluetooth access was not granted. PERMISSIONS_CONFIRMED is
                        // stored in both cases of a refusal.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                            String message = getString(R.string.error_bluetooth_not_granted);
                            BluetoothHelper.showAlertDialog(this, R.string.confirm, message, true, null);
                        }
                        BluetoothHelper.putPreference(this, "PERMISSIONS_CONFIRMED", Boolean.valueOf(true));
                    }
                }
                break;
            default:

        }

    }

    /**
     * Restarts the countdown from its full length, which also rewrites TIMEOUT_MILLIS. Nothing
     * happens while logged out or before a countdown exists; with the never setting the old
     * countdown is only cancelled.
     */
    public void resetLogoutTimer() {

        if (isLoggedIn() && logoutTimer != null) {
            logoutTimer.cancel();

            if (getAutoLogoutMillis() != -1) {
                startLogoutTimer();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onStart and onResume read the new extras rather than
        // those of the launch intent.
        setIntent(intent);
    }

    @Override
    public synchronized void onResume() {

        super.onResume();

        // backFromImport, read here, is what onTabSelected checks when rebuilding the measure tab.
        backFromImport = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        backFromUpload = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        if (backFromImport || backFromUpload) {
            // Runs onStart again after a return from import or upload, repeating its meter-service
            // bind and its return handling.
            onStart();
        }

        sIsActive = true;
        // Automatic enable requests resume unless the user refused the last one.
        if (!btEnableDenied) {
            autoEnableBluetooth = true;
        } else {
            autoEnableBluetooth = false;
        }
        // A thread is started only when none is referenced, so repeated resumes without onStop
        // don't start a second poller.
        if (bluetoothMonitorThread == null) {
            bluetoothMonitorThread = new BluetoothMonitorThread();
            bluetoothMonitorThread.start();
        }

        if (meterServiceBound && meterService != null) {
            meterService.setupBluetoothConnection();
        }

        // IS_KNV skips the listening start for one resume and is then cleared.
        if (!getIntent().getBooleanExtra("IS_KNV", false)) {
            startListening();
        } else {
            getIntent().putExtra("IS_KNV", false);
        }

        // IS_NEARBY, set after a Bluetooth permission grant, skips the login check for one resume
        // and is then cleared.
        if (!getIntent().getBooleanExtra("IS_NEARBY", false)) {
            showLoginIfNeeded();
        } else {
            getIntent().putExtra("IS_NEARBY", false);
        }

    }

    /**
     * With the never setting no countdown starts and TIMEOUT_MILLIS is left as it was.
     */
    public final void startLogoutTimer() {
        long timeOut = getAutoLogoutMillis();
        if (timeOut == -1) { // Never timeout
            return;
        }
        // The start time lets showLoginIfNeeded find an expired session by comparing clocks,
        // without relying on the countdown firing.
        BluetoothHelper.putPreference(this, "TIMEOUT_MILLIS", Long.valueOf(Calendar.getInstance().getTimeInMillis()));

        // Counts down the full timeout, ticking every 60,000 ms only to log the minutes left.
        logoutTimer = new CountDownTimer(timeOut, 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String message = ValueHelper.newBuilder("aaa111: Auto logout after ").append(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)).append(" minutes ").toString();
                Log.d("MainActivity", message);

            }

            /**
             * Session timed out without any user interaction.
             */
            @Override
            public void onFinish() {
                // On expiry the session is logged out and the stored start time is reset to 0,
                // which showLoginIfNeeded reads as no countdown.
                Log.d("MainActivity", "aaa111: " + "Call logout due to timeout");
                logout();
                BluetoothHelper.putPreference(ItemListActivity.this, "TIMEOUT_MILLIS", Long.valueOf(0L));
            }
        }.start();
    }

    public final long getAutoLogoutMillis() {
        String timeout = BluetoothHelper.getPreference(this, "AUTO_LOGOUT_TIMEOUT", "0").toString();
        Long timeOut;

        // Maps the stored choice: 0 gives 30 minutes, 1 gives 60, 2 gives 120, 3 gives never (-1),
        // and anything else gives 30. Text that isn't an integer makes parseInt throw.
        switch (Integer.parseInt(timeout)) {
            case 0:
                timeOut = (long) 30;
                break;
            case 1:
                timeOut = (long) 60;
                break;
            case 2:
                timeOut = (long) 120;
                break;
            case 3:
                timeOut = (long) -1;
                break;
            default:
                timeOut = (long) 30;
                break;
        }

        // Minutes become milliseconds: choice 1 gives 60 minutes, which is 3,600,000 ms. -1 passes
        // through unchanged.
        if (timeOut != -1) {
            timeOut = TimeUnit.MINUTES.toMillis(timeOut);
        }
        return timeOut;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the logout countdown.
        resetLogoutTimer();
    }

    public void logout() {

        // Login status is cleared on every call. The stored nurse, token and patient data and the
        // measure views are cleared only while the measure tab is current, since the views are
        // looked up in the activity's layout.
        BluetoothHelper.putPreference(this, "LOGIN_STATUS", Boolean.valueOf(false));
        if (currentTab == 0) {
            BluetoothHelper.putPreference(this, "NURSE_ID", "");

            BluetoothHelper.putPreference(this, "CURASOFT_TOKEN", "");
            BluetoothHelper.putPreference(this, "CURASOFT_PATIENTS", ""); // reset saved patient list
            DetailMeasureFragment.clearSavedFields(this);

            // Clear the views of the measure tab
            for (int viewId : DetailMeasureFragment.FOCUSABLE_VIEW_IDS) {
                // The save button is left alone. Name, gender and birthday text views are emptied,
                // the user picture gets an empty tag and the default icon, and every other ID is
                // cleared as an AEditText.
                if (viewId == R.id.btn_save) {
                    continue;
                }
                if (viewId == R.id.tv_name || viewId == R.id.tv_gender || viewId == R.id.tv_birthday) {
                    ((TextView) findViewById(viewId)).setText("");
                } else if (viewId == R.id.iv_user) {
                    ImageView userImage = (ImageView) findViewById(viewId);
                    userImage.setTag("");
                    userImage.setImageResource(R.drawable.ic_user);
                } else {
                    ((AEditText) findViewById(viewId)).getText().clear();
                }
            }
        }

        // The countdown is stopped; then the login dialog appears if the screen is active.
        if (logoutTimer != null) {
            logoutTimer.cancel();
        }
        showLoginIfNeeded();
    }

    @Override
    public void onStart() {

        super.onStart();

        Intent serviceIntent = new Intent(this, MonitorMeterConnectionService.class);
        // Bound without waiting: the flag is set at once, while meterService arrives later through
        // meterConnection. Flag 1 is BIND_AUTO_CREATE.
        bindService(serviceIntent, meterConnection, 1);
        meterServiceBound = true;
        // Bluetooth request state restarts on each start, so an earlier refusal no longer blocks
        // automatic enable requests.
        autoEnableBluetooth = true;
        sListenRequested = false;
        enableBtRequested = false;
        btWasDisabled = false;
        btEnableDenied = false;

        boolean isBackFromImport = getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
        boolean isBackFromUpload = getIntent().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
        boolean startByListenMode = getIntent().hasExtra("START_IMPORT_BY_LISTEN_MODE") ? getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false) : false;
        boolean use_BLE_Mode = getIntent().hasExtra("BLE_MODE") ? getIntent().getBooleanExtra("BLE_MODE", false) : false;
        // After an import the user lands on the measure tab. With the upload-button flag set, the
        // upload screen opens and the import flag is left as is; otherwise the import and
        // listen-mode extras are cleared.
        if (isBackFromImport) {
            boolean isUploadBtnClicked = getIntent().hasExtra("UPLOAD_BTN_CLICKED") ? getIntent().getBooleanExtra("UPLOAD_BTN_CLICKED", false) : false;
            if (isUploadBtnClicked) {
                getIntent().putExtra("UPLOAD_BTN_CLICKED", false);
                startUploadActivity();
            } else {
                getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
                // if import by listen mode
                if (startByListenMode) {
                    getIntent().putExtra("START_IMPORT_BY_LISTEN_MODE", false);
                    getIntent().putExtra("BLE_MODE", false);
                }
            }
            // currentTab -1 keeps onTabSelected from treating tab 0 as a repeat. It rebuilds the
            // measure fragment if backFromImport was set by the last onResume.
            ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            listFragment.selectTab(0);
            currentTab = -1;
            this.onTabSelected(0);

            // The MAC extra is emptied once read, so a later start doesn't repeat the
            // reconciliation below.
            if (getIntent().hasExtra("METER_MAC_ADDRESS")) {
                String set_mac_address = getIntent().getStringExtra("METER_MAC_ADDRESS");
                getIntent().putExtra("METER_MAC_ADDRESS", "");

                int connected_idx = -1;
                int disconnected_idx = -1;
                boolean onBoard = false;

                // meters, connectingFlags and readyFlags are parallel lists indexed alike, so every
                // removal below is made on all three at the same index. The walk runs from the
                // end, so index 0 is checked last.
                for (int j = MonitorMeterConnectionService.meters.size() - 1; j >= 0; j--) {

                    // connected_idx is the first entry, counting from the end, whose address
                    // matches the imported meter and whose ready flag is set.
                    if (!TextUtils.isEmpty(set_mac_address) && connected_idx == -1) {
                        // 找出已连线的装置mac Address,以及在连线列表中的位置;
                        if (!TextUtils.isEmpty(MonitorMeterConnectionService.meters.get(j).deviceAddress)) {
                            if (MonitorMeterConnectionService.meters.get(j).deviceAddress.equals(set_mac_address) && MonitorMeterConnectionService.readyFlags.get(j)) {
                                connected_idx = j;
                            }
                        }
                    }


                    // disconnected_idx is the first entry, counting from the end, that is in state
                    // 4 and not ready, or else entry 0 in state 3 and not ready, which also sets
                    // onBoard.
                    if (disconnected_idx == -1) {
                        // 找出未连线的装置在连线列表中的位置
                        if (MonitorMeterConnectionService.meters.get(j).getState() == 4) {
                            if (!MonitorMeterConnectionService.readyFlags.get(j)) {
                                disconnected_idx = j;
                            }
                        } else if (j == 0) {
                            if (MonitorMeterConnectionService.meters.get(j).getState() == 3) {
                                if (!MonitorMeterConnectionService.readyFlags.get(j)) {
                                    disconnected_idx = j;
                                    onBoard = true;
                                }
                            }
                        }
                    }

                    // Once both are found the walk stops. If they share an address, the idle
                    // duplicate is dropped (or, for entry 0, reset and put back to listen2), and
                    // no reconnect is scheduled.
                    if (connected_idx != -1 && disconnected_idx != -1) {
                        if (MonitorMeterConnectionService.meters.get(disconnected_idx).deviceAddress
                                .equals(MonitorMeterConnectionService.meters.get(connected_idx).deviceAddress)) {
                            if (disconnected_idx > 0) {
                                MonitorMeterConnectionService.meters.remove(disconnected_idx);
                                MonitorMeterConnectionService.connectingFlags.remove(disconnected_idx);
                                MonitorMeterConnectionService.readyFlags.remove(disconnected_idx);
                            } else if (disconnected_idx == 0) {
                                MonitorMeterConnectionService.connectingFlags.set(disconnected_idx, false);
                                MonitorMeterConnectionService.readyFlags.set(disconnected_idx, false);
                                MonitorMeterConnectionService.meters.get(disconnected_idx).listen2();
                            }
                            disconnected_idx = -1;
                        }
                        break;
                    }

                }
                // The chosen entry is marked ready and reconnected 1,000 ms later through a
                // Handler on the calling thread's looper. Its connecting flag is passed as the
                // scan-only choice.
                if (disconnected_idx != -1) {
                    BluetoothConnection bluetoothPeripheral = MonitorMeterConnectionService.meters.get(disconnected_idx);
                    MonitorMeterConnectionService.readyFlags.set(disconnected_idx, true);
                    boolean isScanOnly = MonitorMeterConnectionService.connectingFlags.get(disconnected_idx);

                    new Handler().postDelayed(new MeterReconnectTask(this, onBoard, bluetoothPeripheral, isScanOnly), 1000L);
                }

                // The entry for the imported meter is removed unless it is entry 0, which stays in
                // place.
                if (connected_idx > 0) {
                    MonitorMeterConnectionService.meters.remove(connected_idx);
                    MonitorMeterConnectionService.connectingFlags.remove(connected_idx);
                    MonitorMeterConnectionService.readyFlags.remove(connected_idx);
                }

                // With nothing to reconnect, the first entry in state 0, or entry 0 in state 3,
                // triggers a reset. Entries are disconnected in order; entry 0 restarts listen2
                // when the device has Bluetooth LE and no import is running; the pass stops at the
                // first entry that reads state 0.
                if (disconnected_idx == -1) {
                    // 未连线装置位置为-1,就建立一个未连线的搜寻装置
                    for (int k = 0; k < MonitorMeterConnectionService.meters.size(); k++) {
                        if (MonitorMeterConnectionService.meters.get(k).getState() == 0 ||
                                (k == 0 && MonitorMeterConnectionService.meters.get(k).getState() == 3)) {

                            for (int l = 0; l < MonitorMeterConnectionService.meters.size(); l++) {
                                MonitorMeterConnectionService.meters.get(l).disconnectAll();
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    if (l == 0 && !ImportMeterRecordService.running && !ImportMeterRecordService.running) {
                                        MonitorMeterConnectionService.meters.get(l).listen2();
                                    }
                                }
                                if (MonitorMeterConnectionService.meters.get(l).getState() == 0) {
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

                // Called after the lists are adjusted. It is reached whenever the MAC extra
                // exists, and an empty MAC still runs the search for a disconnected entry above.
                meterService.fillMeterList(this);
            }

        } else if (ImportActivity.importing) {
            startImportActivity(null, false);
        } else if (isBackFromUpload) {

            // After an upload the four tab buttons are enabled again, the flag is cleared, and the
            // records tab (1) is shown, with currentTab reset so it redraws.
            ItemListFragment2 buttonsFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            buttonsFragment.logoButton.setEnabled(true);
            buttonsFragment.measureButton.setEnabled(true);
            buttonsFragment.recordButton.setEnabled(true);
            buttonsFragment.settingButton.setEnabled(true);

            getIntent().putExtra("BACK_FROM_UPLOAD_ACTIVITY", false);

            ItemListFragment2 listFragment = (ItemListFragment2) getSupportFragmentManager().findFragmentById(R.id.item_list);
            listFragment.selectTab(1);
            currentTab = -1;
            this.onTabSelected(1);
        } else if (UploadActivity.uploading) {
            startUploadActivity();
        }

        // Checked once per instance, from API 23. hasRequiredPermissions is tested first and
        // short-circuits, so when it fails sBtPermissionDenied is not refreshed.
        if (Build.VERSION.SDK_INT >= 23 && permissionState == 0) {
            int state;
            // hasBluetoothPermissions also clears sBtPermissionDenied, which blocks listening
            if (!hasRequiredPermissions() || !hasBluetoothPermissions()) {
                state = 1;
            } else {
                state = 2;
            }

            permissionState = state;
            if (state == 1) {
                requestRequiredPermissions();
            }
        }
        // A shutdown receiver is registered on onStart unless one is already registered.
        if (this.shutdownReceiver == null) {
            this.shutdownReceiver = new ShutdownReceiver();
            IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            this.registerReceiver(this.shutdownReceiver, shutdownFilter);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (ImportActivity.importing) {
            Log.e("MainActivity", "+++ onStop sStartImport 374");
        }
        // Unregisters the receiver registered in onStart and clears the field, so the next onStart
        // registers a new one.
        if (this.shutdownReceiver != null) {
            this.unregisterReceiver(this.shutdownReceiver);
            this.shutdownReceiver = null;
        }
        // Stops the polling thread at its next pass and blocks login dialogs and listen restarts
        // while the screen is hidden.
        sIsActive = false;
        GuiUtils.dismissDialogFragment(this.getSupportFragmentManager(), "FRAGMENT_MANUAL_IMPORT_DIALOG");
        GuiUtils.dismissDialogFragment(this.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        // Unbinds only once the service has been delivered. The flag is cleared so startListening
        // and onText stop using the service.
        if (meterServiceBound && meterService != null) {
            unbindService(meterConnection);
            meterServiceBound = false;
        }
        // Resets the same Bluetooth flags as onStart.
        autoEnableBluetooth = true;
        sListenRequested = false;
        enableBtRequested = false;
        btWasDisabled = false;
        btEnableDenied = false;
        if (bluetoothMonitorThread != null) {
            bluetoothMonitorThread = null;
        }

        // Uses the last delivered service reference, which unbinding doesn't clear because
        // onServiceDisconnected isn't called for a normal unbind.
        if (meterService != null) {
            meterService.disconnectMeters();
        }
    }

    @TargetApi(31)
    public boolean hasBluetoothPermissions() {
        // Below API 31 the runtime Bluetooth permissions don't exist and this returns true. In
        // either case it rewrites sBtPermissionDenied to match the answer.
        if (Build.VERSION.SDK_INT >= 31) {

            // 0 is PERMISSION_GRANTED, so a missing scan or connect grant fails.
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != 0 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != 0) {
                sBtPermissionDenied = true;
                return false;
            }

        }

        sBtPermissionDenied = false;
        return true;

    }

    @TargetApi(23)
    public boolean hasRequiredPermissions() {
        // All four must be granted, write storage included, at every API level.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void startUploadActivity() {

        // Resets the import service's last state to 0 before leaving. The listen-mode extra is
        // forwarded only if this activity's intent has one.
        ImportMeterRecordService.lastState = 0;

        Intent intent = new Intent(this, UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        if (this.getIntent().hasExtra("START_IMPORT_BY_LISTEN_MODE")) {
            intent.putExtra("START_IMPORT_BY_LISTEN_MODE", this.getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        }

        this.startActivity(intent);
    }

    @Override
    public void onTabSelected(int ResId) {
        // Two-pane mode swaps the detail fragment; single-pane mode starts ItemDetailActivity with
        // the tab as item_id.
        if (twoPane) {

            // -1 means no tab
            if (ResId == -1) {
                return;
            }

            // A repeat of the current tab does nothing here.
            if (currentTab == ResId) {
                return;
            }

            // Ask before leaving a tab with unsaved changes
            if (currentTab == 0) {
                DetailMeasureFragment measureFragment = (DetailMeasureFragment) this.getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
                if (measureFragment != null && measureFragment.hasUnsavedData()) {
                    String message;
                    // A validation message picks the first not-finished text, an unfinished
                    // measurement the second not-finished text, and a finished one the first text
                    // again.
                    if (!TextUtils.isEmpty(measureFragment.buildValidationMessage())) {
                        Log.e("MainActivity", "+++ ItemDetailMeasureFragment ERROR 518");
                        message = this.getString(R.string.not_finish_leave_without_saving);
                    } else if (!measureFragment.isFinished()) {
                        Log.e("MainActivity", "+++ isNotFinished ERROR 529");
                        message = this.getString(R.string.not_finish_leave_without_saving2);
                    } else {
                        Log.e("MainActivity", "+++ isNotFinished ERROR 525");
                        message = this.getString(R.string.not_finish_leave_without_saving);
                    }
                    measureFragment.showLeaveDialog(TDLinkEnum.LeavePageState.Tab, message, currentTab);
                    // The switch is abandoned while the data is still unsaved after the dialog
                    // call, and currentTab keeps the old tab.
                    if (measureFragment.hasUnsavedData()) {
                        return;
                    }
                }
            } else if (currentTab == 2) {
                SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
                settingsFragment.isModified();
                // Settings with changes show the confirm dialog and block the switch while they
                // are still modified.
                if (settingsFragment.isModified()) {
                    Log.e("MainActivity", "+++ isModify ERROR 547");
                    settingsFragment.showConfirmDialog(TDLinkEnum.LeavePageState.Tab, this.getString(R.string.leave_without_saving), currentTab);
                    if (settingsFragment.isModified()) {
                        return;
                    }
                }
            }

            // Record the current tab position
            currentTab = ResId;

            Fragment fragment = null;
            String fragmentTag = null;

            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            switch (ResId) {
                case 0:
                    // An existing measure fragment is kept unless returning from import. That
                    // early return happens after currentTab has already become 0.
                    DetailMeasureFragment existing = (DetailMeasureFragment) this.getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
                    if (existing != null && !backFromImport) {
                        return;
                    }
                    fragment = new DetailMeasureFragment();
                    // A new measure fragment starts from cleared saved fields.
                    DetailMeasureFragment.clearSavedFields(this);
                    fragmentTag = "ItemDetailMeasureFragment";
                    break;
                case 1:
                    fragment = new RecordFragment();
                    fragmentTag = "ItemDetailRecordFragment";
                    break;
                case 2:
                    fragment = new SettingsFragment();
                    fragmentTag = "ItemDetailSettingFragment";
                    break;
                case 3:
                    // The exit tab leaves the app.
                    finish();
                    return;
            }

            // A value outside 0 to 3 leaves fragment null, so only currentTab changes and the
            // detail pane stays as it was.
            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // onKeyDown, onBackPressed, onActivityResult and UploadReceiver find the fragment
                // later by this tag.
                transaction.replace(R.id.item_detail_container, fragment, fragmentTag);
                transaction.commit();
            }

        } else {

            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, ItemDetailActivity.class);
            detailIntent.putExtra("item_id", ResId);
            startActivity(detailIntent);
        }

    }

    /**
     * Shown when the Bluetooth lookup fails in onCreate. The OK button adds no action to the
     * dismissal.
     */
    public static class BluetoothUnsupportedDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.android_device_not_support_bluetooth)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return builder.create();
        }
    }

    /**
     * Holds the activity weakly, so queued messages don't keep a destroyed activity alive; they
     * are dropped once it is collected.
     */
    public static class BluetoothHandler extends Handler {

        public final WeakReference<ItemListActivity> activityRef;

        @Override
        public void handleMessage(Message message) {
            ItemListActivity activity = this.activityRef.get();
            if (activity != null) {
                int what = message.what;
                // 1 asks to turn Bluetooth on, 2 restarts listening after it was turned on.

                switch (what) {
                    case 1:
                        // Message 1 opens the system enable prompt under request code 1, only if
                        // no prompt is pending and the Bluetooth permissions are held. The check
                        // of enableBtRequested here drops any repeat that arrives after a prompt
                        // is open.
                        if (!activity.enableBtRequested && activity.hasBluetoothPermissions()) {
                            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                            activity.startActivityForResult(enableIntent, 1);
                            activity.enableBtRequested = true;
                        }
                        break;
                    case 2:
                        // Message 2 restarts listening only while the screen is active.
                        if (ItemListActivity.sIsActive) {
                            activity.startListening();
                        }
                        break;
                    default:
                        break;
                }

            }
        }

        public BluetoothHandler(ItemListActivity activity) {
            this.activityRef = new WeakReference<ItemListActivity>(activity);
        }
    }

    /**
     * Polls once a second, from onResume until the screen stops, Bluetooth is unsupported or the
     * sleep is interrupted.
     */
    public class BluetoothMonitorThread extends Thread {

        @Override
        public void run() {
            while (true) {

                try {
                    if (!sIsActive || !bluetoothSupported) {
                        return;
                    }

                    // Bluetooth is turned off.
                    if (!bluetoothAdapter.isEnabled()) {
                        // With the adapter off, message 1 is sent when automatic or requested
                        // enabling is on and no prompt is pending. The off state is remembered in
                        // btWasDisabled.
                        if ((autoEnableBluetooth || sListenRequested) && !enableBtRequested) {
                            bluetoothHandler.sendEmptyMessage(1);
                        }

                        btWasDisabled = true;
                    } else if (btWasDisabled) {
                        // Once the adapter is back on, message 2 restarts listening.
                        bluetoothHandler.sendEmptyMessage(2);
                    }

                    sleep(1000L);
                } catch (InterruptedException e) {
                    Log.d("MainActivity", "EnabledBluetoothThread sleep fail");
                    return;
                }

            }
        }
    }

    /**
     * Registered while the upload service is connected. It decides per action whether the
     * UPLOAD_MESSAGE text is shown, then routes it by curaSoftApiName.
     */
    public class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String msg = intent.getExtras().getString("UPLOAD_MESSAGE");
            boolean needToShowMsg;

            if (action.equals("com.cyrobex.tdlink.cs.UPLOADING") ||
                    action.equals("com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE") ||
                    action.equals("com.cyrobex.tdlink.cs.INTENT_CURASOFT_RESPONSE")) {
                needToShowMsg = false;
            } else if (action.equals("com.cyrobex.tdlink.cs.UPLOAD_DONE") ||
                    action.equals("com.cyrobex.tdlink.cs.UPLOAD_FAIL") ||
                    action.equals("com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD") ||
                    action.equals("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR")) {
                needToShowMsg = true;
            } else if (action.equals("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION")) {
                // When the device has no network, the exception's message is replaced by the
                // connect-to-internet text.
                if (!BluetoothHelper.isNetworkConnected(getApplicationContext())) {
                    msg = getString(R.string.connet_to_internet);
                }
                needToShowMsg = true;
            } else if (action.equals("com.cyrobex.tdlink.cs.NO_INTERNET")) {
                needToShowMsg = true;
            } else if (action.equals("com.cyrobex.tdlink.cs.KEEP_SCREEN_ON")) {
                needToShowMsg = false;
            } else if (action.equals("com.cyrobex.tdlink.cs.FINISH_UPLOAD")) {

                // Unbinding also unregisters this receiver, so no later broadcast reaches it.
                unbindUploadService(ItemListActivity.this);

                needToShowMsg = false;
            } else if (action.equals("com.cyrobex.tdlink.cs.CONNECT_FAIL")) {
                needToShowMsg = true;
            } else {
                needToShowMsg = false;
            }

            if (needToShowMsg) {

                // For the login API the reply belongs to the open login dialog; with no dialog the
                // reply is dropped.
                if (curaSoftApiName.equals("/auth/v3/app")) {
                    LoginDialogFragment dialog = loginDialog;
                    if (dialog == null) {
                        return;
                    }

                    // Success is recognised only by the message equalling the upload-successful
                    // text. Otherwise the stored account and password are cleared and an alert is
                    // shown with a ResetClickListener on the dialog. On success the typed account
                    // becomes NURSE_ID, the credentials are saved and the login callback runs.
                    if (!msg.equals(dialog.getString(R.string.upload_message_upload_successful))) {
                        BluetoothHelper.putPreference(dialog.getActivity(), "USER_ACCOUNT", "");
                        BluetoothHelper.putPreference(dialog.getActivity(), "USER_PASSWORD", "");
                        BluetoothHelper.showAlertDialog(dialog.getActivity(), R.string.login, msg, false, new ResetClickListener(dialog));
                    } else {
                        String nurseId = dialog.accountInput.getText().toString();
                        BluetoothHelper.putPreference(dialog.getActivity(), "NURSE_ID", nurseId);
                        dialog.saveCredentials();
                        dialog.loginCallback.onLoginFinished(dialog, true);
                    }

                    // Loading state 4 is set after both outcomes.
                    dialog.setLoadingState(4);
                } else {
                    // Replies for any API other than the two handled paths are ignored, and these
                    // early returns skip the state reset at the end.
                    if (!curaSoftApiName.equals("/web/v3/rest/Patient")) {
                        return;
                    }

                    DetailMeasureFragment measureFragment = (DetailMeasureFragment) getSupportFragmentManager()
                            .findFragmentByTag("ItemDetailMeasureFragment");
                    if (measureFragment == null) {
                        return;
                    }

                    // A failure is shown on the measure fragment and its progress is set to 4.
                    if (!msg.equals(measureFragment.getString(R.string.upload_message_upload_successful))) {

                        measureFragment.showMessage(msg);

                        measureFragment.showProgress(4);

                    } else {
                        if (measureFragment.getActivity() != null && ((ItemListActivity) measureFragment.getActivity()).isLoggedIn()) {
                            // get patient list
                            if (measureFragment.isManualLookup) {
                                if (BluetoothHelper.hasPreference(measureFragment.getActivity(), "CURASOFT_PATIENTS")) {
                                    String patients = BluetoothHelper.getPreference(measureFragment.getActivity(), "CURASOFT_PATIENTS", "").toString();
                                    try {
                                        JSONObject casesIn = new JSONObject(String.format("{\"CaseData\": %s}", patients));

                                        measureFragment.showPatientList(casesIn);

                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }


                                }
                            } else {
                                // get full details of this patient id
                                measureFragment.loadCuraSoftPatient(measureFragment.patientIdField.getText().toString());
                            }
                        }

                        measureFragment.showProgress(4);

                    }

                }

                // Clears the upload service's last state and message once a shown message has been
                // handled.
                UploadRecordService.lastState = 0;
                UploadRecordService.lastMessage = "";

            }

        }
    }

}
