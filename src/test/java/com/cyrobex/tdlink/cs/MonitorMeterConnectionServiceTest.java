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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Listen mode: the monitor service keeps its connections listening, and a meter that connects to
 * one of them opens the import screen for that meter.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorMeterConnectionServiceTest {

    @Test
    public void meterConnectingInListenModeStartsTheImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ItemListActivity.sIsActive = true;
        ItemListActivity.sBtPermissionDenied = false;
        MonitorMeterConnectionService.meters = null;
        Robolectric.buildService(MonitorMeterConnectionService.class).create();
        while (MonitorMeterConnectionService.meters == null || MonitorMeterConnectionService.meters.size() < 5
                || MonitorMeterConnectionService.meters.get(4).serverSocket == null) {
            Thread.sleep(5);
        }

        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        BluetoothConnection slot = MonitorMeterConnectionService.meters.get(4);
        meter.connectTo(slot.serverSocket);
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }

        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(meter.address, intent.getStringExtra("METER_MAC_ADDRESS"));
        assertTrue(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
        assertEquals(4, slot.getState());
    }
}
