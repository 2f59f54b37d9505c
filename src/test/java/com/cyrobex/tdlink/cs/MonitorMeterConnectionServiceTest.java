package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import meter.SimulatedMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Listen mode: the monitor service keeps its connections listening, and a meter that connects to
 * one of them opens the import screen for that meter; a scale's pushed reading is kept for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorMeterConnectionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the monitor service, connects the meter to a listening slot and returns the screen it opens. */
    private Intent connectInListenMode(SimulatedMeter meter) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ItemListActivity.sIsActive = true;
        ItemListActivity.sBtPermissionDenied = false;
        MonitorMeterConnectionService.meters = null;
        MonitorMeterConnectionService.activeMeterIndex = -1;
        Robolectric.buildService(MonitorMeterConnectionService.class).create();
        while (MonitorMeterConnectionService.meters == null || MonitorMeterConnectionService.meters.size() < 5
                || MonitorMeterConnectionService.meters.get(4).serverSocket == null) {
            Thread.sleep(5);
        }

        meter.connectTo(MonitorMeterConnectionService.meters.get(4).serverSocket);
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(meter.address, intent.getStringExtra("METER_MAC_ADDRESS"));
        return intent;
    }

    @Test
    public void meterConnectingInListenModeStartsTheImport() throws Exception {
        Intent intent = connectInListenMode(SimulatedMeter.load("FORA GD40"));

        assertTrue(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        assertFalse(intent.getBooleanExtra("IS_KNV", false));
    }

    @Test
    public void scaleReadingPushedInListenModeIsKeptForTheImport() throws Exception {
        SimulatedMeter scale = SimulatedMeter.load("KNV V125");
        Intent intent = connectInListenMode(scale);

        assertTrue(intent.getBooleanExtra("IS_KNV", false));
        assertEquals(scale.records.get(0).value(4) / 10.0, MonitorMeterConnectionService.meterData.reading, 1e-4);
    }
}
