package app.dialogs.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;

import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.AppHost;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.UploadActivity;
import com.cyrobex.tdlink.cs.fragment.ItemListFragment2;
import gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The measure tab: a logged-in nurse looks up a patient at the gateway stand-in, fills the form and
 * saves one all_medical_record row; checks refuse bad input; leaving with unsaved input asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTabTest {

    /**
     * The application of the running test; setUp writes its preferences and the helpers open its
     * database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private SQLiteDatabase db;
    private ActivityController<ItemListActivity> controller;
    private ItemListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started first so its port is known when TELEHEALTH_URL is built below; tearDown stops
        // it.
        gateway = GatewayStandIn.start();
        // The singletons are cleared before getInstance so that db is opened for this test's
        // application.
        TeleHealthDbHelper.instance = null;
        MedicalRecordStore.instance = null;
        ConfigStore.sInstance = null;
        db = TeleHealthDbHelper.getInstance(app).getWritableDatabase();
        // what EulaDialogFragment and a successful LoginDialogFragment store for nurse.ana (gateway-data.txt)
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", true);
        BluetoothHelper.putPreference(app, "TELEHEALTH_URL", "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx");
        BluetoothHelper.putPreference(app, "AP_ACCOUNT_REGISTERED", "example_account");
        BluetoothHelper.putPreference(app, "AP_PASSWORD_REGISTERED", "PLACEHOLDER_PASSWORD_DEFAULT");
        BluetoothHelper.putPreference(app, "USER_ACCOUNT", "nurse.ana");
        BluetoothHelper.putPreference(app, "USER_PASSWORD", "ana-pass-1");
        BluetoothHelper.putPreference(app, "GROUP_ID", "G100");
        BluetoothHelper.putPreference(app, "NURSE_ID", "N1001");
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        gateway.stop();
        AppHost.endMonitorThreads();
    }

    /** Stores the settings as SettingsFragment does, then opens the main screen on the measure tab. */
    private DetailMeasureFragment open(String... settings) {
        // Arguments come as name, value pairs: open("GLUCOSE_UNIT", "1") yields {GLUCOSE_UNIT=1};
        // an odd count throws ArrayIndexOutOfBoundsException on the missing value, and no
        // arguments save an empty map.
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            map.put(settings[i], settings[i + 1]);
        }
        // Written before the activity exists, so the screen built next starts from these values.
        ConfigStore.getInstance(db, false).saveConfig(map);
        AppHost.bindRealServices();
        controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        activity = controller.get();
        // Runs the work that setup posted to the main looper before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        return (DetailMeasureFragment) activity.getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
    }

    /** The nurse types P1001 (gateway-data.txt) and presses Done; the gateway's answer fills in the patient. */
    private void enterPatient(DetailMeasureFragment form) throws Exception {
        form.patientIdField.setText("P1001");
        // Sends the Done action a keyboard would, which starts the gateway lookup.
        form.patientIdField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Polls up to 500 times at 10 ms, about 5 s, and stops as soon as the name view has text;
        // each round idles the looper so the reply posted to the main thread is applied.
        for (int i = 0; i < 500 && form.nameView.getText().length() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Anna Berg", form.nameView.getText().toString());
    }

    private int rows() {
        // Counts every row, whatever its status; tests use it to show that a refused or discarded
        // entry stored nothing.
        Cursor c = db.rawQuery("SELECT _id FROM all_medical_record", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private String message(DetailMeasureFragment form, String tag) {
        // Reads the argument named after the tag plus Message, e.g. MeasureSavedFragmentMessage;
        // if no dialog with that tag was shown, findFragmentByTag returns null and this throws
        // NullPointerException.
        return form.getChildFragmentManager().findFragmentByTag(tag).getArguments().getString(tag + "Message");
    }

    @Test
    public void saveConvertsGlucoseInMmolAndPressureInKpaIntoOneRow() throws Exception {
        DetailMeasureFragment form = open("GLUCOSE_UNIT", "1", "PRESSURE_UNIT", "1", "AUTO_UPLOAD", "0");
        assertEquals("mmol/L", form.bgUnitView.getText().toString());
        enterPatient(form);
        form.bgField.setText("5.5");
        form.sysField.setText("16");
        form.diaField.setText("10");
        form.heartBeatField.setText("72");
        form.saveButton.performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = db.rawQuery("SELECT nurse_id, patient_id, bg_value_1, bp_value_1, bp_value_2, bp_value_3,"
                + " bg_device_id, rec_status FROM all_medical_record", null);
        // Exactly one row: glucose, pressure and heart rate all go into the same record.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("N1001", c.getString(0));
        assertEquals("P1001", c.getString(1));
        // 5.5 mmol/L * 18 = 99.0, and a one-decimal result gets +0.01; 16 and 10 kPa * 7.5 likewise
        assertEquals(99.01, c.getDouble(2), 1e-9);
        // 16 kPa * 7.5 = 120.0 and 10 kPa * 7.5 = 75.0; both are one-decimal results, so each
        // carries the +0.01.
        assertEquals(120.01, c.getDouble(3), 1e-9);
        assertEquals(75.01, c.getDouble(4), 1e-9);
        // The heart rate lands in bp_value_3 exactly as typed, 72, with no conversion or offset.
        assertEquals(72.0, c.getDouble(5), 1e-9);
        assertEquals("MANUAL", c.getString(6));
        assertEquals(0, c.getInt(7));
        c.close();
        // an empty message: the notice shows the layout's own text
        assertEquals(activity.getString(R.string.saved), ((MeasureSavedFragment) form.getChildFragmentManager()
                .findFragmentByTag("MeasureSavedFragment")).descText.getText().toString());
        // After a successful save the glucose field is emptied, ready for the next entry.
        assertEquals("", form.bgField.getText().toString());
        // AUTO_UPLOAD on: 3 s later the record goes to the upload screen
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(UploadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heightInFeetAndInchesComesBackUnchangedWhenTheScreenReturns() {
        DetailMeasureFragment form = open("HEIGHT_UNIT", "1");
        form.footField.setText("5");
        form.inchField.setText("9");
        // Sends the activity to the background and back without recreating it, so the same form
        // instance and views are checked afterwards.
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("5", form.footField.getText().toString());
        assertEquals("9", form.inchField.getText().toString());
    }

    @Test
    public void emptyPatientIdIsRefused() {
        // No patient lookup: only a temperature is typed, so the form has input but no patient id.
        DetailMeasureFragment form = open();
        form.tmField.setText("36.6");
        form.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        // A missing patient id is reported through MeasureSavedFragment, and focus moves to the
        // empty id field.
        assertEquals(activity.getString(R.string.not_finished), message(form, "MeasureSavedFragment"));
        assertTrue(form.patientIdField.isFocused());
        assertEquals(0, rows());
    }

    @Test
    public void outOfRangeValueIsRefused() throws Exception {
        DetailMeasureFragment form = open();
        enterPatient(form);
        // The temperature 43 is refused through SavedAndExitFragment, not through the notice used
        // for a missing id.
        form.tmField.setText("43");
        form.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.abnormal_tm), message(form, "SavedAndExitFragment"));
        assertEquals(0, rows());
    }

    @Test
    public void unsavedInputAsksBeforeLeavingAndDiscardLeavesNoRow() throws Exception {
        DetailMeasureFragment form = open();
        enterPatient(form);
        form.tmField.setText("36.6");
        ItemListFragment2 tabs = (ItemListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
        tabs.recordButton.performClick();
        ShadowLooper.idleMainLooper();
        // Leaving with a typed value shows the save-and-exit prompt instead of switching tabs at
        // once.
        SaveAndExitDialogFragment prompt = (SaveAndExitDialogFragment) form.getChildFragmentManager().findFragmentByTag("SavedAndExitFragment");
        assertEquals(activity.getString(R.string.not_finish_leave_without_saving), prompt.message);
        // Yes here leaves without saving: no row appears, the records tab becomes visible and the
        // typed temperature is cleared.
        prompt.yesButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ItemDetailRecordFragment").isVisible());
        assertEquals("", form.tmField.getText().toString());
    }

    @Test
    public void meterResultsShowOnTheFormAndSaveWithTheMeter() throws Exception {
        DetailMeasureFragment form = open();
        enterPatient(form);
        // The screen is stopped while rows are inserted, as it is while the import screen is in
        // front.
        controller.pause().stop();
        // what MeterDataStore keeps after an import: the meter and its readings; one strip gave BG, HCT and HB together
        long t = 1700000000000L;
        db.execSQL("INSERT INTO meter_profile (device_type, device_id, device_mac) VALUES ('TD4279', 'SN123', '00:11:22:33:44:55')");
        // Each triple is m_type, value_1 and value_4; all three readings share time t and the
        // SN123 meter.
        for (double[] r : new double[][]{{1, 120, 1}, {90, 42, 0}, {91, 14.3, 0}}) {
            db.execSQL("INSERT INTO medical_record (m_type, m_datetime, value_1, value_2, value_3, value_4, value_5, measure_slot,"
                    + " meter_profile_id, meter_device_id, rec_status, isdemo) VALUES (?, ?, ?, 0, 0, ?, 0, 0, 1, 'SN123', 0, 0)",
                    new Object[]{(int) r[0], t, r[1], r[2]});
        }
        // ImportActivity brings the main screen back
        controller.newIntent(new Intent(app, ItemListActivity.class).putExtra("BACK_FROM_IMPORT_ACTIVITY", true));
        // Coming back with BACK_FROM_IMPORT_ACTIVITY set loads the imported readings into the
        // fields and keeps the patient already entered.
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("P1001", form.patientIdField.getText().toString());
        assertEquals("120", form.bgField.getText().toString());
        assertEquals("42", form.hctField.getText().toString());
        assertEquals("14.3", form.hbField.getText().toString());

        // Nothing is typed: the save uses what the meter readings filled in.
        form.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        Cursor c = db.rawQuery("SELECT bg_value_1, bg_value_4, bg_value_5, bg_value_6, hct_value_1, hb_value_1, bg_datetime,"
                + " bg_device_id, bg_device_type FROM all_medical_record", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // HCT and HB taken with the BG (same time) go into bg_value_5 and bg_value_6, not their own columns
        assertEquals("120.0 1.0 42.0 14.3 0.0 0.0", c.getDouble(0) + " " + c.getDouble(1) + " " + c.getDouble(2) + " "
                + c.getDouble(3) + " " + c.getDouble(4) + " " + c.getDouble(5));
        // bg_datetime is the reading's time t, not the moment of saving.
        assertEquals(t, c.getLong(6));
        assertEquals("SN123", c.getString(7));
        // The device type comes from meter_profile; the device id comes from the readings.
        assertEquals("TD4279", c.getString(8));
        c.close();
    }
}
