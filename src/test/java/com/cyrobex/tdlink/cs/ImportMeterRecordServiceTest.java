package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.connection.BluetoothConnection;
import app.net.tls.TeleHealthDbHelper;
import app.util.BluetoothHelper;
import meter.SimulatedMeter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The import job: ImportMeterRecordService's worker reads a simulated meter that connected to the
 * app's listening Bluetooth connection, and MeterDataStore stores its records in medical_record.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMeterRecordServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TeleHealthDbHelper.instance = null;
        // the item list is on screen, so the service posts no notification
        ItemListActivity.sIsActive = true;
    }

    /** Runs one import from the meter and returns the actions the service broadcast. */
    private List<String> importFrom(SimulatedMeter meter) throws Exception {
        BluetoothConnection connection = new BluetoothConnection(new Handler(Looper.getMainLooper()));
        connection.listen2();
        while (connection.serverSocket == null) {
            Thread.sleep(5);
        }
        meter.connectTo(connection.serverSocket);
        while (connection.getState() != 4) {
            Thread.sleep(5);
        }
        shadowOf(app).clearBroadcastIntents();
        ImportMeterRecordService service = Robolectric.buildService(ImportMeterRecordService.class).create().get();
        service.meterConnection = connection;
        service.deviceAddress = meter.address;
        service.autoConnect = true;
        ImportMeterRecordService.lastState = 0;
        service.worker = service.new ImportWorker();
        service.worker.start();
        for (int i = 0; i < 6000 && ImportMeterRecordService.lastState != ImportMeterRecordService.MSG_DISCONNECT_FROM_METER_SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains(ImportMeterRecordService.ACTION_IMPORT_FINISHED));
        return actions;
    }

    /** medical_record rows, newest first: m_type, m_datetime, value_1, value_2, value_3. */
    private List<double[]> records() {
        List<double[]> rows = new ArrayList<>();
        try (Cursor cursor = TeleHealthDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT m_type, m_datetime, value_1, value_2, value_3 FROM medical_record ORDER BY m_datetime DESC", null)) {
            while (cursor.moveToNext()) {
                rows.add(new double[] { cursor.getInt(0), cursor.getLong(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4) });
            }
        }
        return rows;
    }

    @Test
    public void glucoseMeterImportStoresEachRecordOnce() throws Exception {
        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        assertTrue(importFrom(meter).contains(ImportMeterRecordService.ACTION_IMPORT_SUCCESSFUL));
        assertTrue(importFrom(meter).contains(ImportMeterRecordService.ACTION_NO_RECORD_TO_IMPORT));

        List<double[]> rows = records();
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            SimulatedMeter.Record record = meter.records.get(i);
            assertEquals(0x01, rows.get(i)[0], 0);
            assertEquals(record.time.getTimeInMillis(), rows.get(i)[1], 0);
            assertEquals(record.value(1), rows.get(i)[2], 0);
        }
        try (Cursor profile = TeleHealthDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT device_id, device_type FROM meter_profile WHERE device_mac = ?", new String[] { meter.address })) {
            assertTrue(profile.moveToFirst());
            assertEquals(meter.serial, profile.getString(0));
            assertEquals(meter.projectCode, profile.getString(1));
        }
    }

    @Test
    public void bloodPressureRecordKeepsSystolicDiastolicAndPulse() throws Exception {
        SimulatedMeter meter = SimulatedMeter.load("FORA P30");
        importFrom(meter);

        List<double[]> rows = records();
        assertEquals(1, rows.size());
        SimulatedMeter.Record record = meter.records.get(0);
        assertEquals(0x02, rows.get(0)[0], 0);
        assertEquals(record.value(0), rows.get(0)[2], 0);
        assertEquals(record.value(1), rows.get(0)[3], 0);
        assertEquals(record.value(3), rows.get(0)[4], 0);
    }

    @Test
    public void deleteAfterImportLeavesTheMeterEmpty() throws Exception {
        BluetoothHelper.putPreference(app, "DEL_AFTER_IMPORT", "0");
        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        importFrom(meter);

        assertEquals(0, meter.records.size());
        assertEquals(2, records().size());
    }

    @Test
    public void replyWithWrongChecksumEndsInUnknownError() throws Exception {
        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        meter.corruptCommand = 0x26;
        List<String> actions = importFrom(meter);

        assertTrue(actions.contains(ImportMeterRecordService.ACTION_UNKNOWN_EXCEPTION));
        assertEquals(0, records().size());
    }
}
