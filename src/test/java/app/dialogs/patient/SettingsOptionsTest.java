/*
 * Drives the settings tab under Robolectric and checks where a saved option lands: the
 * preferences, the setting table and the measure tab's unit label. openSettings prepares the
 * preferences, binds the app's services, builds the main screen and switches to the settings tab.
 * Tests that need other preferences store them before calling it. Buttons are pressed through
 * click, which idles the main looper so that any dialog posted by a save or a back press exists
 * when dialogMessage reads it.
 */
package app.dialogs.patient;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.AppHost;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.widget.wheel.WheelView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.net.tls.TeleHealthDbHelper;
import app.util.BluetoothHelper;

/**
 * The settings tab: options saved to preferences and the setting table and followed by the measure tab, the
 * custom gateway URL check, and the question before leaving with unsaved changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsTest {

    @After
    public void tearDown() throws InterruptedException {
        AppHost.endMonitorThreads();
    }

    /** Starts the app past the EULA and logged in (the preferences the app stores on success) on the settings tab. */
    public static SettingsFragment openSettings() {
        TeleHealthDbHelper.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        BluetoothHelper.putPreference(app, "EULA_CONFIRMED", true);
        BluetoothHelper.putPreference(app, "LOGIN_STATUS", true);
        // A URL a test stored beforehand is kept, even an empty one; the loopback URL is written
        // only when none is stored.
        if (!BluetoothHelper.hasPreference(app, "TELEHEALTH_URL")) {
            BluetoothHelper.putPreference(app, "TELEHEALTH_URL", "http://127.0.0.1:9/");
        }
        AppHost.bindRealServices();
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.ib_setting).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment tagged ItemDetailSettingFragment, looked up after the ib_setting click has
        // been processed.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("ItemDetailSettingFragment");
    }

    private static void click(SettingsFragment settings, int id) {
        settings.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage(SettingsFragment settings) {
        // Throws NullPointerException if no dialog with that tag was shown, since
        // findFragmentByTag then returns null.
        return ((SaveAndExitDialogFragment) settings.getChildFragmentManager()
                .findFragmentByTag("SavedAndExitFragment")).descView.getText().toString();
    }

    @Test
    public void mmolSavedIsStoredAndTheMeasureTabShowsIt() {
        SettingsFragment settings = openSettings();
        // btn_bg_no picks the glucose unit that the save stores as 1.
        click(settings, R.id.btn_bg_no);
        click(settings, R.id.btn_save);

        assertEquals("1", BluetoothHelper.getPreference(settings.getActivity(), "GLUCOSE_UNIT", "0"));
        // the setting row that the next start copies back into the preferences
        Cursor row = settings.settingsRepository.configDao.rawQuery(
                "SELECT conf_str_value FROM setting WHERE conf_name = ?", Collections.singletonList("GLUCOSE_UNIT"));
        row.moveToFirst();
        assertEquals("1", row.getString(0));
        row.close();

        ItemListActivity activity = (ItemListActivity) settings.getActivity();
        activity.findViewById(R.id.ib_measure).performClick();
        ShadowLooper.idleMainLooper();
        // The measure tab shows the new unit as the mmol_l text when it opens.
        assertEquals(activity.getString(R.string.mmol_l), ((TextView) activity.findViewById(R.id.tv_bg_unit)).getText().toString());
    }

    @Test
    public void withUploadOffNoGatewayUrlStillLetsAUnitBeSaved() {
        // The empty URL is stored before openSettings, so openSettings writes no default and the
        // screen starts with no gateway.
        BluetoothHelper.putPreference(RuntimeEnvironment.getApplication(), "TELEHEALTH_URL", "");
        SettingsFragment settings = openSettings();
        click(settings, R.id.btn_bg_no);
        click(settings, R.id.btn_save);

        // The unit is saved even though there is no gateway URL.
        assertEquals("1", BluetoothHelper.getPreference(settings.getActivity(), "GLUCOSE_UNIT", "0"));
    }

    @Test
    public void malformedCustomUrlIsRefusedWithItsMessage() {
        // a custom gateway, as the login dialog stores it
        Context app = RuntimeEnvironment.getApplication();
        BluetoothHelper.putPreference(app, "IS_CUSTOM_TELEHEALTH_URL", true);
        BluetoothHelper.putPreference(app, "TELEHEALTH_URL", "http://127.0.0.1:9/");
        BluetoothHelper.putPreference(app, "GROUP_ID", "G1");
        SettingsFragment settings = openSettings();

        settings.telehealthUrlButton.performClick(); // the site wheel; its last row is "Other"
        WheelView wheel = settings.telehealthUrlButton.wheelView;
        // Picks the wheel's last row, the one that lets a custom URL be typed.
        wheel.itemsLayout.getChildAt(wheel.itemsLayout.getChildCount() - 1).performClick();
        // A host, port and path with no scheme, which the save refuses.
        settings.telehealthUrlButton.setText("127.0.0.1:9/gateway");
        click(settings, R.id.btn_save);

        assertEquals(settings.getString(R.string.url_error), dialogMessage(settings));
        // The refused save leaves the stored URL as it was.
        assertEquals("http://127.0.0.1:9/", BluetoothHelper.getPreference(app, "TELEHEALTH_URL", ""));
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        SettingsFragment settings = openSettings();
        click(settings, R.id.btn_tm_no);
        settings.getActivity().onBackPressed();
        ShadowLooper.idleMainLooper();

        assertEquals(settings.getString(R.string.leave_without_saving), dialogMessage(settings));
        // The default passed is also 0, so this holds whether TM_UNIT was never stored or stored
        // as 0; either way the unsaved change did not reach the preferences.
        assertEquals("0", BluetoothHelper.getPreference(settings.getActivity(), "TM_UNIT", "0"));
    }
}
