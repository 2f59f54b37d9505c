/*
 * Runs meter imports end to end under Robolectric against SimulatedMeter: the monitor service's
 * listening slots, a manual import from the settings tab, a BLE advertisement, a corrupted reply
 * and Bluetooth being switched on. startTheApp builds ItemListActivity and drives its monitor
 * service until MonitorMeterConnectionService.meters holds its slots. Each import is then caught
 * as an ImportActivity intent by polling started activities, and showImportScreen builds that
 * activity from the intent. importFinished and comeBack return to the item list so the test can
 * read the medical_record table and the measure fields. Each step polls with short sleeps, because
 * the meter links run on their own threads while the main looper is only advanced by hand.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import app.bluetooth.connection.BluetoothConnection;
import app.dialogs.patient.ImportProgressFragment;
import app.dialogs.patient.SaveAndExitDialogFragment;
import app.net.tls.TeleHealthDbHelper;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.fragment.ItemListFragment2;
import meter.SimulatedMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Meter import as the user meets it: a paired meter connects to the listening item list, a paired BLE meter
 * advertises to it (or a meter is picked from the settings tab), ImportActivity runs the import service over the simulated meter and shows its
 * progress, and the item list comes back with the readings on the measure tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MeterImportTest {

    /**
     * The Robolectric application is shared by the preferences, the shadows and the database
     * helper used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so the tests can move the item list through pause, stop, restart and
     * new intents as ImportActivity covers and uncovers it.
     */
    private ActivityController<ItemListActivity> itemList;

    /** Starts the app as a user who accepted the EULA and logged in, with Bluetooth on or off. */
    private void startTheApp(boolean bluetoothOn) throws Exception {
        // Every permission the app asks for is granted up front, so no permission dialog
        // interrupts the import flow.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // what the EULA and login dialogs store on success
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", true);
        // Clearing meters lets the wait below tell a slot list the service has just built from a
        // list left over from an earlier test.
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", true);
        MonitorMeterConnectionService.meters = null;
        // as on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binds the app's services for real before the activity is built, as the other test
        // classes do.
        AppHost.bindRealServices();
        itemList = Robolectric.buildActivity(ItemListActivity.class).setup();
        // Android runs the monitor service that ItemListActivity.onCreate started
        itemList.get().meterService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The loop waits until at least five slots exist and, with Bluetooth on, until slot 4 has
        // a server socket; && binds tighter than ||, so that last condition applies only when
        // bluetoothOn is true. After 500 rounds the loop gives up silently and the later steps
        // fail instead.
        for (int i = 0; i < 500 && (MonitorMeterConnectionService.meters == null || MonitorMeterConnectionService.meters.size() < 5
                || bluetoothOn && slot(4).serverSocket == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @After
    public void endMonitorThreads() throws InterruptedException {
        AppHost.endMonitorThreads();
    }

    /**
     * Reads the service's static slot list; slot 4 is the fifth slot, and it is the one that
     * listens for a connecting glucose meter in these tests.
     */
    private static BluetoothConnection slot(int index) {
        return MonitorMeterConnectionService.meters.get(index);
    }

    private Intent started(Class<?> activity) throws Exception {
        return started(activity.getName());
    }

    /** Runs the main looper until the app starts an activity of this class, or for this action. */
    private Intent started(String name) throws Exception {
        // Each round pops the next started activity, so intents that do not match are dropped.
        // This gives about 30 seconds of sleeps before the AssertionError.
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // A name is matched either as an intent action, such as ACTION_REQUEST_ENABLE, or as a
            // component class name.
            if (intent != null && (name.equals(intent.getAction())
                    || intent.getComponent() != null && intent.getComponent().getClassName().equals(name))) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " not started");
    }

    /** Brings up the import screen over the item list; a meter the app dials answers on the link it opens. */
    private ImportProgressFragment showImportScreen(Intent intent, SimulatedMeter dialled) throws Exception {
        // The item list is paused and stopped first, as it would be when ImportActivity covers it.
        itemList.pause().stop();
        ImportActivity importScreen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        ImportProgressFragment progress = (ImportProgressFragment) importScreen.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_IMPORT_DIALOG");
        // Only a dialled meter needs to wait for the import's socket. Listen-mode and BLE meters
        // are already connected, so callers pass null and no answer is given.
        for (int i = 0; dialled != null && i < 500 && progress.meterRecords.socket == null; i++) {
            Thread.sleep(10);
        }
        if (dialled != null) {
            dialled.answerOn(progress.meterRecords.socket);
        }
        return progress;
    }

    /** Waits for ImportActivity to hand back to the item list. */
    private Intent importFinished() throws Exception {
        Intent back = started(ItemListActivity.class);
        // The default of false makes the assertion fail when the item list is started without the
        // back-from-import marker.
        assertTrue(back.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
        return back;
    }

    /** The item list comes back to the front with that intent (singleTask). */
    private void comeBack(Intent back) {
        // The new intent is delivered between restart and resume, which is the order in which a
        // singleTask activity gets it when brought forward.
        itemList.restart().newIntent(back).resume();
        ShadowLooper.idleMainLooper();
    }

    /** medical_record rows, newest first: m_type, m_datetime, value_1, value_2, value_3. */
    private List<double[]> records() {
        // Every column is widened to double. A millisecond time such as 1.7e12 is still exact,
        // since it is far below 2^53.
        List<double[]> rows = new ArrayList<>();
        // The cursor is closed by try-with-resources even when a read throws.
        try (Cursor cursor = TeleHealthDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT m_type, m_datetime, value_1, value_2, value_3 FROM medical_record ORDER BY m_datetime DESC", null)) {
            while (cursor.moveToNext()) {
                rows.add(new double[] { cursor.getInt(0), cursor.getLong(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4) });
            }
        }
        return rows;
    }

    /**
     * The id is expected to point at a TextView on the item list's layout.
     */
    private String field(int id) {
        return ((TextView) itemList.get().findViewById(id)).getText().toString();
    }

    @Test
    public void meterConnectingInListenModeIsImportedShownAndAParkedMeterReconnected() throws Exception {
        startTheApp(true);
        SimulatedMeter glucose = SimulatedMeter.load("FORA GD40");
        // The glucose meter connects to slot 4's listening socket, so the import starts in listen
        // mode and not through a dial-out.
        glucose.connectTo(slot(4).serverSocket);
        Intent importIntent = started(ImportActivity.class);
        assertEquals(glucose.address, importIntent.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(importIntent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        // a meter connecting while the first one is taken is parked
        SimulatedMeter pressure = SimulatedMeter.load("FORA P30");
        pressure.connectTo(slot(3).serverSocket);
        // The pressure meter connects to slot 3 while the first import is running; the loop waits
        // up to 500 × 10 ms for that slot to report a listen-mode connection.
        for (int i = 0; i < 500 && slot(3).getState() != BluetoothConnection.STATE_CONNECTED_BY_LISTEN_MODE; i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();

        // null is passed because the glucose meter already holds its link.
        ImportProgressFragment progress = showImportScreen(importIntent, null);
        Intent back = importFinished();
        assertEquals(app.getString(R.string.import_successful), progress.descriptionView.getText().toString());
        List<double[]> rows = records();
        assertEquals(2, rows.size());
        // Row i is paired with glucose.records.get(i), and rows come newest first, so the test
        // expects the simulated records in the same order; m_type 0x01 rows keep value(1) in
        // value_1.
        for (int i = 0; i < 2; i++) {
            SimulatedMeter.Record record = glucose.records.get(i);
            assertEquals(0x01, rows.get(i)[0], 0);
            assertEquals(record.time.getTimeInMillis(), rows.get(i)[1], 0);
            assertEquals(record.value(1), rows.get(i)[2], 0);
        }
        // The import also writes a meter_profile row, keyed by the meter's MAC address, that holds
        // its serial and project code.
        try (Cursor profile = TeleHealthDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT device_id, device_type FROM meter_profile WHERE device_mac = ?", new String[] { glucose.address })) {
            assertTrue(profile.moveToFirst());
            assertEquals(glucose.serial, profile.getString(0));
            assertEquals(glucose.projectCode, profile.getString(1));
        }

        // back on the item list, the parked meter's import follows a second later (MeterReconnectTask)
        comeBack(back);
        // Advancing the main looper's clock by one second runs the delayed reconnect of the parked
        // pressure meter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent reconnect = started(ImportActivity.class);
        assertEquals(pressure.address, reconnect.getStringExtra("METER_MAC_ADDRESS"));
    }

    @Test
    public void manualImportFromTheSettingsTabKeepsSystolicDiastolicAndPulse() throws Exception {
        startTheApp(true);
        SimulatedMeter pressure = SimulatedMeter.load("FORA P30");
        // Exactly one device is bonded, so the import button needs no meter picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pressure.device()));
        ItemListFragment2 tabs = (ItemListFragment2) itemList.get().getSupportFragmentManager().findFragmentById(R.id.item_list);
        tabs.settingButton.performClick();
        ShadowLooper.idleMainLooper();
        itemList.get().findViewById(R.id.btn_import).performClick();
        // the only paired meter is picked at once
        Intent importIntent = started(ImportActivity.class);
        // A manual pick must not carry the listen-mode flag; the default of true makes that check
        // fail when the extra is missing.
        assertEquals(pressure.address, importIntent.getStringExtra("METER_MAC_ADDRESS"));
        assertFalse(importIntent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));

        // The pressure meter is passed so that it answers on the socket the import dials.
        showImportScreen(importIntent, pressure);
        Intent back = importFinished();
        List<double[]> rows = records();
        assertEquals(1, rows.size());
        SimulatedMeter.Record record = pressure.records.get(0);
        // One m_type 0x02 row is stored: value(0), value(1) and value(3) land in value_1 to
        // value_3, and value(2) is not stored.
        assertEquals(0x02, rows.get(0)[0], 0);
        assertEquals(record.time.getTimeInMillis(), rows.get(0)[1], 0);
        assertEquals(record.value(0), rows.get(0)[2], 0);
        assertEquals(record.value(1), rows.get(0)[3], 0);
        assertEquals(record.value(3), rows.get(0)[4], 0);

        comeBack(back);
        // Back on the item list, the measure tab shows the same three numbers as text produced by
        // String.valueOf.
        assertEquals(String.valueOf(record.value(0)), field(R.id.et_sys));
        assertEquals(String.valueOf(record.value(1)), field(R.id.et_dia));
        assertEquals(String.valueOf(record.value(3)), field(R.id.et_heart_beat));
    }

    @Test
    public void pairedBleMeterAdvertisingIsImportedOverGattAndShown() throws Exception {
        SimulatedMeter pressure = SimulatedMeter.load("FORA P30");
        // as the pairing dialog stores a paired BLE meter
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_NAME_0", pressure.name);
        // The FEATURE_BLUETOOTH_LE flag is set before startTheApp so the app sees BLE support from
        // its first check.
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_ADDR_0", pressure.address);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        startTheApp(true);
        pressure.advertise();
        Intent importIntent = started(ImportActivity.class);
        // The advertisement leads to a BLE-mode import that is not flagged as listen mode.
        assertTrue(importIntent.getBooleanExtra("BLE_MODE", false));
        assertFalse(importIntent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", true));
        // Right after the matching intent, no further activity start is pending.
        assertNull(shadowOf(app).getNextStartedActivity()); // the link opens no second import

        showImportScreen(importIntent, null);
        Intent back = importFinished();
        assertEquals(1, records().size());
        SimulatedMeter.Record record = pressure.records.get(0);
        // records() is called twice, so the first row read here is the same single row counted
        // just before.
        assertEquals(record.time.getTimeInMillis(), records().get(0)[1], 0);
        comeBack(back);
        assertEquals(String.valueOf(record.value(0)), field(R.id.et_sys));
        assertEquals(String.valueOf(record.value(3)), field(R.id.et_heart_beat));
    }

    @Test
    public void replyWithWrongChecksumEndsInTheErrorPrompt() throws Exception {
        startTheApp(true);
        SimulatedMeter glucose = SimulatedMeter.load("FORA GD40");
        // The simulated meter corrupts its reply to this command; the import must then fail
        // without saving any rows.
        glucose.corruptCommand = 0x26;
        glucose.connectTo(slot(4).serverSocket);
        ImportProgressFragment progress = showImportScreen(started(ImportActivity.class), null);

        SaveAndExitDialogFragment prompt = null;
        // The error prompt appears asynchronously in the progress fragment's child fragment
        // manager, so the test polls for up to 3000 rounds.
        for (int i = 0; i < 3000 && prompt == null; i++) {
            ShadowLooper.idleMainLooper();
            prompt = (SaveAndExitDialogFragment) progress.getChildFragmentManager().findFragmentByTag("SavedAndExitFragment");
            Thread.sleep(10);
        }
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.import_failed_confirm_bluetooth_turned_on), progress.descriptionView.getText().toString());
        assertEquals(app.getString(R.string.confirm_bt_connect), prompt.descView.getText().toString());
        assertEquals(0, records().size());

        // Cancelling the prompt still hands control back to the item list with the
        // back-from-import marker.
        prompt.cancelButton.performClick();
        importFinished();
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOnAndThenListens() throws Exception {
        startTheApp(false);
        // With the adapter off, the app starts the system enable request, and startTheApp did not
        // wait for a server socket.
        Intent request = started(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before the OK result is delivered to the item list, as the
        // system would do.
        shadowOf(itemList.get()).receiveResult(request, Activity.RESULT_OK, null);
        // After the OK result, every slot the service created is listening.
        for (BluetoothConnection meter : MonitorMeterConnectionService.meters) {
            assertEquals(BluetoothConnection.STATE_LISTEN, meter.getState());
        }
    }
}
