/*
 * Checks what TeleHealthDbHelper leaves in the database, both when it builds a new one and when it
 * upgrades a version 6 database made here from DbConst SQL. settings() flattens the setting table
 * into name=value pairs in _id order, so a whole table is compared in one assertion. ConfigStore
 * and MedicalRecordStore then read the site rows and the saved measurement back through the app's
 * own code.
 */
package app.net.tls;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;
import app.upload.model.MeterRecord;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.constant.DbConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeleHealthDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String settings(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT conf_name, conf_str_value FROM setting ORDER BY _id", null);
        StringBuilder text = new StringBuilder();
        while (c.moveToNext()) {
            // Each row becomes name=value followed by a space; the trailing space is trimmed, so
            // an empty table gives an empty string.
            text.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
        }
        c.close();
        return text.toString().trim();
    }

    @Test
    public void newDatabaseHoldsSeededSettingsAndSites() {
        SQLiteDatabase db = new TeleHealthDbHelper(context).getWritableDatabase();

        assertEquals("AUTO_UPLOAD=1 DEL_AFTER_IMPORT=1 DEL_AFTER_UPLOAD=1 HEIGHT_UNIT=0 WEIGHT_UNIT=0 GLUCOSE_UNIT=0"
                + " PRESSURE_UNIT=0 TM_UNIT=0 KETONE_UNIT=0 CHOL_UNIT=0 UA_UNIT=0", settings(db));
        // The login and settings wheels offer sites 0, 1, 2, 3, 8, 9 and 18 of the seeded rows.
        assertEquals(7, new ConfigStore(db, false).getSupportedLanguages(context).size());
        // All 19 seeded site rows load, more than the 7 the wheels offer.
        assertEquals(19, new ConfigStore(db, false).languageDao.loadSystemUrls().size());
        db.close();
    }

    @Test
    public void version6DatabaseUpgradesKeepsRowsAndGainsColumns() {
        // A database as the version 6 helper (cs.util.DbHelper, DbConst) left it, with one saved measurement.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("TDLink.db"), null);
        // The SQL strings hold several statements and execSQL runs one at a time, so they are
        // split on semicolons. Blank pieces, such as the one after the last semicolon, are
        // skipped.
        for (String sql : (DbConst.CREATE_TABLES_SQL + DbConst.DEFAULT_SETTING_SQL).split(";")) {
            if (!sql.trim().isEmpty()) {
                old.execSQL(sql);
            }
        }
        ContentValues row = new ContentValues();
        // Each of the five measurement kinds gets its type, time, device id and device type
        // columns.
        for (String kind : new String[]{"bp", "bg", "ws", "tm", "po"}) {
            row.put(kind + "_mtype", 0);
            row.put(kind + "_datetime", 1700000000000L);
            row.put(kind + "_device_id", "0");
            row.put(kind + "_device_type", "MANUAL");
        }
        row.put("m_datetime", 1700000000000L);
        row.put("nurse_id", "N1");
        row.put("patient_id", "P1");
        row.put("height", 170.5);
        row.put("resp_rate", 16);
        row.put("bp_value_1", 120);
        row.put("bp_value_2", 80);
        row.put("meter_profile_id", 0);
        old.insertOrThrow("all_medical_record", null, row);
        // Marking the database as version 6 makes the helper run its upgrade when it opens it,
        // instead of creating the tables.
        old.setVersion(6);
        old.close();
        // The stored URL is not marked custom; the check after the upgrade reads it again.
        BluetoothHelper.putPreference(context, "TELEHEALTH_URL", "http://127.0.0.1:1/DeliverData/GatewayAPI.aspx");

        SQLiteDatabase db = new TeleHealthDbHelper(context).getWritableDatabase();

        // The helper upgrades version 6 to version 11 in one open.
        assertEquals(11, db.getVersion());
        assertEquals("AUTO_UPLOAD=1 DEL_AFTER_IMPORT=1 DEL_AFTER_UPLOAD=1 HEIGHT_UNIT=0 WEIGHT_UNIT=0 GLUCOSE_UNIT=0"
                + " PRESSURE_UNIT=0 TM_UNIT=0 KETONE_UNIT=0 CHOL_UNIT=0 UA_UNIT=0", settings(db));
        assertEquals(19, new ConfigStore(db, false).languageDao.loadSystemUrls().size());
        // A site that is not custom is chosen again after the upgrade.
        assertEquals("", BluetoothHelper.getPreference(context, "TELEHEALTH_URL", "?"));
        // The old row reads back through the v11 column list, new columns at their defaults.
        List<MeterRecord> records = new MedicalRecordStore(db).loadRecords(false, false);
        assertEquals(1, records.size());
        MeterRecord record = records.get(0);
        // textM carries patient_id, "P1"; measureP carries bp_value_1, 120; and stampO carries
        // resp_rate, 16.
        assertEquals("P1", record.textM);
        assertEquals(120.0, record.measureP, 0);
        assertEquals(16L, record.stampO);
        // The fields below had no value in the old row and read back as their defaults.
        assertEquals("0000000000000000", record.textF);
        assertEquals("", record.textv);
        assertEquals(0.0, record.amountp, 0);
        db.close();
    }
}
