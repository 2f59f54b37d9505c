/*
 * Runs ImportMeterRecordService's import worker against a simulated meter over a listening
 * Bluetooth connection. It checks the broadcasts, the medical_record rows, the meter's remaining
 * records and the notification. importFrom sets up the connection and waits for it, injects the
 * connection, address and auto-connect flag into a newly built service, starts an ImportWorker,
 * then idles the main looper until the service reports a finished disconnect. setUp grants the
 * Bluetooth permissions, enables the adapter, clears the database singleton and marks the item
 * list active; a test changes these before calling importFrom.
 */
package com.cyrobex.tdlink.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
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
 * Rules of the import job (MeterImportTest drives it through the screens): ImportMeterRecordService's
 * worker reads a simulated meter that connected to a listening Bluetooth connection, and MeterDataStore
 * stores its records in medical_record.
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
        return importFrom(meter, true);
    }

    /** The same, with a meter that answers or one that connects and then says nothing. */
    private List<String> importFrom(SimulatedMeter meter, boolean answers) throws Exception {
        // The connection reports to a handler on the main looper, which the wait loop further down
        // idles.
        BluetoothConnection connection = new BluetoothConnection(new Handler(Looper.getMainLooper()));
        connection.listen2();
        // Polls every 5 ms until listen2 has created the server socket the meter connects to.
        while (connection.serverSocket == null) {
            Thread.sleep(5);
        }
        if (answers) {
            meter.connectTo(connection.serverSocket);
        } else {
            // Without answers, the shadow socket only reports the meter's device as connected, and
            // nothing replies to the worker's requests.
            shadowOf(connection.serverSocket).deviceConnected(meter.device());
        }
        // Waits until the connection reports state 4 before handing it to the service.
        while (connection.getState() != 4) {
            Thread.sleep(5);
        }
        // Drops earlier broadcasts, including a previous import's in the same test, so only this
        // run's actions are returned.
        shadowOf(app).clearBroadcastIntents();
        ImportMeterRecordService service = Robolectric.buildService(ImportMeterRecordService.class).create().get();
        service.meterConnection = connection;
        service.deviceAddress = meter.address;
        service.autoConnect = true;
        // lastState is static, so it is reset here; otherwise a second import would see the
        // previous run's disconnect value and stop waiting at once.
        ImportMeterRecordService.lastState = 0;
        service.worker = service.new ImportWorker();
        service.worker.start();
        // Up to 6000 rounds of 10 ms, about 60 s, which covers the silent meter's roughly 40 s of
        // retries; each round idles the main looper so the service's posted messages run.
        for (int i = 0; i < 6000 && ImportMeterRecordService.lastState != ImportMeterRecordService.MSG_DISCONNECT_FROM_METER_SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // Every run, successful or not, must end with ACTION_IMPORT_FINISHED.
        assertTrue(actions.contains(ImportMeterRecordService.ACTION_IMPORT_FINISHED));
        return actions;
    }

    /** The number of medical_record rows. */
    private long records() {
        return DatabaseUtils.queryNumEntries(TeleHealthDbHelper.getInstance(app).getReadableDatabase(), "medical_record");
    }

    @Test
    public void secondImportStoresNothingNew() throws Exception {
        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        // The first import stores the meter's readings; the second finds nothing new.
        assertTrue(importFrom(meter).contains(ImportMeterRecordService.ACTION_IMPORT_SUCCESSFUL));
        assertTrue(importFrom(meter).contains(ImportMeterRecordService.ACTION_NO_RECORD_TO_IMPORT));

        // Two rows after two imports: the readings were not stored twice.
        assertEquals(2, records());
    }

    @Test
    public void deleteAfterImportLeavesTheMeterEmpty() throws Exception {
        // With this preference stored, the import empties the meter's record list, and both
        // readings still reach medical_record.
        BluetoothHelper.putPreference(app, "DEL_AFTER_IMPORT", "0");
        SimulatedMeter meter = SimulatedMeter.load("FORA GD40");
        importFrom(meter);

        assertEquals(0, meter.records.size());
        assertEquals(2, records());
    }

    @Test
    public void importWhileTheListIsHiddenIsShownOnANotificationChannel() throws Exception {
        // With the item list marked inactive, the service posts a notification, and that
        // notification's channel must exist in the manager.
        ItemListActivity.sIsActive = false;
        importFrom(SimulatedMeter.load("FORA GD40"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if no notification was posted.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void silentMeterEndsInUnknownError() throws Exception {
        // the code's four tries with a 5 s reply timeout, for the wake-up and for the model: about 40 s
        List<String> actions = importFrom(SimulatedMeter.load("FORA GD40"), false);

        assertTrue(actions.contains(ImportMeterRecordService.ACTION_UNKNOWN_EXCEPTION));
        assertEquals(0, records());
    }
}
