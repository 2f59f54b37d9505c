/*
 * Pairs and unpairs meters in MeterSettingFragment, reached through the settings tab that
 * SettingsOptionsTest.openSettings opens. setUp grants the Bluetooth permissions, turns the shadow
 * adapter on, and waits for MonitorMeterConnectionService to build its meter slots. Each test then
 * feeds in input the way the system would, either as BLE scan callbacks or as an activity result
 * from a scanner app. It saves through the back-button dialog and checks the
 * BLE_PAIRED_METER_NAME_n and BLE_PAIRED_METER_ADDR_n preferences for slots 0 to 2.
 */
package app.meter.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.MonitorMeterConnectionService;
import com.cyrobex.tdlink.cs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dialogs.patient.SettingsFragment;
import app.dialogs.patient.SettingsOptionsTest;
import app.meter.dialog.MeterSearchFragment;
import app.util.BluetoothHelper;

/**
 * Meter pairing on the settings tab: the BLE search, the scanner app's barcode, and deleting a paired meter.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterPairingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ItemListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Grants the two runtime Bluetooth permissions and enables the shadow adapter, so the
        // activity starts with Bluetooth permitted and on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // as on a device, the monitor service starts while the list is in front and builds its meter slots
        ItemListActivity.sIsActive = true;
        ItemListActivity.sBtPermissionDenied = false;
        // meters is cleared so the loop below waits for slots built for this test instead of
        // seeing a list left by an earlier one.
        MonitorMeterConnectionService.meters = null;
        SettingsFragment settings = SettingsOptionsTest.openSettings();
        // The loop never idles the main looper, so it relies on the service filling these fields
        // from another thread. It polls every 5 ms until there are at least five slots and the
        // fifth has its server socket.
        while (MonitorMeterConnectionService.meters == null || MonitorMeterConnectionService.meters.size() < 5
                || MonitorMeterConnectionService.meters.get(4).serverSocket == null) {
            Thread.sleep(5);
        }
        activity = (ItemListActivity) settings.getActivity();
    }

    private MeterSettingFragment openMeters() {
        activity.findViewById(R.id.btn_meter).performClick();
        ShadowLooper.idleMainLooper();
        return (MeterSettingFragment) activity.getSupportFragmentManager().findFragmentByTag("MeterPreferenceDialog");
    }

    private void backAndSave(MeterSettingFragment meters) {
        // Pressing back on the meter screen raises an alert dialog. Its positive button saves the
        // pairing changes, which the checks that follow read from preferences.
        meters.backButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static BluetoothDevice device(String address, String name) {
        // getRemoteDevice gives a device for the address, and the shadow sets the name that the
        // scan result will report.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void bleScanListsASupportedMeterOnlyAndPairsIt() {
        MeterSettingFragment meters = openMeters(); // nothing paired: the search starts by itself
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every callback the fragment registered with the LE scanner receives both results: the
        // first carries a supported meter name, the second an unrelated device name.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:55", "FORA D40"), null, -50, 0));
            callback.onScanResult(1, new ScanResult(device("66:77:88:99:AA:BB", "Phone X"), null, -50, 0));
        }
        ShadowLooper.idleMainLooper();

        ListView found = ((MeterSearchFragment) activity.getSupportFragmentManager().findFragmentByTag(MeterSearchFragment.TAG)).listView;
        // Only one row appears, so the second device was left out by its name.
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("FORA D40", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        row.findViewById(R.id.btn_del).performClick(); // the row's pick button
        backAndSave(meters);
        // Slot 0 was empty, so the picked meter lands there with its advertised name and address.
        assertEquals("FORA D40", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_NAME_0", ""));
        assertEquals("00:11:22:33:44:55", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_ADDR_0", ""));
    }

    @Test
    @Config(qualifiers = "en-rGB") // the scan button is hidden for US and Canada
    public void scannedCodePairsTheMeterUnderItsMacOnce() {
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_NAME_0", "GD40");
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");
        MeterSettingFragment meters = openMeters();
        assertEquals(View.VISIBLE, meters.scanButton.getVisibility());
        // The same code is scanned twice to show that a repeat does not take a second slot.
        for (int scan = 0; scan < 2; scan++) {
            meters.scanButton.performClick();
            Intent request = shadowOf(activity).getNextStartedActivity();
            // the scanner app answers with the action it was started with
            Intent result = new Intent(request.getAction()).putExtra("SCAN_RESULT", "001122AABBCC");
            // -1 is the value of Activity.RESULT_OK. The result reaches the activity as if the
            // started scanner had returned it.
            shadowOf(activity).receiveResult(request, -1, result);
            ShadowLooper.idleMainLooper();
        }
        backAndSave(meters);

        // Slot 0 holds the preset meter, so the scanned one takes slot 1. Its twelve hex
        // characters are split into pairs joined by colons, and the same text is stored as its
        // name. Slot 2 stays empty because the second scan added nothing.
        assertEquals("00:11:22:AA:BB:CC", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_ADDR_1", ""));
        assertEquals("00:11:22:AA:BB:CC", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_NAME_1", ""));
        assertEquals("", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_ADDR_2", ""));
    }

    @Test
    public void deletingAPairedMeterRemovesItsPreferences() {
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_NAME_0", "GD40");
        BluetoothHelper.putPreference(app, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");
        MeterSettingFragment meters = openMeters();
        // The delete button of the first row unpairs the preset meter.
        meters.listView.getAdapter().getView(0, null, meters.listView).findViewById(R.id.btn_del).performClick();
        backAndSave(meters);

        // The "?" defaults show that these keys now hold empty strings rather than being absent.
        assertEquals("", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_NAME_0", "?"));
        assertEquals("", BluetoothHelper.getPreference(app, "BLE_PAIRED_METER_ADDR_0", "?"));
        // The service's first slot no longer counts any paired meter.
        assertEquals(0, MonitorMeterConnectionService.meters.get(0).pairedMeterCount);
    }
}
