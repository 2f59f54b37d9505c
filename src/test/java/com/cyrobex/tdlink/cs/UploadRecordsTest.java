/*
 * Seeds pending rows straight into the app's database, starts an upload from the records tab or
 * through a save, joins the upload thread and then checks four things: the records the gateway
 * received, each row's rec_status, the broadcast actions sent and the text of the last dialog.
 * setUp binds the services, writes the gateway URL and the login flags, grants permissions and
 * resets UploadRecordService's and UploadActivity's statics, so that each test begins as a new
 * process would. Settings go through the setting table and sites through the site table, as the
 * app itself stores them.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import app.db.dao.MedicalRecordDao;
import app.db.dao.SystemUrlDao;
import app.dialogs.patient.UploadFragment;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.util.BluetoothHelper;
import gateway.GatewayStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Records go from the records tab (or the measure tab's save) through UploadActivity, UploadFragment and
// UploadRecordService to the gateway stand-in, reached only through the TELEHEALTH_URL preference.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UploadRecordsTest {

    /**
     * Package prefix removed from broadcast actions, so that the expected lists use short names
     * such as UPLOADING.
     */
    private static final String P = "com.cyrobex.tdlink.cs.";
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private String url;
    /**
     * The same database as the app's own singleton helper. Rows the tests insert here are the rows
     * the upload reads.
     */
    private SQLiteDatabase db;
    private ItemListActivity main;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start();
        AppHost.bindRealServices();
        db = TeleHealthDbHelper.getInstance(app).getWritableDatabase();
        url = "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx";
        BluetoothHelper.putPreference(app, "TELEHEALTH_URL", url);
        // Past the EULA and login gates with the preferences the app writes on success, permissions granted
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", true);
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A fresh process: the upload statics start cleared
        UploadRecordService.lastState = 0;
        UploadRecordService.lastMessage = "";
        UploadRecordService.serviceBound = false;
        UploadActivity.visible = false;
        // Bluetooth is reported as on for every test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        gateway.stop();
        // Closes the helper's singleton database at the end of each test.
        TeleHealthDbHelper.instance.close();
        AppHost.endMonitorThreads();
    }

    // A row as the measure tab saves it, with these measurement kinds and values filled in
    private long saveRecord(String patientId, Object... kindsAndValues) {
        HashMap<String, Object> row = AppHost.manualRow("N1001", patientId, 1700000000000L);
        row.put("height", 0.0);
        row.put("resp_rate", 0);
        // Arguments come in pairs, a kind and then its value. For example, ("bp", 121) stores
        // bp_value_1 = 121.0; the value becomes a double, which is why the gateway later reports
        // "121.0". An odd number of arguments throws an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kindsAndValues.length; i += 2) {
            row.put(kindsAndValues[i] + "_value_1", ((Number) kindsAndValues[i + 1]).doubleValue());
        }
        // Returns the new row's _id, which status() takes.
        return new MedicalRecordDao(db).insert(row);
    }

    // As the settings tab saves it: the setting table, which the list screen copies into the preferences
    private void setting(String key, String value) {
        HashMap<String, String> config = new HashMap<>();
        config.put(key, value);
        ConfigStore.getInstance(db, false).saveConfig(config);
    }

    private int status(long id) {
        Cursor cursor = db.rawQuery("SELECT rec_status FROM all_medical_record WHERE _id = ?", new String[]{String.valueOf(id)});
        // Returns -1 when the row is gone, which is how the deletion test detects removed rows. In
        // these tests 0 means pending and 1 means uploaded.
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; idleFor also moves the clock
        // forward, which delayed steps such as the 2 s close need.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startMain() {
        main = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        idle();
    }

    // The records tab's upload button; returns the screen it opens (null when it opens none)
    private Intent uploadFromRecordsTab() {
        startMain();
        // Switches to the records tab first, because the upload button belongs to that tab.
        main.findViewById(R.id.ib_record).performClick();
        idle();
        main.findViewById(R.id.btn_upload).performClick();
        idle();
        return uploadScreen();
    }

    // The upload screen among the activities the list screen started (permission prompts aside)
    private Intent uploadScreen() {
        // Drains the started activities in order and skips any that are not UploadActivity, such
        // as permission prompts. The intents it reads are used up, so a later call sees only newer
        // starts, and it returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(UploadActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    // Android makes the service anew for a bind after the last unbind
    private void newUploadService() {
        // Creates a new service instance and registers its binder for this intent, so the next
        // bindService gets the new instance rather than the one the first run unbound.
        Intent intent = new Intent(app, UploadRecordService.class);
        UploadRecordService service = Robolectric.buildService(UploadRecordService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, UploadRecordService.class), service.onBind(intent));
    }

    // Opens UploadActivity from the intent and lets its upload run to the end
    private ActivityController<UploadActivity> upload(Intent intent) throws Exception {
        ActivityController<UploadActivity> screen;
        // Receivers registered without an export flag fail on API 34, as on a device
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            screen = Robolectric.buildActivity(UploadActivity.class, intent).setup();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        idle();
        UploadFragment fragment = (UploadFragment) screen.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        // Joins the service's upload thread so that all gateway requests are done; the idle
        // afterwards delivers what that thread posted to the main looper.
        fragment.uploadService.uploadThread.join();
        idle();
        return screen;
    }

    private static String shown() {
        // The message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc)).getText().toString();
    }

    private List<String> uploadBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Actions that contain ".intent." are left out, so only the app's own upload actions
            // are compared.
            if (!intent.getAction().contains(".intent.")) actions.add(intent.getAction().replace(P, ""));
        }
        return actions;
    }

    @Test
    public void recordsTabUploadsEveryPendingRecordAndMarksItUploaded() throws Exception {
        long bp = saveRecord("P1001", "bp", 121);
        long bg = saveRecord("P1002", "bg", 104);
        // ketone, HCT, HB, cholesterol and uric acid in one record: one request each, DataType its MeasureType code
        long others = saveRecord("P1001", "ketone", 1.3, "hct", 42, "hb", 14.2, "chol", 188, "ua", 6.1);

        UploadActivity screen = upload(uploadFromRecordsTab()).get();

        List<Map<String, String>> held = gateway.records();
        // Three rows give seven requests: one for bp, one for bg and five for the mixed row, sent
        // in the order the rows were saved.
        assertEquals(7, held.size());
        assertEquals("P1001", held.get(0).get("PatientID"));
        assertEquals("2", held.get(0).get("DataType"));
        assertEquals("121.0", held.get(0).get("Value1"));
        assertEquals("P1002", held.get(1).get("PatientID"));
        assertEquals("1", held.get(1).get("DataType"));
        // Each entry pairs the expected DataType code with Value1 for ketone, HCT, HB, cholesterol
        // and uric acid, in that order, at indexes 2 to 6.
        String[][] sent = {{"92", "1.3"}, {"90", "42.0"}, {"91", "14.2"}, {"95", "188.0"}, {"94", "6.1"}};
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i][0], held.get(2 + i).get("DataType"));
            assertEquals(sent[i][1], held.get(2 + i).get("Value1"));
            assertEquals("MANUAL", held.get(2 + i).get("DeviceType"));
        }
        assertEquals(1, status(bp));
        assertEquals(1, status(bg));
        assertEquals(1, status(others));
        List<String> expected = new ArrayList<>(Arrays.asList("KEEP_SCREEN_ON", "UPLOADING"));
        // ONE_RECORD_UPLOAD_DONE comes once per request (7), not once per row (3), between
        // UPLOADING and UPLOAD_DONE.
        expected.addAll(Collections.nCopies(7, "ONE_RECORD_UPLOAD_DONE"));
        expected.addAll(Arrays.asList("UPLOAD_DONE", "FINISH_UPLOAD"));
        assertEquals(expected, uploadBroadcasts());
        assertEquals(app.getString(R.string.upload_message_upload_successful), shown());

        // Success closes the screen after 2 s and returns to the records tab
        idleFor(2000);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
    }

    @Test
    public void deleteAfterUploadRemovesTheUploadedRows() throws Exception {
        // With this setting at "0", uploaded rows are deleted, as the -1 statuses below show.
        setting("DEL_AFTER_UPLOAD", "0");
        long bp = saveRecord("P1001", "bp", 130);
        long bg = saveRecord("P1002", "bg", 98);

        upload(uploadFromRecordsTab());

        assertEquals(2, gateway.records().size());
        assertEquals(-1, status(bp));
        assertEquals(-1, status(bg));
    }

    @Test
    public void patientOutsideTheGroupStaysPendingWithTheGroupMessage() throws Exception {
        // P2001 belongs to another group, so nothing reaches the gateway and the row stays pending
        // at 0.
        long id = saveRecord("P2001", "bp", 125);

        upload(uploadFromRecordsTab());

        assertEquals(0, gateway.records().size());
        assertEquals(0, status(id));
        assertTrue(uploadBroadcasts().contains("UPLOAD_EXCEPTION"));
        assertEquals(app.getString(R.string.group_id_error), shown());
    }

    @Test
    public void aRecordWhoseMeasurementsAreAllRefusedCountsAsOneFailedRecord() throws Exception {
        // Without a nurse ID the gateway refuses each of the record's two measurements (4006)
        HashMap<String, Object> row = AppHost.manualRow("", "P1001", 1700000000000L);
        row.put("height", 0.0);
        row.put("resp_rate", 0);
        row.put("bg_value_1", 120.0);
        row.put("bp_value_1", 125.0);
        long id = new MedicalRecordDao(db).insert(row);

        upload(uploadFromRecordsTab());

        assertEquals(0, gateway.records().size());
        assertEquals(0, status(id));
        assertEquals(app.getString(R.string.upload_message_upload_fail), shown());
    }

    @Test
    public void noGatewayUrlEndsInTheParameterError() throws Exception {
        // An empty URL is caught on the records tab before any upload screen starts.
        BluetoothHelper.putPreference(app, "TELEHEALTH_URL", "");
        long id = saveRecord("P1001", "bp", 121);

        // The records tab stops before the upload screen and marks the URL for the settings tab
        assertNull(uploadFromRecordsTab());
        assertEquals(app.getString(R.string.upload_message_url_is_empty), shown());
        assertEquals(true, BluetoothHelper.getPreference(app, "URL_FAILED", false));

        // The upload screen opened without that check (as after a save) ends in the service's parameter error
        main.startUploadActivity();
        upload(uploadScreen());
        assertTrue(uploadBroadcasts().contains("UPLOAD_PARAMS_ERROR"));
        // The service keeps its last message in a static, which setUp resets before each test.
        assertEquals(app.getString(R.string.upload_message_url_error), UploadRecordService.lastMessage);
        assertEquals(app.getString(R.string.upload_message_upload_fail), shown());
        assertEquals(0, status(id));
    }

    @Test
    public void withoutNetworkTheUploadScreenSaysSo() throws Exception {
        long id = saveRecord("P1001", "bp", 121);
        // With no active network the upload screen reports NO_INTERNET and sends nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        UploadActivity screen = upload(uploadFromRecordsTab()).get();

        assertTrue(uploadBroadcasts().contains("NO_INTERNET"));
        assertEquals(app.getString(R.string.connet_to_internet), shown());
        assertEquals(0, gateway.records().size());
        assertEquals(0, status(id));
        // OK leaves the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // The intent back to the list carries BACK_FROM_UPLOAD_ACTIVITY.
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
    }

    @Test
    public void nothingPendingIsToldOnTheRecordsTab() {
        assertNull(uploadFromRecordsTab());
        assertEquals(app.getString(R.string.upload_message_no_record_to_upload), shown());
    }

    @Test
    public void theNotificationPostedWhileAwayIsTheOneUploadActivityClears() throws Exception {
        saveRecord("P1001", "bp", 121);
        // The upload runs while its screen is not in front
        ActivityController<UploadActivity> screen = Robolectric.buildActivity(UploadActivity.class, uploadFromRecordsTab()).create().start();
        idle();
        UploadFragment fragment = (UploadFragment) screen.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPLOAD_DIALOG");
        fragment.uploadService.uploadThread.join();
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's channel must exist for it to be posted on API 26 and above.
        assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
        assertEquals(app.getString(R.string.upload_message_upload_successful),
                shadowOf(posted.get(0)).getContentText().toString());

        // Tapping it opens UploadActivity, which clears it and, the upload being over, returns to the list
        Intent[] tapped = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        // Only created: as the upload is already over, onCreate alone clears the notification and
        // starts the list screen.
        UploadActivity reopened = Robolectric.buildActivity(UploadActivity.class, tapped[tapped.length - 1]).create().get();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(reopened).getNextStartedActivity().getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
    }

    @Test
    public void savingWithAutoUploadOnUploadsTheSavedRecord() throws Exception {
        // With this setting at "0", a save starts an upload, as the test below shows.
        setting("AUTO_UPLOAD", "0");
        startMain();
        ((TextView) main.findViewById(R.id.et_nurse)).setText("N1001");
        ((TextView) main.findViewById(R.id.et_patient_id)).setText("P1001");
        ((TextView) main.findViewById(R.id.et_bg)).setText("104");
        main.findViewById(R.id.btn_save).performClick();
        // Moves the clock 3 s forward so that the save's later steps, including starting the
        // upload screen, have run before uploadScreen() looks.
        idleFor(3000);

        upload(uploadScreen());

        assertEquals(1, gateway.records().size());
        assertEquals("P1001", gateway.records().get(0).get("PatientID"));
        assertEquals("104.0", gateway.records().get(0).get("Value1"));
        // No _id filter is needed: the save is the only row in the table.
        Cursor cursor = db.rawQuery("SELECT rec_status FROM all_medical_record", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void siteWithEncryptionSendsItsRecordsUnderTheSiteKey() throws Exception {
        // A site row whose URL matches TELEHEALTH_URL, with encryption on and the gateway's own
        // AES key, so the first run's records can be read.
        HashMap<String, Object> site = new HashMap<>();
        site.put("site_name", "stand-in");
        site.put("url", url);
        site.put("encryption", 1);
        site.put("encryption_key", gateway.aesKey());
        SystemUrlDao sites = new SystemUrlDao(db);
        sites.insert(site);
        long id = saveRecord("P1001", "bg", 110);

        upload(uploadFromRecordsTab());

        assertEquals("110.0", gateway.records().get(0).get("Value1"));
        assertEquals(1, status(id));

        // Under another key the gateway can't read what is sent (a second run, once the first screen has closed)
        idleFor(2000);
        // Replaces the key with one that differs from the gateway's.
        site.put("encryption_key", new byte[16]);
        HashMap<String, String> where = new HashMap<>();
        where.put("site_name", "stand-in");
        sites.update(site, where);
        saveRecord("P1001", "bg", 120);
        // The first run unbound the service, so the second bind needs a new instance.
        newUploadService();
        upload(uploadFromRecordsTab());
        // Both runs reach FINISH_UPLOAD, yet the gateway still holds only the first record: it
        // could not read what was sent under the other key.
        assertEquals(2, Collections.frequency(uploadBroadcasts(), "FINISH_UPLOAD"));
        assertEquals(1, gateway.records().size());
    }
}
