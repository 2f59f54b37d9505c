/*
 * Drives ItemListActivity under Robolectric to check each way a nurse session ends: the logout
 * button, the auto-logout check on resume, the running timer and a system shutdown broadcast. A
 * session is faked by writing EULA_CONFIRMED, LOGIN_STATUS and a backdated TIMEOUT_MILLIS before
 * the activity is built, except in the timer test, which logs in through the dialog's own
 * callback. The tests check the outcome through the stored preferences and through whether the
 * fragment tagged FRAGMENT_LOGIN_DIALOG is back on screen.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.LoginDialogFragment;
import app.util.BluetoothHelper;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Logging out: the logout button, the auto-logout timer with its setting (TIMEOUT_MILLIS, AUTO_LOGOUT_TIMEOUT) and
 * the shutdown receiver. A session is opened with the preferences the login writes on success.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this after every test, failed ones included, and every test here builds
     * ItemListActivity.
     */
    @After
    public void tearDown() throws InterruptedException {
        AppHost.endMonitorThreads();
    }

    /** Starts the main screen past the EULA with a session whose timer started {@code minutesAgo} minutes ago. */
    private ActivityController<ItemListActivity> startLoggedIn(long minutesAgo) {
        AppHost.bindRealServices();
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", Boolean.TRUE);
        // The timer start is backdated by the given span, so 31 gives now minus 1,860,000 ms, and
        // 0 gives a session that has only just started.
        BluetoothHelper.putPreference(app, "TIMEOUT_MILLIS",
                Long.valueOf(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutesAgo)));
        // setup() drives create, start and resume, and idling the main looper then runs the
        // fragment transactions those steps posted, so the dialogs are in place before a test
        // inspects them.
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Returns null when no login dialog is shown, which is how the tests tell a live session from
     * a logged-out one.
     */
    private static Object loginDialog(ItemListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN_DIALOG");
    }

    @Test
    public void expiredTimeoutLogsOutOnTheNextResume() {
        ActivityController<ItemListActivity> controller = startLoggedIn(0);
        assertNull(loginDialog(controller.get()));

        // The activity is taken to the background first so that the backdated timer is read by the
        // resume path and not by an earlier check.
        controller.pause().stop();
        BluetoothHelper.putPreference(app, "TIMEOUT_MILLIS",
                Long.valueOf(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31)));
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();

        // The default passed to getPreference is the opposite of the expected value, so a missing
        // key fails the assertion instead of passing it.
        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
        assertNotNull(loginDialog(controller.get()));
    }

    @Test
    public void theAutoLogoutSettingSetsTheSpan() {
        BluetoothHelper.putPreference(app, "AUTO_LOGOUT_TIMEOUT", "1"); // 1 hour
        // A session started 45 minutes ago outlives the 31 minutes that expire it in the test
        // above, which shows that the "1" setting widened the span.
        assertNull(loginDialog(startLoggedIn(45).get()));

        BluetoothHelper.putPreference(app, "AUTO_LOGOUT_TIMEOUT", "3"); // never
        // A session started a full day ago (1440 minutes) still has no login dialog under "3".
        assertNull(loginDialog(startLoggedIn(TimeUnit.DAYS.toMinutes(1)).get()));
    }

    @Test
    public void theTimerLogsOutAfterTheSpanCountedFromTheLastTouch() {
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", Boolean.TRUE);
        AppHost.bindRealServices();
        // LOGIN_STATUS is not set here, so the login dialog opens and the session is started
        // through it below.
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LoginDialogFragment login = (LoginDialogFragment) loginDialog(activity);
        login.saveCredentials(); // as a successful login does
        login.loginCallback.onLoginFinished(login, true);
        ShadowLooper.idleMainLooper();

        // The touch lands 20 minutes in and the check comes at 40 minutes: that is 20 minutes
        // after the touch, and the session is still live.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        activity.onUserInteraction();
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.FALSE));

        // Eleven more minutes make 31 minutes since the touch and 51 since the login, and the
        // session has now ended, so the span is counted from the touch.
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
        // A logout resets the timer start to 0; the default of -1 makes an absent key fail.
        assertEquals(0L, BluetoothHelper.getPreference(app, "TIMEOUT_MILLIS", -1L));
        assertNotNull(loginDialog(activity));
    }

    @Test
    public void logoutButtonClearsTheNurseAndTheMeasureTab() {
        BluetoothHelper.putPreference(app, "NURSE_ID", "N001");
        ItemListActivity activity = startLoggedIn(0).get();
        DetailMeasureFragment measure = (DetailMeasureFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ItemDetailMeasureFragment");
        // Text is typed into the measure tab so the test can show that logging out empties it.
        measure.patientIdField.setText("P001");
        measure.weightField.setText("70");

        activity.findViewById(R.id.btn_logout).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
        // The default "x" would come back if logout removed the key instead of writing an empty
        // nurse id.
        assertEquals("", BluetoothHelper.getPreference(app, "NURSE_ID", "x"));
        assertEquals("", measure.patientIdField.getText().toString());
        assertEquals("", measure.weightField.getText().toString());
        assertNotNull(loginDialog(activity));
    }

    @Test
    public void shutdownLogsOut() {
        startLoggedIn(0);
        // Idling the main looper afterwards lets the broadcast reach whichever receiver the
        // activity registered.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();

        assertEquals(Boolean.FALSE, BluetoothHelper.getPreference(app, "LOGIN_STATUS", Boolean.TRUE));
    }
}
