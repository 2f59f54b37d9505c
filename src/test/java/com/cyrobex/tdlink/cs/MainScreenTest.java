/*
 * Exercises ItemListActivity's launcher screen under Robolectric: the EULA gate on first start,
 * the tab fragment's exit and logo buttons, key handling for tabs and field focus, the notice
 * shown without a Bluetooth adapter, and the handling of permission results. start() either builds
 * a fresh install or writes the EULA and login preferences first, so most tests begin on the
 * measure tab with a live session. Each user action is followed by a main-looper idle so that
 * posted fragment transactions have run before fragments are looked up by tag or id.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.EulaDialogFragment;
import app.dialogs.patient.SaveAndExitDialogFragment;
import app.util.BluetoothHelper;

import com.cyrobex.tdlink.cs.fragment.ItemListFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen: the EULA on first start, the tab bar (about box, exit, media keys, D-pad), the notice without Bluetooth
 * and the permission requests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws InterruptedException {
        AppHost.endMonitorThreads();
    }

    /** Starts the launcher screen; past the EULA and logged in (as the app stores them) when {@code past} is set. */
    private static ItemListActivity start(boolean past) {
        AppHost.bindRealServices();
        // Without these two preferences the activity opens on the EULA dialog, which
        // firstStartShowsTheEula relies on.
        if (past) {
            BluetoothHelper.putPreference(RuntimeEnvironment.getApplication(), "EULA_CONFIRMED", Boolean.TRUE);
            BluetoothHelper.putPreference(RuntimeEnvironment.getApplication(), "LOGIN_STATUS", Boolean.TRUE);
        }
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The tab bar is the fragment in the item_list container, and it owns the exit, logo and
     * settings buttons the tests click.
     */
    private static ItemListFragment2 tabs(ItemListActivity activity) {
        return (ItemListFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
    }

    private static void key(ItemListActivity activity, int keyCode) {
        // Key events go straight to onKeyDown, bypassing view dispatch, and the idle then runs the
        // tab switch that the key posts.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartShowsTheEulaAndAcceptingItOpensTheMeasureTab() {
        ItemListActivity activity = start(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        EulaDialogFragment eula = (EulaDialogFragment) fm.findFragmentByTag("FRAGMENT_EULA_DIALOG");
        // The EULA web view is expected to have loaded the bundled English asset page.
        assertTrue(shadowOf(eula.webView).getLastLoadedUrl().endsWith("/android_asset/EULA/en/eula.html"));

        eula.okButton.performClick(); // without the tick OK does nothing
        ShadowLooper.idleMainLooper();
        // The EULA stays up and the login dialog has not appeared yet, so the login gate comes
        // only after the EULA is accepted.
        assertNotNull(fm.findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        assertNull(fm.findFragmentByTag("FRAGMENT_LOGIN_DIALOG"));

        eula.agreeCheckBox.setChecked(true);
        eula.okButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(activity, "EULA_CONFIRMED", Boolean.FALSE));
        assertNull(fm.findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        // Accepting the EULA selects the first tab, the measure tab at position 0.
        assertEquals(0, tabs(activity).activatedPosition);
        assertNotNull(fm.findFragmentByTag("ItemDetailMeasureFragment"));
        assertNotNull(fm.findFragmentByTag("FRAGMENT_LOGIN_DIALOG")); // the login gate opens next
    }

    @Test
    public void theExitTabLeaves() {
        ItemListActivity activity = start(true);
        // No measure data has been typed, so exit finishes the activity at once, with no question
        // and no looper idle needed.
        tabs(activity).exitButton.performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLogoOpensTheAboutBoxWithTheVersion() {
        ItemListActivity activity = start(true);
        tabs(activity).logoButton.performClick();
        ShadowLooper.idleMainLooper();

        // The about box lives in the tab fragment's child fragment manager, not in the activity's.
        SaveAndExitDialogFragment about = (SaveAndExitDialogFragment) tabs(activity).getChildFragmentManager()
                .findFragmentByTag("SavedAndExitFragment");
        assertTrue(about.getArguments().getString("SavedAndExitFragmentMessage").endsWith("Version 1.0 (1)"));
    }

    @Test
    public void exitWithUnsavedMeasureAsksFirstAndLeavesOnYes() {
        ItemListActivity activity = start(true);
        DetailMeasureFragment measure = (DetailMeasureFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ItemDetailMeasureFragment");
        measure.weightField.setText("70");
        // With a weight typed, exit asks first; the question is shown in the measure fragment's
        // child fragment manager and the activity keeps running.
        tabs(activity).exitButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        SaveAndExitDialogFragment ask = (SaveAndExitDialogFragment) measure.getChildFragmentManager()
                .findFragmentByTag("SavedAndExitFragment");
        // Yes finishes the activity directly, without waiting on the looper.
        ask.yesButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaKeysStepThroughTabsAndDpadMovesThroughFields() {
        ItemListActivity activity = start(true);
        // Fast-forward moves from tab 0 to tab 1, the record tab, and rewind moves back to tab 0.
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(1, activity.currentTab);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ItemDetailRecordFragment"));
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, activity.currentTab);

        // Robolectric's activity reports focus only as told; the app focuses the patient ID on the measure tab.
        EditText patientId = activity.findViewById(R.id.et_patient_id);
        shadowOf(activity).setCurrentFocus(patientId);
        // D-pad down moves focus from the patient ID field to the height field.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.et_height).isFocused());
    }

    @Test
    public void withoutBluetoothTheNoticeShows() {
        AppHost.bindRealServices();
        // The shadow adapter is marked unsupported before the activity is built, because the
        // activity checks support while it is created.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();

        assertFalse(activity.bluetoothSupported);
        // The alert fragment is found right after setup, without a further looper idle.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ALERT_DIALOG"));
    }

    @Test
    public void refusingLocationClosesTheAppAndRefusingBluetoothIsRemembered() {
        ItemListActivity activity = start(true);
        // The first permission request is expected to start with coarse location; its array is
        // reused below as the answer to request code 1.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);

        int denied = PackageManager.PERMISSION_DENIED;
        // Request code 2 answers the Bluetooth scan and connect request, with both permissions
        // denied.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, new int[] {denied, denied});
        assertTrue(ItemListActivity.sBtPermissionDenied);
        assertEquals(Boolean.TRUE, BluetoothHelper.getPreference(activity, "PERMISSIONS_CONFIRMED", Boolean.FALSE));
        // A Bluetooth refusal is stored in the static flag and the preference, and the app keeps
        // running.
        assertFalse(activity.isFinishing());

        // Refusing all three permissions of request code 1, which includes location, finishes the
        // activity.
        activity.onRequestPermissionsResult(1, asked, new int[] {denied, denied, denied});
        assertTrue(activity.isFinishing());
    }
}
