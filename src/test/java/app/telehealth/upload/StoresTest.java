/*
 * Checks two stores directly on the database: MedicalRecordStore, which reads saved measurements
 * back as MeterRecord objects, and ConfigStore, whose setting rows the main screen copies into
 * preferences when it starts. The first test inserts two rows built by measurement that differ
 * only in bg_value_4, then loads them. The second saves a setting, overwrites the matching
 * preference, builds the activity and reads the preference back.
 */
package app.telehealth.upload;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.net.tls.TeleHealthDbHelper;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.AppHost;
import com.cyrobex.tdlink.cs.ItemListActivity;
import app.upload.model.MeterRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new helper for each test instance rather than the shared singleton; the first test uses
     * it.
     */
    private final SQLiteDatabase db = new TeleHealthDbHelper(context).getWritableDatabase();

    @After
    public void tearDown() throws InterruptedException {
        AppHost.endMonitorThreads();
    }

    // The columns DetailMeasureFragment's save fills for a blood pressure and glucose measurement
    private static HashMap<String, Object> measurement(double bgType) {
        // manualRow supplies every kind's time, device id and type; this measurement's values are
        // added on top.
        HashMap<String, Object> map = AppHost.manualRow("N7", "P7", 1700000060000L);
        map.put("height", 172.0);
        map.put("resp_rate", 18);
        map.put("bp_value_1", 121.0);
        map.put("bp_value_2", 79.0);
        map.put("bp_value_3", 66.0);
        map.put("bg_value_1", 104.0);
        map.put("bg_value_4", bgType);
        map.put("ketone_value_1", 45.0);
        map.put("rec_status", 0);
        map.put("isdemo", 0);
        return map;
    }

    @Test
    public void savedMeasurementReadsBackWithItsValues() {
        MedicalRecordStore store = new MedicalRecordStore(db);
        long id = store.recordDao.insert(measurement(0));
        // A control-solution (QC, type 3) glucose row is never listed.
        store.recordDao.insert(measurement(3));

        // With both flags false, only the type 0 row comes back.
        List<MeterRecord> records = store.loadRecords(false, false);

        assertEquals(1, records.size());
        MeterRecord record = records.get(0);
        // countA holds the inserted row's id, stampB its m_datetime, and textL and textM the nurse
        // and the patient; the measure and amount fields carry the values set in measurement.
        assertEquals(id, record.countA);
        assertEquals(1700000060000L, record.stampB);
        assertEquals("N7", record.textL);
        assertEquals("P7", record.textM);
        assertEquals(172.0, record.measureN, 0);
        assertEquals(18L, record.stampO);
        assertEquals(121.0, record.measureP, 0);
        assertEquals(79.0, record.measureQ, 0);
        assertEquals(66.0, record.measureR, 0);
        assertEquals(104.0, record.measureU, 0);
        assertEquals(45.0, record.amountp, 0);
        // MANUAL is the device type that manualRow gave every kind.
        assertEquals("MANUAL", record.textq);
        // With the second flag set, neither row is returned.
        assertEquals(0, store.loadRecords(false, true).size());
    }

    @Test
    public void settingSavedThroughConfigStoreIsWhatTheNextStartCopiesIntoPreferences() {
        // Clears the singletons and binds the services before the store writes, so the activity
        // built below opens the same database anew.
        AppHost.bindRealServices();
        ConfigStore store = new ConfigStore(TeleHealthDbHelper.getInstance(context).getWritableDatabase(), false);
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("GLUCOSE_UNIT", "1");
        store.saveConfig(settings);
        // The preference is set to 0, so only the copy made at start can bring 1 back.
        BluetoothHelper.putPreference(context, "GLUCOSE_UNIT", "0");

        Robolectric.buildActivity(ItemListActivity.class).setup();

        assertEquals("1", BluetoothHelper.getPreference(context, "GLUCOSE_UNIT", ""));
    }
}
