package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.LoginDialogFragment;
import app.dialogs.patient.PatientListDialogFragment;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.cs.constant.DbConst;
import gateway.GatewayStandIn;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Nurse login through the login dialog after the EULA: the site wheel, account and password, Q0009 to the gateway
 * stand-in, which the chosen site's row points at.
 */
@RunWith(RobolectricTestRunner.class)
public class NurseLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew in showLogin and stopped in stopGateway, so each test gets its own ports.
     */
    private GatewayStandIn gateway;
    private ItemListActivity activity;
    private LoginDialogFragment login;

    @Before
    public void showLogin() throws Exception {
        gateway = GatewayStandIn.start();
        // Both static instance fields are reset before the database is opened, so the site rows
        // are rewritten through a helper obtained in this test.
        TeleHealthDbHelper.instance = null;
        ConfigStore.sInstance = null;
        // The site rows the wheel offers point at the stand-in: a SOAP site, and the CuraSoft site under its host name.
        SQLiteDatabase db = TeleHealthDbHelper.getInstance(app).getWritableDatabase();
        db.execSQL("UPDATE tele_health_system_url SET url = ? WHERE site_name = ?", new Object[] {
                "http://127.0.0.1:" + gateway.httpPort() + "/DeliverData/GatewayAPI.aspx", "Vendor Suisse"});
        db.execSQL("UPDATE tele_health_system_url SET url = ? WHERE site_name = ?", new Object[] {"https://"
                + new URL(DbConst.TELE_HEALTH_URLS[18]).getHost() + ":" + gateway.httpsPort(), DbConst.TELE_HEALTH_SITE_NAMES[18]});
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        AppHost.bindRealServices();
        activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // LOGIN_STATUS was never set, so the activity opens this dialog after the EULA.
        login = (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN_DIALOG");
    }

    @After
    public void stopGateway() throws InterruptedException {
        gateway.stop();
        AppHost.endMonitorThreads();
    }

    /** Picks the site on the wheel, types the account and password and presses Login. */
    private void logIn(String site, String account, String password) {
        TeleHealthWheelButton wheel = login.telehealthButton;
        wheel.performClick();
        // The site is picked through the wheel's item-click listener, at the index indexOf finds.
        wheel.scrollListener.onItemClicked(wheel.wheelView, indexOf(wheel, site));
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        // The spinner going away marks the end of the gateway call. await returns silently after
        // 20 seconds, so a hung call shows up as a failed assertion afterwards.
        await(() -> login.progressBar.getVisibility() != View.VISIBLE);
    }

    private static int indexOf(TeleHealthWheelButton wheel, String site) {
        // Linear search by title; the AssertionError carries the site name when the wheel lacks
        // it.
        for (int i = 0; i < wheel.items.size(); i++) {
            if (wheel.items.get(i).title.equals(site)) return i;
        }
        throw new AssertionError(site);
    }

    /**
     * Waits up to 20,000 ms, idling the main looper every 20 ms so that callbacks posted from
     * network threads run. It never fails on timeout; the caller's assertions do.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void goodAccountStoresGroupAndNurseIdsAndClosesTheDialog() {
        logIn("Vendor Suisse", "nurse.ana", "ana-pass-1");

        assertEquals("G100", BluetoothHelper.getPreference(app, "GROUP_ID", ""));
        assertEquals("N1001", BluetoothHelper.getPreference(app, "NURSE_ID", ""));
        assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.FALSE));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN_DIALOG"));
        // A successful login also starts the logout timer and fills the nurse field.
        assertNotNull(activity.logoutTimer);
        assertEquals("N1001", ((TextView) activity.findViewById(R.id.et_nurse)).getText().toString());
    }

    @Test
    public void wrongPasswordOrAnAccountNotACaregiverShowsWhyAndStaysLoggedOut() {
        logIn("Vendor Suisse", "nurse.ana", "wrong");

        // Passing TRUE as the default means a missing key fails the check.
        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong account or password.", shadowOf(alert).getMessage().toString());

        logIn("Vendor Suisse", "clerk.dee", "dee-pass-4"); // the gateway accepts it, with an account type other than D or C
        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
        assertEquals(app.getString(R.string.login_not_caregiver_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anEmptyFieldKeepsLoginDisabled() {
        // Login is enabled only while both the account and the password are non-empty: each of the
        // four checks below flips one input.
        assertFalse(login.loginButton.isEnabled());
        login.accountInput.setText("nurse.ana");
        assertFalse(login.loginButton.isEnabled());
        login.passwordInput.setText("ana-pass-1");
        assertTrue(login.loginButton.isEnabled());
        login.accountInput.setText("");
        assertFalse(login.loginButton.isEnabled());
    }

    /**
     * Conscrypt is turned off for this test, and the finally block clears the trust-store system
     * properties so they do not carry into later tests in the same JVM.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void curaSoftSiteLogsInWithATokenAndListsTheNurseGroup() throws Exception {
        // The site's allowed host name maps to 127.0.0.1 (-Djdk.net.hosts.file); the stand-in's certificate is trusted.
        String host = AppHost.mapCuraSoftHost(gateway);
        try {
            // The CuraSoft service is bound for the auth API before the login, because the app's
            // bind must find a binder built with that API extra.
            bindCuraSoft("/auth/v3/app");
            logIn(DbConst.TELE_HEALTH_SITE_NAMES[18], "nurse.cho", "cho-pass-3");
            await(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN_DIALOG") == null);
            assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.FALSE));
            assertEquals("nurse.cho", BluetoothHelper.getPreference(app, "NURSE_ID", ""));
            // A successful CuraSoft login stores a 32-character token, with NURSE_ID set to the
            // account name.
            assertEquals(32, BluetoothHelper.getPreference(app, "CURASOFT_TOKEN", "").toString().length());

            // The patient list comes with the token and holds the nurse's group (G200) only.
            bindCuraSoft("/web/v3/rest/Patient");
            DetailMeasureFragment measure = (DetailMeasureFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("ItemDetailMeasureFragment");
            measure.listButton.performClick();
            await(() -> measure.getChildFragmentManager().findFragmentByTag("FRAGMENT_PATIENT_LIST_DIALOG") != null);
            // A further idle lets the dialog's adapter fill after the fragment is found.
            ShadowLooper.idleMainLooper();
            PatientListDialogFragment list = (PatientListDialogFragment) measure.getChildFragmentManager()
                    .findFragmentByTag("FRAGMENT_PATIENT_LIST_DIALOG");
            // Only the two patients of the nurse's group come back, in the order P2001, P2002.
            assertEquals(2, list.adapter.getCount());
            assertEquals("P2001", ((JSONObject) list.adapter.getItem(0)).getString("id"));
            assertEquals("P2002", ((JSONObject) list.adapter.getItem(1)).getString("id"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    // Android hands onBind the intent of the first bind; the test host builds the binder with the one the app sends.
    private void bindCuraSoft(String api) {
        // Builds the service with the same intent that carries the API name, and registers the
        // binder onBind returns so a bindService with an equal intent receives it.
        Intent bind = new Intent(app, UploadCuraSoftService.class).putExtra("CuraSoft_API_NAME", api);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app,
                UploadCuraSoftService.class), Robolectric.buildService(UploadCuraSoftService.class, bind).create().get()
                .onBind(bind));
    }
}
