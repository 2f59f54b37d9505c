/*
 * Logs a nurse in by writing the preferences the login saves, with TELEHEALTH_URL pointing at a
 * local gateway, then builds ItemListActivity and takes its measure fragment. Each test drives
 * that fragment as a user would: typing a patient ID and pressing Done, or opening the patient
 * list. It then waits on the fragment's progress bar or on the list dialog and checks what the
 * gateway's answer put on screen. The gateway is started first because its port goes into the URL,
 * and all preferences are written before the activity is built.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.PatientListDialogFragment;
import app.dialogs.patient.SaveAndExitDialogFragment;
import app.util.BluetoothHelper;
import gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Patient lookup on the measure tab (Q0002 with a PID) and the patient list (Q0002 without one) against the gateway
 * stand-in, for a nurse of group G100 logged in as the login stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientLookupTest {

    /**
     * Robolectric's application object, used both to write preferences and to resolve string
     * resources for the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private DetailMeasureFragment measure;

    @Before
    public void startLoggedIn() throws Exception {
        // Started before the preferences because the URL below needs its HTTP port.
        gateway = GatewayStandIn.start();
        String[][] prefs = {{"TELEHEALTH_URL", "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx"},
                {"TELEHEALTH_SITE_NAME", "Vendor Suisse"}, {"AP_ACCOUNT_REGISTERED", "example_account"},
                {"AP_PASSWORD_REGISTERED", "PLACEHOLDER_PASSWORD_DEFAULT"}, {"USER_ACCOUNT", "nurse.ana"},
                {"USER_PASSWORD", "ana-pass-1"}, {"GROUP_ID", "G100"}, {"NURSE_ID", "N1001"}};
        // Each pair is a preference key followed by its string value.
        for (String[] pref : prefs) {
            BluetoothHelper.putPreference(app, pref[0], pref[1]);
        }
        // Stored as booleans, not strings, so the activity goes straight past the EULA and login
        // checks to the tabs.
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", Boolean.TRUE);
        // Called before the activity is built so that the activity sees these services when it
        // starts.
        AppHost.bindRealServices();
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Runs the pending fragment transactions; without this the tagged measure fragment is not
        // yet added and the lookup below returns null.
        ShadowLooper.idleMainLooper();
        measure = (DetailMeasureFragment) activity.getSupportFragmentManager().findFragmentByTag("ItemDetailMeasureFragment");
    }

    @After
    public void stopGateway() throws InterruptedException {
        // Stops the gateway and the monitor threads so that each test starts with its own gateway.
        gateway.stop();
        AppHost.endMonitorThreads();
    }

    /**
     * Types the PID and sends IME_ACTION_DONE as the keyboard's Done key would, then waits until
     * the progress bar is no longer visible, which marks the end of the lookup.
     */
    private void lookUp(String pid) {
        measure.patientIdField.setText(pid);
        measure.patientIdField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        NurseLoginTest.await(() -> measure.progressBar.getVisibility() != View.VISIBLE);
    }

    @Test
    public void anExistingPatientFillsTheNameAndDetails() {
        lookUp("P1002");

        assertEquals("Bruno Costa", measure.nameView.getText().toString());
        assertEquals(app.getString(R.string.male), measure.genderView.getText().toString());
        assertEquals("1947/11/02", measure.birthdayView.getText().toString());
    }

    @Test
    public void anUnknownPatientShowsTheGatewayMessage() {
        lookUp("P2001"); // a patient of another group

        // The gateway's refusal appears as a dialog added to the measure fragment's child fragment
        // manager, not to the activity's.
        SaveAndExitDialogFragment message = (SaveAndExitDialogFragment) measure.getChildFragmentManager()
                .findFragmentByTag("SavedAndExitFragment");
        assertEquals("No patient with ID P2001 in your group.", message.descView.getText().toString());
        // The name field stays empty, so a refused lookup fills in no patient.
        assertEquals("", measure.nameView.getText().toString());
    }

    @Test
    public void theListHoldsTheGroupsActivePatientsSearchesSortsAndHandsOverTheChoice() {
        measure.listButton.performClick();
        // The list dialog is added only after the gateway answers, so the test waits for it and
        // then idles so that its adapter holds the rows.
        NurseLoginTest.await(() -> measure.getChildFragmentManager().findFragmentByTag("FRAGMENT_PATIENT_LIST_DIALOG") != null);
        ShadowLooper.idleMainLooper();
        PatientListDialogFragment list = (PatientListDialogFragment) measure.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_PATIENT_LIST_DIALOG");
        PatientListDialogFragment.RecordAdapter rows = list.adapter;
        assertEquals(2, rows.getCount()); // P1003 is inactive; P2001 and P2002 are group G200's
        assertEquals("P1001", pid(list, 0));
        assertEquals("P1002", pid(list, 1));

        list.patientIdView.performClick(); // ascending
        list.patientIdView.performClick(); // descending
        assertEquals("P1002", pid(list, 0));

        // Filters the rows by name text; the wait ends once a single row matches.
        list.searchEditText.setText("berg");
        NurseLoginTest.await(() -> rows.getCount() == 1);
        assertEquals("P1001", pid(list, 0));

        // The view comes from the adapter at row 0. Clicking it hands the PID back to the measure
        // tab, which starts a lookup; that is why the test waits on the progress bar again.
        list.recordList.performItemClick(rows.getView(0, null, list.recordList), 0, 0);
        NurseLoginTest.await(() -> measure.progressBar.getVisibility() != View.VISIBLE);
        assertEquals("P1001", measure.patientIdField.getText().toString());
        assertEquals("Anna Berg", measure.nameView.getText().toString());
    }

    /**
     * Builds a fresh row view with no view to reuse and reads the PID from the holder stored in
     * its tag, so it shows what the adapter would draw at that row.
     */
    private static String pid(PatientListDialogFragment list, int row) {
        return ((PatientListDialogFragment.RecordViewHolder) list.adapter.getView(row, null, list.recordList).getTag())
                .pidView.getText().toString();
    }
}
