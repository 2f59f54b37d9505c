/*
 * Owns the app's SQLite database "TDLink.db" at version 6 through a single process-wide instance.
 * onCreate creates the record, setting, meter profile and telehealth URL tables with CREATE TABLE
 * IF NOT EXISTS, then seeds default settings and telehealth sites from DbConst only when those
 * tables are empty, so it can safely be rerun. onUpgrade reloads the telehealth URL table,
 * rewrites the saved TELEHEALTH_URL preference to a matching default, and then calls onCreate so
 * tables added later appear on old databases. Multi-statement SQL is kept in single strings and
 * split on semicolons because execSQL runs one statement at a time.
 */
package com.cyrobex.tdlink.cs.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyrobex.tdlink.cs.constant.DbConst;

public final class DbHelper extends SQLiteOpenHelper {

    /**
     * Created lazily; getDbHelper is synchronized so concurrent first calls build only one
     * instance.
     */
    private static DbHelper sDbHelper;

    public static synchronized DbHelper getDbHelper(Context context) {

        if (sDbHelper == null) {
            // The Context from the first call is kept for the life of the instance; contexts
            // passed later are ignored.
            sDbHelper = new DbHelper(context);
        }

        return sDbHelper;
    }

    private static final String TAG = "DbHelper";

    /**
     * Used to read and write SharedPreferences during the URL migration in onUpgrade.
     */
    private Context mContext;

    private DbHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade with the version stored
        // on the device; a null factory gives the default cursor.
        super(context, "TDLink.db", null, 6);

        this.mContext = context;
    }

    /**
     * Because the helper is shared, closing it closes the database for every caller; a later
     * openDb opens it again.
     */
    public void closeDb() {
        this.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tables must exist before the seed queries read them. SQLiteOpenHelper runs onCreate
        // inside a transaction, so rethrowing after logging rolls back and aborts the open.
        try {
            createTables(db);
            insertDefaultSettings(db);
            insertDefaultTeleHealthSystemUrls(db);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            // The two version checks are independent: an old version 1 to 3 runs both blocks and
            // reloads the URL table twice, while 4 or 5 runs only the second.
            if (oldVersion < 4) {
                upgradeToVersion1To2(db);
            }
            if (oldVersion < 6) {
                upgradeToVersionTo5(db);
                // Works on SharedPreferences through mContext, not on the database, so it is
                // outside the upgrade transaction.
                updateDefaultUrlToDefaultSetting();
            }
            // Rerunning onCreate adds any tables the old database lacks; existing tables are left
            // as they are and the seed steps skip tables that already have rows.
            onCreate(db);

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    public SQLiteDatabase openDb() throws SQLException {

        // The first call opens or creates the file, which triggers onCreate or onUpgrade as
        // needed.
        return this.getWritableDatabase();
    }

    private void createTables(SQLiteDatabase db) {
        // All table definitions are one string split on ";" below, so no default or literal in
        // this SQL may contain a semicolon. medical_record keeps one reading per row in value_1 to
        // value_5, while all_medical_record keeps one row with five device-type prefixes, each
        // with its own type, time, device id and five values. device_mac is UNIQUE in both profile
        // tables, and conf_name is UNIQUE in setting.
        String sqlStr = " CREATE TABLE IF NOT EXISTS medical_record ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "m_type INTEGER          NOT NULL DEFAULT 0,                        "
                + "m_datetime INTEGER          NOT NULL,                                  "
                + "value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "value_5 REAL             DEFAULT 0,                                 "
                + "measure_slot INTEGER,                                                    "
                + "meter_profile_id INTEGER          NOT NULL,                                  "
                + "meter_device_id TEXT\t\t        NOT NULL,                                  "
                + "raw_data TEXT,                                                       "
                + "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   "
                + "isdemo INTEGER          NOT NULL DEFAULT 0 );                       "
                + "CREATE TABLE IF NOT EXISTS all_medical_record ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "bp_mtype INTEGER          NOT NULL,                                  "
                + "bg_mtype INTEGER          NOT NULL,                                  "
                + "ws_mtype INTEGER          NOT NULL,                                  "
                + "tm_mtype INTEGER          NOT NULL,                                  "
                + "po_mtype INTEGER          NOT NULL,                                  "
                + "m_datetime INTEGER          NOT NULL,                                  "
                + "bp_datetime INTEGER          NOT NULL,                                  "
                + "bg_datetime INTEGER          NOT NULL,                                  "
                + "ws_datetime INTEGER          NOT NULL,                                  "
                + "tm_datetime INTEGER          NOT NULL,                                  "
                + "po_datetime INTEGER          NOT NULL,                                  "
                + "bp_device_id INTEGER          NOT NULL,\t\t\t\t\t\t\t\t   "
                + "bg_device_id INTEGER          NOT NULL,\t\t\t\t\t\t\t\t   "
                + "ws_device_id INTEGER          NOT NULL,\t\t\t\t\t\t\t\t   "
                + "tm_device_id INTEGER          NOT NULL,\t\t\t\t\t\t\t\t   "
                + "po_device_id INTEGER          NOT NULL,\t\t\t\t\t\t\t\t   "
                + "bp_device_type TEXT\t            NOT NULL,\t\t\t\t\t\t\t\t   "
                + "bg_device_type TEXT             NOT NULL,\t\t\t\t\t\t\t\t   "
                + "ws_device_type TEXT             NOT NULL,\t\t\t\t\t\t\t\t   "
                + "tm_device_type TEXT             NOT NULL,\t\t\t\t\t\t\t\t   "
                + "po_device_type TEXT             NOT NULL,\t\t\t\t\t\t\t\t   "
                + "nurse_id TEXT   \t        NOT NULL,                                  "
                + "patient_id TEXT\t            NOT NULL,                                  "
                + "height REAL\t            NOT NULL,                                  "
                + "resp_rate INTEGER          NOT NULL,                                  "
                + "bp_value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "bp_value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "bp_value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "bp_value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "bp_value_5 REAL             DEFAULT 0,                                 "
                + "bg_value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "bg_value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "bg_value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "bg_value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "bg_value_5 REAL             DEFAULT 0,                                 "
                + "ws_value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "ws_value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "ws_value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "ws_value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "ws_value_5 REAL             DEFAULT 0,                                 "
                + "tm_value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "tm_value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "tm_value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "tm_value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "tm_value_5 REAL             DEFAULT 0,                                 "
                + "po_value_1 REAL             NOT NULL DEFAULT 0,                        "
                + "po_value_2 REAL             NOT NULL DEFAULT 0,                        "
                + "po_value_3 REAL             NOT NULL DEFAULT 0,                        "
                + "po_value_4 REAL             NOT NULL DEFAULT 0,                        "
                + "po_value_5 REAL             DEFAULT 0,                                 "
                + "measure_slot INTEGER,                                                    "
                + "meter_profile_id INTEGER          NOT NULL,                                  "
                + "raw_data TEXT,                                                       "
                + "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   "
                + "isdemo INTEGER          NOT NULL DEFAULT 0 );                       "
                + "CREATE TABLE IF NOT EXISTS setting ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "conf_name TEXT             NOT NULL UNIQUE,                           "
                + "conf_value_type INTEGER          NOT NULL,                                  "
                + "conf_int_value INTEGER,                                                    "
                + "conf_str_value TEXT,                                                       "
                + "conf_ft_value REAL,                                                       "
                + "conf_byte_value BLOB ); " + "                                                     "
                + "CREATE TABLE IF NOT EXISTS meter_profile ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "device_type TEXT             NOT NULL,                                  "
                + "device_id TEXT             NOT NULL,                                  "
                + "device_mac TEXT             NOT NULL UNIQUE,                           "
                + "last_import BLOB ); " + "                                                     "

                + "CREATE TABLE IF NOT EXISTS demo_meter_profile ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "device_type TEXT             NOT NULL,                                  "
                + "device_id TEXT             NOT NULL,                                  "
                + "device_mac TEXT             NOT NULL UNIQUE,                           "
                + "last_import BLOB ); " + "                                                     "

                + "CREATE TABLE IF NOT EXISTS tele_health_system_url ( "
                + "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, "
                + "site_name TEXT             NOT NULL,                                  "
                + "url TEXT             NOT NULL,                                  "
                + "encryption INTEGER          NOT NULL DEFAULT 1,                        "
                + "encryption_key BLOB );";

        // Splitting leaves whitespace after the last semicolon; pieces that are empty after
        // trimming are skipped so execSQL never receives a blank statement.
        for (String sql : sqlStr.split(";")) {
            if (!"".equals(sql.trim())) {
                db.execSQL(sql);
            }
        }

    }

    private void insertDefaultSettings(SQLiteDatabase db) {

        // Rows are only inserted when the table is empty, so rerunning onCreate never violates the
        // UNIQUE constraint on conf_name.
        Cursor cursor = db.query("setting", new String[] {
            "_id"
        }, null, null, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();

        if (count <= 0) {

            // Eight defaults, each with conf_value_type 1 and its value as text in conf_str_value:
            // three flags set to '1' and five unit settings set to '0'.
            String sqlStr = " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('AUTO_UPLOAD', 1, '1');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('DEL_AFTER_IMPORT', 1, '1');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('DEL_AFTER_UPLOAD', 1, '1');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('HEIGHT_UNIT', 1, '0');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('WEIGHT_UNIT', 1, '0');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('GLUCOSE_UNIT', 1, '0');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('PRESSURE_UNIT', 1, '0');"
                    + " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  "
                    + "VALUES('TM_UNIT', 1, '0');";

            for (String sql : sqlStr.split(";")) {
                if (!"".equals(sql.trim())) {
                    db.execSQL(sql);
                }
            }

        }

    }

    private void insertDefaultTeleHealthSystemUrls(SQLiteDatabase db) {
        Cursor cursor = db.query("tele_health_system_url", new String[] {
            "_id"
        }, null, null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();

        // The DbConst arrays and key list are read in parallel by index, so each must have at
        // least as many entries as TELE_HEALTH_SITE_NAMES. insertOrThrow raises SQLException on
        // failure, which onCreate or onUpgrade logs and rethrows.
        if (count <= 0) {
            int siteLen = DbConst.TELE_HEALTH_SITE_NAMES.length;
            for (int i = 0; i < siteLen; i++) {
                ContentValues valus = new ContentValues();
                valus.put("site_name",
                        DbConst.TELE_HEALTH_SITE_NAMES[i]);
                valus.put("url", DbConst.TELE_HEALTH_URLS[i]);
                valus.put("encryption",
                        DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
                valus.put("encryption_key",
                        DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
                db.insertOrThrow("tele_health_system_url", null, valus);
            }
        }
    }

    private void upgradeToVersion1To2(SQLiteDatabase db) {

        // Emptying the table first is required, because insertDefaultTeleHealthSystemUrls only
        // inserts into an empty table; afterwards it matches the current DbConst lists.
        db.delete("tele_health_system_url", null, null);
        insertDefaultTeleHealthSystemUrls(db);
    }

    private void upgradeToVersionTo5(SQLiteDatabase db) {
        // Same reload as upgradeToVersion1To2, run for any old version below 6.
        db.delete("tele_health_system_url", null, null);
        insertDefaultTeleHealthSystemUrls(db);
    }

    private void updateDefaultUrlToHttps() {
        String patientID = (String)SharePreferencesUtils.getValueFromSharedPreferences(
                mContext, "TELEHEALTH_URL", "");
        if (!patientID.contains("https")) {
            if (patientID.contains("http")) {
                patientID = patientID.replace("http", "https");
                SharePreferencesUtils.setValueToSharedPreferences(
                        mContext, "TELEHEALTH_URL", patientID);
                String patientID1 = (String)SharePreferencesUtils.getValueFromSharedPreferences(
                        mContext, "TELEHEALTH_URL", "");
            }
        }
    }

    private void updateDefaultUrlToDefaultSetting() {
        String patientID = (String)SharePreferencesUtils.getValueFromSharedPreferences(
                mContext, "TELEHEALTH_URL", "");
        String setPid = "";
        if (patientID.contains("https://")) {
            setPid = patientID.replace("https://", "");
        } else if (patientID.contains("http://")) {
            setPid = patientID.replace("http://", "");
        } else {
            setPid = patientID;
        }

        // Store the default URL whose host part matches the saved one, ignoring the scheme
        for (int i = 0; i < DbConst.TELE_HEALTH_URLS.length; i++) {
            // Each default is stripped of its scheme the same way before comparing.
            String str = "";
            if (DbConst.TELE_HEALTH_URLS[i].contains("https://")) {
                str = DbConst.TELE_HEALTH_URLS[i].replace("https://", "");
            } else if (DbConst.TELE_HEALTH_URLS[i].contains("http://")) {
                str = DbConst.TELE_HEALTH_URLS[i].replace("http://", "");
            } else {
                str = DbConst.TELE_HEALTH_URLS[i];
            }
            if (setPid.equals(str)) {
                SharePreferencesUtils.setValueToSharedPreferences(
                        mContext, "TELEHEALTH_URL", DbConst.TELE_HEALTH_URLS[i]);
            }
        }

        String patientID1 = (String)SharePreferencesUtils.getValueFromSharedPreferences(
                mContext, "TELEHEALTH_URL", "");
    }
}
