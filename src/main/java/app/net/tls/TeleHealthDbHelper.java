/*
 * Creates, seeds and upgrades the app's SQLite database through SQLiteOpenHelper, and keeps the
 * telehealth URL preferences in line with the default URL list from DbConst. onCreate executes a
 * block of CREATE TABLE IF NOT EXISTS statements, then seeds the setting and
 * tele_health_system_url tables when they are empty. onUpgrade runs version-gated steps that wipe
 * and reseed the URL table, then calls onCreate to add any missing tables. Preference reads and
 * writes go through the Context stored at construction. Callers share one helper through
 * getInstance, and SQLiteOpenHelper calls onCreate or onUpgrade when a database is first obtained
 * from the helper.
 */
package app.net.tls;

import com.cyrobex.tdlink.cs.constant.DbConst;
import app.util.BluetoothHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class TeleHealthDbHelper extends SQLiteOpenHelper {

    /**
     * Supplies the preference store for updateTelehealthUrl and resetTelehealthUrls; it holds the
     * Context the constructor received.
     */
    public Context context;
    /**
     * Shared helper built lazily by getInstance; null until the first call.
     */
    public static TeleHealthDbHelper instance = null;

    public TeleHealthDbHelper(Context context) {
        // The database file is TDLink.db at schema version 11. A device holding a lower stored
        // version gets onUpgrade with that version as oldVersion, so raising this number must go
        // with a new step there. The null factory selects the default cursor factory.
        super(context, "TDLink.db", null, 11);
        this.context = context;
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers here. Only the
     * Context passed on that first call is kept; once instance is set, later arguments are
     * ignored.
     */
    public synchronized static TeleHealthDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TeleHealthDbHelper(context);
        }
        return instance;
    }

    /**
     * Called by SQLiteOpenHelper when no database exists yet, and called again at the end of
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Statements are joined into one string and separated only by semicolons, so no
            // statement may contain a semicolon inside a literal or default value. IF NOT EXISTS
            // lets this whole block run again from onUpgrade without failing on tables that
            // already exist, but it never changes the columns of an existing table.
            String sql = " CREATE TABLE IF NOT EXISTS medical_record ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        m_type INTEGER          NOT NULL DEFAULT 0,                        " +
                    "                        m_datetime INTEGER          NOT NULL,                                  " +
                    "                        value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        value_5 REAL             DEFAULT 0,                                 " +
                    "                        measure_slot INTEGER,                                                    " +
                    "                        meter_profile_id INTEGER          NOT NULL,                                  " +
                    "                        meter_device_id TEXT		        NOT NULL,                                  " +
                    "                        raw_data TEXT,                                                       " +
                    "                        rec_status INTEGER          NOT NULL DEFAULT 0," +
                    "		                   isdemo INTEGER          NOT NULL DEFAULT 0 );                       " +
                    " CREATE TABLE IF NOT EXISTS all_medical_record ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        bp_mtype INTEGER          NOT NULL,                                  " +
                    "                        bg_mtype INTEGER          NOT NULL,                                  " +
                    "                        ws_mtype INTEGER          NOT NULL,                                  " +
                    "                        tm_mtype INTEGER          NOT NULL,                                  " +
                    "                        po_mtype INTEGER          NOT NULL,                                  " +
                    "                        m_datetime INTEGER          NOT NULL,                                  " +
                    "                        bp_datetime INTEGER          NOT NULL,                                  " +
                    "                        bg_datetime INTEGER          NOT NULL,                                  " +
                    "                        ws_datetime INTEGER          NOT NULL,                                  " +
                    "                        tm_datetime INTEGER          NOT NULL,                                  " +
                    "                        po_datetime INTEGER          NOT NULL,                                  " +
                    "                        ketone_datetime INTEGER          NOT NULL,                                  " +
                    "                        hct_datetime INTEGER          NOT NULL,                                  " +
                    "                        hb_datetime INTEGER          NOT NULL,                                  " +
                    "                        chol_datetime INTEGER          NOT NULL,                                  " +
                    "                        ua_datetime INTEGER          NOT NULL,                                  " +
                    "                        bp_device_id INTEGER          NOT NULL,								   " +
                    "					     bg_device_id INTEGER          NOT NULL,								   " +
                    "					     ws_device_id INTEGER          NOT NULL,								   " +
                    "					     tm_device_id INTEGER          NOT NULL,								   " +
                    "					     po_device_id INTEGER          NOT NULL,								   " +
                    "					     ketone_device_id INTEGER          NOT NULL,								   " +
                    "					     hct_device_id INTEGER          NOT NULL,								   " +
                    "					     hb_device_id INTEGER          NOT NULL,								   " +
                    "					     chol_device_id INTEGER          NOT NULL,								   " +
                    "					     ua_device_id INTEGER          NOT NULL,								   " +
                    "					     bp_device_type TEXT		        NOT NULL,								   " +
                    "					     bg_device_type TEXT             NOT NULL,								   " +
                    "					     ws_device_type TEXT             NOT NULL,								   " +
                    "					     tm_device_type TEXT             NOT NULL,								   " +
                    "					     po_device_type TEXT             NOT NULL,								   " +
                    "					     ketone_device_type TEXT             NOT NULL,								   " +
                    "					     hct_device_type TEXT             NOT NULL,								   " +
                    "					     hb_device_type TEXT             NOT NULL,								   " +
                    "					     chol_device_type TEXT             NOT NULL,								   " +
                    "					     ua_device_type TEXT             NOT NULL,									   " +
                    "					     nurse_id TEXT   		        NOT NULL,                                  " +
                    "                        patient_id TEXT		            NOT NULL,                                  " +
                    "                        height REAL		            NOT NULL,                                  " +
                    "                        resp_rate INTEGER          NOT NULL,                                  " +
                    "                        bp_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bp_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bp_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bp_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bp_value_5 REAL             DEFAULT 0,                                 " +
                    "                        bg_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bg_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bg_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bg_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        bg_value_5 REAL             DEFAULT 0,                                 " +
                    "                        bg_value_6 REAL             DEFAULT 0,                                 " +
                    "                        ws_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ws_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ws_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ws_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ws_value_5 REAL             DEFAULT 0,                                 " +
                    "                        tm_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        tm_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        tm_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        tm_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        tm_value_5 REAL             DEFAULT 0,                                 " +
                    "                        po_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        po_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        po_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        po_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        po_value_5 REAL             DEFAULT 0,                                 " +
                    "                        ketone_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ketone_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ketone_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ketone_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ketone_value_5 REAL             DEFAULT 0,                                 " +
                    "                        hct_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hct_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hct_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hct_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hct_value_5 REAL             DEFAULT 0,                                 " +
                    "                        hct_value_6 REAL             DEFAULT 0,                                 " +
                    "                        hb_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hb_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hb_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hb_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        hb_value_5 REAL             DEFAULT 0,                                 " +
                    "                        chol_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        chol_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        chol_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        chol_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        chol_value_5 REAL             DEFAULT 0,                                 " +
                    "                        ua_value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ua_value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ua_value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ua_value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "                        ua_value_5 REAL             DEFAULT 0,                                 " +
                    "                        measure_slot INTEGER,                                                    " +
                    "                        meter_profile_id INTEGER          NOT NULL,                                  " +
                    "                        raw_data TEXT,                                                       " +
                    "                        rec_status INTEGER          NOT NULL DEFAULT 0," +
                    "		                   isdemo INTEGER          NOT NULL DEFAULT 0 );                       " +
                    "" +
                    " CREATE TABLE IF NOT EXISTS setting ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        conf_name TEXT             NOT NULL UNIQUE,                           " +
                    "                        conf_value_type INTEGER          NOT NULL,                                  " +
                    "                        conf_int_value INTEGER,                                                    " +
                    "                        conf_str_value TEXT,                                                       " +
                    "                        conf_ft_value REAL,                                                       " +
                    "                        conf_byte_value BLOB                                                      " +
                    " );                                                      " +
                    " CREATE TABLE IF NOT EXISTS meter_profile ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        device_type TEXT        	    NOT NULL,                                  " +
                    "                        device_id TEXT             NOT NULL,                                  " +
                    "                        device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "                        last_import BLOB                                                      " +
                    " );                                                      " +
                    " CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        device_type TEXT        	    NOT NULL,                                  " +
                    "                        device_id TEXT             NOT NULL,                                  " +
                    "                        device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "                        last_import BLOB                                                      " +
                    " );                                                      " +
                    " CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
                    "                        _id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                    "                        site_name TEXT             NOT NULL,                                  " +
                    "                        url TEXT             NOT NULL,                                  " +
                    "                        encryption INTEGER          NOT NULL DEFAULT 1,                        " +
                    "                        encryption_key BLOB );                                              ";


            // execSQL runs one statement per call, hence the split. The piece after the final
            // semicolon is only whitespace and is skipped by the blank check below.
            String[] sqlList = sql.split(";");

            for (String sqlStatment : sqlList) {
                if (!"".equals(sqlStatment.trim())) {
                    db.execSQL(sqlStatment);
                }
            }
            // Seeding runs after all tables exist, since both methods query their table first;
            // each inserts only when its table is empty, so reruns add nothing.
            insertDefaultSettings(db);
            insertDefaultUrls(db);
        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The steps are separate if checks, not else-ifs, so an old database runs every step whose
     * bound exceeds its version. Example: oldVersion 5 skips the first block, then runs the <6, <7
     * and <11 blocks, reseeding the URL table three times, and finally onCreate. newVersion is not
     * read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 4) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }
            // Any version below 4 also passes this check, so such databases reseed twice before
            // reaching this block's preference update.
            if (oldVersion < 6) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
                // Runs after the reseed, but it reads only the DbConst URL array and preferences,
                // not the table.
                updateTelehealthUrl();
            }

            if (oldVersion < 7) {
                // Also runs the alter and settings statements from DbConst. Failures there
                // are logged, not thrown.
                resetTelehealthUrls(db);
            }

            // Every database below 11 ends with the current default URL rows; versions 7 through
            // 10 get only this reseed before onCreate.
            if(oldVersion < 11) {
                db.delete("tele_health_system_url", null, null);
                insertDefaultUrls(db);
            }

            // Adds any table missing from the old schema and seeds settings or URLs only if those
            // tables are empty. Tables that already exist keep their columns, so column additions
            // must come from separate ALTER statements such as DbConst.ALTER_TABLE_SQL.
            onCreate(db);
        } catch (SQLException e) {
            Log.e("DbHelper", e.getMessage(), e);
            throw e;
        }

    }

    // Replaces the stored telehealth URL with the default URL it matches, ignoring the scheme
    public final void updateTelehealthUrl() {
        // The cast assumes the value stored under TELEHEALTH_URL is a String.
        String existUrl = (String) BluetoothHelper.getPreference(context, "TELEHEALTH_URL", "");
        if (existUrl.contains("https://")) {
            existUrl = existUrl.replace("https://", "");
        } else if (existUrl.contains("http://")) {
            existUrl = existUrl.replace("http://", "");
        }

        // Each default is stripped the same way, so a stored URL that differs only in http versus
        // https still matches.
        for (int i = 0; i < DbConst.TELE_HEALTH_URLS.length; i++) {
            String url = DbConst.TELE_HEALTH_URLS[i];
            if (url.contains("https://")) {
                url = url.replace("https://", "");
            } else if (url.contains("http://")) {
                url = url.replace("http://", "");
            }
            if (existUrl.equals(url)) {
                // Writes the default with its original scheme, not the stripped comparison string.
                BluetoothHelper.putPreference(context, "TELEHEALTH_URL", DbConst.TELE_HEALTH_URLS[i]);
            }
        }

        existUrl = (String) BluetoothHelper.getPreference(context, "TELEHEALTH_URL", "");

    }

    public final void insertDefaultSettings(SQLiteDatabase db) {
        // Only the row count matters. Any existing row, even one, skips all seeding, so a partly
        // filled table is not completed here.
        Cursor cursor = db.query("setting", new String[]{"_id"}, null, null, null, null, null);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        cursor.close();
        if (rowCount <= 0) {
            // Eleven rows, each typed 1 and holding its value as text in conf_str_value. The three
            // flags start at '1' and the eight unit settings at '0'. conf_name is UNIQUE, so
            // inserting while one of these names already existed would throw.
            String insertSettingsSql =
                    " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('AUTO_UPLOAD', 1, '1');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('DEL_AFTER_IMPORT', 1, '1');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('DEL_AFTER_UPLOAD', 1, '1');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('HEIGHT_UNIT', 1, '0');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('WEIGHT_UNIT', 1, '0');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('GLUCOSE_UNIT', 1, '0');" +
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('PRESSURE_UNIT', 1, '0');"+
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('TM_UNIT', 1, '0');"+
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('KETONE_UNIT', 1, '0');"+
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('CHOL_UNIT', 1, '0');"+
                            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value) " +
                            " VALUES('UA_UNIT', 1, '0');";

            // Same split-and-skip-blank pattern as onCreate; the text after the last semicolon is
            // empty.
            String[] stmtList = insertSettingsSql.split(";");
            for (String sqlAtom : stmtList) {
                if (!"".equals(sqlAtom.trim())) {
                    db.execSQL(sqlAtom);
                }
            }
        }

    }

    public final void insertDefaultUrls(SQLiteDatabase db) {
        // Same emptiness guard as insertDefaultSettings, so callers that want fresh defaults must
        // delete all rows first, as onUpgrade and resetTelehealthUrls do.
        Cursor cursor = db.query("tele_health_system_url", new String[]{"_id"}, null, null, null, null, null);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        cursor.close();
        if (rowCount <= 0) {
            // The bound comes from the site names, so the URLs, flags and keys need at least
            // as many entries or the loop throws.
            for (int k = 0, size = DbConst.TELE_HEALTH_SITE_NAMES.length; k < size; k++) {
                // Row k pairs the k-th entry of each DbConst array or list, so the entries must
                // stay in the same order across all four.
                ContentValues values = new ContentValues();
                values.put("site_name", DbConst.TELE_HEALTH_SITE_NAMES[k]);
                values.put("url", DbConst.TELE_HEALTH_URLS[k]);
                values.put("encryption", Integer.valueOf(DbConst.TELE_HEALTH_ENCRYPTIONS[k]));
                values.put("encryption_key", DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(k));
                // insertOrThrow raises SQLException on failure instead of returning -1. onCreate
                // and onUpgrade log it and rethrow it, including when it comes through
                // resetTelehealthUrls, whose try does not cover this call.
                db.insertOrThrow("tele_health_system_url", null, values);
            }
        }
    }

    // Reloads the default URLs, clears a stored non-custom site and applies the schema update statements
    public final void resetTelehealthUrls(SQLiteDatabase db){
        // Runs before the preference check, so the URL table is reseeded whatever site is stored.
        db.delete("tele_health_system_url", null, null);
        insertDefaultUrls(db);
        // Converting through toString and parseBoolean accepts a stored Boolean or a String.
        // Anything other than text equal to true, ignoring case, reads as false.
        boolean isCustom = Boolean.parseBoolean(BluetoothHelper.getPreference(context, "IS_CUSTOM_TELEHEALTH_URL", Boolean.valueOf(false)).toString());
        // Compared below with equals, so matching is exact and case-sensitive.
        String siteName = BluetoothHelper.getPreference(context, "TELEHEALTH_SITE_NAME", "").toString();

        // A custom URL or either named site keeps its stored URL and name; every other site has
        // both preferences cleared.
        if (isCustom || siteName.equals("Example Health US") || siteName.equals("Example Health Demo")) {
            // do nothing
        } else {
            BluetoothHelper.putPreference(context, "TELEHEALTH_URL", "");
            BluetoothHelper.putPreference(context, "TELEHEALTH_SITE_NAME", "");
        }

        // Both loops share one try. The first failing statement skips the rest of its array and
        // every settings insert after it, and statements that already ran are not undone here.
        try {
            for (String updateSql : DbConst.ALTER_TABLE_SQL) {
                db.execSQL(updateSql);
            }
            // These run only after every alter statement has succeeded.
            for (String insertSql : DbConst.INSERT_SETTING_SQL) {
                db.execSQL(insertSql);
            }
        }catch (Exception e){
            // Only the message is logged, with no stack trace, and onUpgrade continues with its
            // remaining steps.
            Log.e("DbHelper", "update sql exception: "+e.getMessage());
        }
    }
}
