/*
 * Tests the monitor service without the item list activity. startListening sets the item list's
 * static flags and the service's static fields by hand, creates the service and blocks until slot
 * 4 has its server socket. Screen-off and screen-on broadcasts then switch every connection
 * between STATE_NONE and STATE_LISTEN. A SimulatedMeter dialling slot 4 ends in an ImportActivity
 * intent.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.bluetooth.connection.BluetoothConnection;
import meter.SimulatedMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Listen mode in the background (MeterImportTest follows a meter connecting from the item list): the
 * monitor service keeps its connections listening while the screen is on, and a scale's pushed reading
 * is kept for the import screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorMeterConnectionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the monitor service with the item list in front and waits until its connections listen. */
    @Before
    public void startListening() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set by hand because no ItemListActivity is built in this test.
        ItemListActivity.sIsActive = true;
        ItemListActivity.sBtPermissionDenied = false;
        // Reset so state from an earlier test neither satisfies the wait below nor marks a meter
        // as active.
        MonitorMeterConnectionService.meters = null;
        MonitorMeterConnectionService.activeMeterIndex = -1;
        // Only create() runs; the wait below shows that creating the service is enough for it to
        // build and open its connections.
        Robolectric.buildService(MonitorMeterConnectionService.class).create();
        // This wait has no timeout: the test blocks until five connections exist and slot 4 has a
        // server socket.
        while (MonitorMeterConnectionService.meters == null || MonitorMeterConnectionService.meters.size() < 5
                || MonitorMeterConnectionService.meters.get(4).serverSocket == null) {
            Thread.sleep(5);
        }
    }

    private static void assertListening(boolean listening) {
        for (BluetoothConnection meter : MonitorMeterConnectionService.meters) {
            // Every connection must be in the one expected state; a single slot in any other state
            // fails the assertion.
            assertEquals(listening ? BluetoothConnection.STATE_LISTEN : BluetoothConnection.STATE_NONE, meter.getState());
        }
    }

    @Test
    public void screenOffStopsListeningAndScreenOnResumesIt() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle() runs the broadcast receiver on the main looper before the states are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertListening(false);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertListening(true);
    }

    @Test
    public void scaleReadingPushedInListenModeIsKeptForTheImport() throws Exception {
        SimulatedMeter scale = SimulatedMeter.load("KNV V125");
        scale.connectTo(MonitorMeterConnectionService.meters.get(4).serverSocket);
        Intent intent = null;
        // Up to 500 rounds of about 10 ms. The looper is idled each round so the service's posted
        // work runs and can start the activity.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(scale.address, intent.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(intent.getBooleanExtra("IS_KNV", false));
        // The reading kept in meterData is the record's value(4) divided by ten, so 725 in the
        // record is kept as 72.5. The 1e-4 delta absorbs floating-point rounding.
        assertEquals(scale.records.get(0).value(4) / 10.0, MonitorMeterConnectionService.meterData.reading, 1e-4);
    }
}
