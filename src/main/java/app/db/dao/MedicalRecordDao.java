/*
 * Reads, updates and deletes rows of the all_medical_record table, where each row holds
 * timestamps, device ids, device types and numbered values for ten measurement kinds (bp, bg, ws,
 * tm, po, ketone, hct, hb, chol, ua), along with nurse, patient and status columns. toRecord turns
 * the current cursor row into a MeterRecord, and getColumnNames lists the 98 columns it reads, so
 * a cursor given to toRecord must carry every one of them. queryRecords instead joins each row
 * with a demo or a regular meter profile table and returns flat Object arrays. The rec_status flag
 * links the methods: markRecordDeleted sets it to 1, queryRecords keeps only rows at 0, and
 * deleteRecords removes rows by its value.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.upload.model.MeterRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static app.util.ValueHelper.addFourStrings;
import static app.util.ValueHelper.getDoubleColumn;
import static app.util.ValueHelper.getIntColumn;
import static app.util.ValueHelper.getLongColumn;
import static app.util.ValueHelper.listOfFive;

/**
 * Table access built on TableDao, whose update, delete, rawQuery and joinColumns are called below.
 * update and delete are given no table name here, so they rely on the name handed to super;
 * rawQuery takes its full SQL text instead.
 */
public class MedicalRecordDao extends TableDao {

    public MedicalRecordDao(SQLiteDatabase db) {
        // The table name is fixed to all_medical_record. The SQL in queryRecords spells out that
        // same name, so a rename must change both places.
        super(db, "all_medical_record");
    }

    // A stored device id of "0" is reported as the sixteen-digit zero id.
    public final String formatDeviceId(String deviceId) {
        // Precondition: deviceId must not be null, because equals is called on it; a NULL device
        // id column read by toRecord makes this throw NullPointerException. Only the exact string
        // "0" is replaced, so "00" or " 0" pass through unchanged.
        return deviceId.equals("0") ? "0000000000000000" : deviceId;
    }

    /**
     * Copies the cursor's current row into a new MeterRecord, looking up each column by name with
     * getColumnIndexOrThrow. The cursor must already be positioned on a row and must contain all
     * 98 names from getColumnNames; otherwise an IllegalArgumentException is thrown for the first
     * missing one. The order of columns in the cursor does not matter. The record's field letters
     * do not follow the column order, so match fields to columns by the names read here.
     */
    public final MeterRecord toRecord(Cursor cursor) {
        MeterRecord record = new MeterRecord();
        record.countA = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        record.stampB = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
        record.stampC = cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime"));
        record.stampD = cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime"));
        record.stampE = cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime"));
        record.stampF = cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime"));
        record.stampG = cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime"));
        record.stampH = cursor.getLong(cursor.getColumnIndexOrThrow("ketone_datetime"));
        record.stampI = cursor.getLong(cursor.getColumnIndexOrThrow("hct_datetime"));
        record.stampJ = cursor.getLong(cursor.getColumnIndexOrThrow("hb_datetime"));
        record.stampK = cursor.getLong(cursor.getColumnIndexOrThrow("chol_datetime"));
        record.stampL = cursor.getLong(cursor.getColumnIndexOrThrow("ua_datetime"));
        // All ten device id columns pass through formatDeviceId, so a stored "0" becomes the
        // sixteen-zero id. The hct, hb, chol and ua ids land in lower-case fields textm to textp
        // rather than continuing on from textF.
        record.textA = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
        record.textB = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
        record.textC = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
        record.textD = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
        record.textE = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
        record.textF = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ketone_device_id")));
        record.textm = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("hct_device_id")));
        record.textn = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("hb_device_id")));
        record.texto = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("chol_device_id")));
        record.textp = formatDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ua_device_id")));
        // nurse_id and patient_id are copied as read, with no formatting. They are null when the
        // column is NULL, since Cursor.getString returns null for NULL values.
        record.textL = cursor.getString(cursor.getColumnIndexOrThrow("nurse_id"));
        record.textM = cursor.getString(cursor.getColumnIndexOrThrow("patient_id"));
        record.measureN = cursor.getDouble(cursor.getColumnIndexOrThrow("height"));
        // resp_rate is read as a whole number with getLong into a stamp field, unlike height on
        // the line before, which is read as a double.
        record.stampO = cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate"));
        record.measureP = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1"));
        record.measureQ = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2"));
        record.measureR = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3"));
        record.measureS = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4"));
        record.measureT = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5"));
        // bg has six value columns, as does hct further down; the other eight kinds have five
        // each.
        record.measureU = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1"));
        record.measureV = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2"));
        record.measureW = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3"));
        record.measureX = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4"));
        record.measureY = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5"));
        record.measureZ = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_6"));
        record.amounta = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1"));
        record.amountb = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2"));
        record.amountc = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3"));
        record.amountd = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4"));
        record.amounte = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5"));
        record.amountf = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1"));
        record.amountg = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2"));
        record.amounth = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3"));
        record.amounti = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4"));
        record.amountj = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5"));
        record.amountk = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1"));
        record.amountl = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2"));
        record.amountm = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3"));
        record.amountn = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4"));
        record.amounto = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5"));
        record.amountp = cursor.getDouble(cursor.getColumnIndexOrThrow("ketone_value_1"));
        record.amountq = cursor.getDouble(cursor.getColumnIndexOrThrow("ketone_value_2"));
        record.amountr = cursor.getDouble(cursor.getColumnIndexOrThrow("ketone_value_3"));
        record.amounts = cursor.getDouble(cursor.getColumnIndexOrThrow("ketone_value_4"));
        record.amountt = cursor.getDouble(cursor.getColumnIndexOrThrow("ketone_value_5"));
        record.amountu = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_1"));
        record.amountv = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_2"));
        record.amountw = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_3"));
        record.amountx = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_4"));
        record.amounty = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_5"));
        record.amountz = cursor.getDouble(cursor.getColumnIndexOrThrow("hct_value_6"));
        record.amountA = cursor.getDouble(cursor.getColumnIndexOrThrow("hb_value_1"));
        record.amountB = cursor.getDouble(cursor.getColumnIndexOrThrow("hb_value_2"));
        record.amountC = cursor.getDouble(cursor.getColumnIndexOrThrow("hb_value_3"));
        record.amountD = cursor.getDouble(cursor.getColumnIndexOrThrow("hb_value_4"));
        record.amountE = cursor.getDouble(cursor.getColumnIndexOrThrow("hb_value_5"));
        record.amountF = cursor.getDouble(cursor.getColumnIndexOrThrow("chol_value_1"));
        record.amountG = cursor.getDouble(cursor.getColumnIndexOrThrow("chol_value_2"));
        record.amountH = cursor.getDouble(cursor.getColumnIndexOrThrow("chol_value_3"));
        record.amountI = cursor.getDouble(cursor.getColumnIndexOrThrow("chol_value_4"));
        record.amountJ = cursor.getDouble(cursor.getColumnIndexOrThrow("chol_value_5"));
        record.amountK = cursor.getDouble(cursor.getColumnIndexOrThrow("ua_value_1"));
        record.amountL = cursor.getDouble(cursor.getColumnIndexOrThrow("ua_value_2"));
        record.amountM = cursor.getDouble(cursor.getColumnIndexOrThrow("ua_value_3"));
        record.amountN = cursor.getDouble(cursor.getColumnIndexOrThrow("ua_value_4"));
        record.amountO = cursor.getDouble(cursor.getColumnIndexOrThrow("ua_value_5"));
        // Row-level fields follow: the measurement slot, the meter_profile_id that queryRecords
        // joins on, the raw_data text, rec_status (this class writes 1 and filters on 0 or 1) and
        // the isdemo flag.
        record.countP = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
        record.countQ = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
        record.textR = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
        record.countS = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
        record.countT = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
        record.textq = cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type"));
        record.textr = cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type"));
        record.texts = cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type"));
        record.textt = cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type"));
        record.textu = cursor.getString(cursor.getColumnIndexOrThrow("po_device_type"));
        record.textv = cursor.getString(cursor.getColumnIndexOrThrow("ketone_device_type"));
        record.textw = cursor.getString(cursor.getColumnIndexOrThrow("hct_device_type"));
        record.textx = cursor.getString(cursor.getColumnIndexOrThrow("hb_device_type"));
        record.texty = cursor.getString(cursor.getColumnIndexOrThrow("chol_device_type"));
        record.textz = cursor.getString(cursor.getColumnIndexOrThrow("ua_device_type"));
        // Only five mtype columns are read, for bp, bg, ws, tm and po; ketone, hct, hb, chol and
        // ua have no mtype column in this table's list.
        record.countG = cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype"));
        record.countH = cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype"));
        record.countI = cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype"));
        record.countJ = cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype"));
        record.countK = cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype"));
        return record;
    }

    /**
     * Returns a new list of exactly the column names that toRecord reads. It is built from 5 names
     * via listOfFive, 23 batches of four via addFourStrings and one final add: 5 + 23 × 4 + 1 = 98
     * names. listOfFive must return a list that accepts add, because every later call appends to
     * it. Adding a column to toRecord without adding it here, or the reverse, makes toRecord throw
     * on such a cursor or leaves the column unread.
     */
    public final List<String> getColumnNames() {
        List<String> names = listOfFive("_id", "m_datetime", "bp_datetime", "bg_datetime", "ws_datetime");
        addFourStrings(names, "tm_datetime", "po_datetime", "ketone_datetime", "hct_datetime");
        addFourStrings(names, "hb_datetime", "chol_datetime", "ua_datetime", "bp_device_id");
        addFourStrings(names, "bg_device_id", "ws_device_id", "tm_device_id", "po_device_id");
        addFourStrings(names, "ketone_device_id", "hct_device_id", "hb_device_id", "chol_device_id");
        addFourStrings(names, "ua_device_id", "nurse_id", "patient_id", "height");
        addFourStrings(names, "resp_rate", "bp_value_1", "bp_value_2", "bp_value_3");
        addFourStrings(names, "bp_value_4", "bp_value_5", "bg_value_1", "bg_value_2");
        addFourStrings(names, "bg_value_3", "bg_value_4", "bg_value_5", "bg_value_6");
        addFourStrings(names, "ws_value_1", "ws_value_2", "ws_value_3", "ws_value_4");
        addFourStrings(names, "ws_value_5", "tm_value_1", "tm_value_2", "tm_value_3");
        addFourStrings(names, "tm_value_4", "tm_value_5", "po_value_1", "po_value_2");
        addFourStrings(names, "po_value_3", "po_value_4", "po_value_5", "ketone_value_1");
        addFourStrings(names, "ketone_value_2", "ketone_value_3", "ketone_value_4", "ketone_value_5");
        addFourStrings(names, "hct_value_1", "hct_value_2", "hct_value_3", "hct_value_4");
        addFourStrings(names, "hct_value_5", "hct_value_6", "hb_value_1", "hb_value_2");
        // Here the ua values come before the chol values, the reverse of the order in toRecord.
        // This is harmless because toRecord looks each column up by name.
        addFourStrings(names, "hb_value_3", "hb_value_4", "hb_value_5", "ua_value_1");
        addFourStrings(names, "ua_value_2", "ua_value_3", "ua_value_4", "ua_value_5");
        addFourStrings(names, "chol_value_1", "chol_value_2", "chol_value_3", "chol_value_4");
        addFourStrings(names, "chol_value_5", "measure_slot", "meter_profile_id", "raw_data");
        addFourStrings(names, "rec_status", "isdemo", "bp_device_type", "bg_device_type");
        addFourStrings(names, "ws_device_type", "tm_device_type", "po_device_type", "ketone_device_type");
        addFourStrings(names, "hct_device_type", "hb_device_type", "chol_device_type", "ua_device_type");
        addFourStrings(names, "bp_mtype", "bg_mtype", "ws_mtype", "tm_mtype");
        names.add("po_mtype");
        return names;
    }

    /**
     * Soft delete: sets rec_status to 1 on the row whose _id matches and leaves the row in the
     * table. queryRecords then skips that row, and deleteRecords(demo, true) is the call that
     * later removes rows carrying this value.
     */
    public void markRecordDeleted(int id) {
        HashMap<String, Object> params = new HashMap<>();
        // The new value is put in as Integer 1, while the where values are strings; String.valueOf
        // turns an id of 42 into "42".
        params.put("rec_status", 1);
        HashMap<String, String> where = new HashMap<>();
        where.put("_id", String.valueOf(id));
        update(params, where);
    }

    /**
     * Removes one row outright, whatever its rec_status. It passes both the demo flag and the id
     * to delete as conditions; for example, deleteRecord(false, 7) sends isdemo "0" and _id "7".
     */
    public void deleteRecord(boolean demo, int id) {
        HashMap<String, String> params;
        params = new HashMap<>();
        params.put("isdemo", demo ? "1" : "0");
        params.put("_id", String.valueOf(id));
        delete(params);
    }

    /**
     * Bulk removal by a pair of flags, where uploaded picks the rec_status value.
     * deleteRecords(true, true) targets demo rows at rec_status 1, the value markRecordDeleted
     * writes, while deleteRecords(false, false) targets non-demo rows still at 0.
     */
    public void deleteRecords(boolean demo, boolean uploaded) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isdemo", demo ? "1" : "0");
        params.put("rec_status", uploaded ? "1" : "0");
        delete(params);
    }

    // Rows joined with their meter profile; skips deleted rows and bg_value_1 of 1000 or more.
    public List<Object[]> queryRecords(boolean demo) {
        // Holds the values for the ? placeholders in order; the SQL below has only one
        // placeholder, for isdemo.
        List<String> args = new ArrayList<>();
        // Record columns carry the all_medical_record prefix because the joined profile table also
        // has an _id column, which would make a bare _id ambiguous once the tables are joined.
        List<String> columns = listOfFive(
            "all_medical_record._id",
            "all_medical_record.m_datetime",
            "all_medical_record.bp_datetime",
            "all_medical_record.bg_datetime",
            "all_medical_record.ws_datetime"
        );
        addFourStrings(columns, "all_medical_record.tm_datetime", "all_medical_record.po_datetime", "all_medical_record.ketone_datetime", "all_medical_record.hct_datetime");
        addFourStrings(columns, "all_medical_record.hb_datetime", "all_medical_record.chol_datetime", "all_medical_record.ua_datetime", "all_medical_record.bp_device_id");
        addFourStrings(columns, "all_medical_record.bg_device_id", "all_medical_record.ws_device_id", "all_medical_record.tm_device_id", "all_medical_record.po_device_id");
        addFourStrings(columns, "all_medical_record.ketone_device_id", "all_medical_record.hct_device_id", "all_medical_record.hb_device_id", "all_medical_record.chol_device_id");
        addFourStrings(columns, "all_medical_record.ua_device_id", "all_medical_record.nurse_id", "all_medical_record.patient_id", "all_medical_record.height");
        addFourStrings(columns, "all_medical_record.resp_rate", "all_medical_record.bp_value_1", "all_medical_record.bp_value_2", "all_medical_record.bp_value_3");
        addFourStrings(columns, "all_medical_record.bp_value_4", "all_medical_record.bp_value_5", "all_medical_record.bg_value_1", "all_medical_record.bg_value_2");
        addFourStrings(columns, "all_medical_record.bg_value_3", "all_medical_record.bg_value_4", "all_medical_record.bg_value_5", "all_medical_record.bg_value_6");
        addFourStrings(columns, "all_medical_record.ws_value_1", "all_medical_record.ws_value_2", "all_medical_record.ws_value_3", "all_medical_record.ws_value_4");
        addFourStrings(columns, "all_medical_record.ws_value_5", "all_medical_record.tm_value_1", "all_medical_record.tm_value_2", "all_medical_record.tm_value_3");
        addFourStrings(columns, "all_medical_record.tm_value_4", "all_medical_record.tm_value_5", "all_medical_record.po_value_1", "all_medical_record.po_value_2");
        addFourStrings(columns, "all_medical_record.po_value_3", "all_medical_record.po_value_4", "all_medical_record.po_value_5", "all_medical_record.ketone_value_1");
        addFourStrings(columns, "all_medical_record.ketone_value_2", "all_medical_record.ketone_value_3", "all_medical_record.ketone_value_4", "all_medical_record.ketone_value_5");
        addFourStrings(columns, "all_medical_record.hct_value_1", "all_medical_record.hct_value_2", "all_medical_record.hct_value_3", "all_medical_record.hct_value_4");
        addFourStrings(columns, "all_medical_record.hct_value_5", "all_medical_record.hct_value_6", "all_medical_record.hb_value_1", "all_medical_record.hb_value_2");
        addFourStrings(columns, "all_medical_record.hb_value_3", "all_medical_record.hb_value_4", "all_medical_record.hb_value_5", "all_medical_record.chol_value_1");
        addFourStrings(columns, "all_medical_record.chol_value_2", "all_medical_record.chol_value_3", "all_medical_record.chol_value_4", "all_medical_record.chol_value_5");
        addFourStrings(columns, "all_medical_record.ua_value_1", "all_medical_record.ua_value_2", "all_medical_record.ua_value_3", "all_medical_record.ua_value_4");
        columns.add("all_medical_record.ua_value_5");
        columns.add("all_medical_record.measure_slot");
        // The profile's device_type and device_id are the only columns taken from the joined
        // table. Their prefix uses the same demo test as the LEFT JOIN clause, so it always names
        // the table that is actually joined.
        columns.add((demo ? "demo_meter_profile" : "meter_profile") + "." + "device_type");
        columns.add((demo ? "demo_meter_profile" : "meter_profile") + "." + "device_id");
        addFourStrings(columns, "all_medical_record.bp_device_type", "all_medical_record.bg_device_type", "all_medical_record.ws_device_type", "all_medical_record.tm_device_type");
        addFourStrings(columns, "all_medical_record.po_device_type", "all_medical_record.ketone_device_type", "all_medical_record.hct_device_type", "all_medical_record.hb_device_type");
        addFourStrings(columns, "all_medical_record.chol_device_type", "all_medical_record.ua_device_type", "all_medical_record.bp_mtype", "all_medical_record.bg_mtype");
        // rec_status is selected last. raw_data, meter_profile_id and isdemo are not selected, so
        // they cannot be read from this result.
        addFourStrings(columns, "all_medical_record.ws_mtype", "all_medical_record.tm_mtype", "all_medical_record.po_mtype", "all_medical_record.rec_status");

        // joinColumns turns the list into the select text. The 97 entries are 5 + 18 × 4 from the
        // first batches, 4 single adds, and 4 × 4 from the last batches.
        String cols = joinColumns(columns);
        // The LEFT JOIN keeps records whose meter_profile_id has no matching profile row; for
        // those, device_type and device_id come back NULL and are read as null strings. WHERE 1 =
        // 1 lets each later condition be appended starting with AND.
        String sql = " SELECT " + cols
                + " FROM all_medical_record"
                + " LEFT JOIN " + (demo ? "demo_meter_profile" : "meter_profile")
                + " ON all_medical_record.meter_profile_id = " + (demo ? "demo_meter_profile" : "meter_profile") + "." + "_id"
                + " WHERE 1 = 1 " + " AND isdemo = ? ";
        // The demo flag is bound through the placeholder as "1" or "0" rather than written into
        // the SQL text.
        args.add(demo ? "1" : "0");
        // Fixed filters. Rows with bg_value_1 of 1000 or more are dropped, so 999.9 passes and
        // 1000 does not; a NULL bg_value_1 also fails the comparison and is dropped. Only rows at
        // rec_status 0 are returned, so rows marked by markRecordDeleted never appear.
        sql = sql + " AND all_medical_record.bg_value_1 < 1000 " + " AND all_medical_record.rec_status = 0 ";

        // Result columns are then looked up by bare names such as "_id" and "device_id", which
        // depends on the result column names carrying no table prefix.
        Cursor cursor = rawQuery(sql, args);
        List<Object[]> records = new ArrayList<>();
        // Each row becomes one array whose meaning is fixed by position alone, so the order below
        // is the contract. Index 0 is _id, indexes 42 and 43 are the profile's device_type and
        // device_id, and index 54 is rec_status.
        while (cursor.moveToNext()) {
            // Indexes 1 to 54 cover the bp, bg, ws, tm and po columns, together with nurse,
            // patient, height, resp_rate, slot and profile data. Indexes 55 to 69 hold the ketone,
            // hct, hb, chol and ua timestamps, ids and types, index 70 is bg_value_6, and 71 to 96
            // hold the later kinds' values. Within each kind, values 4 and 5 go through
            // getIntColumn and the others through getDoubleColumn.
            records.add(new Object[]{
                getIntColumn(cursor, "_id"),
                getLongColumn(cursor, "m_datetime"),
                getLongColumn(cursor, "bp_datetime"),
                getLongColumn(cursor, "bg_datetime"),
                getLongColumn(cursor, "ws_datetime"),
                getLongColumn(cursor, "tm_datetime"),
                getLongColumn(cursor, "po_datetime"),
                cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("patient_id")),
                getDoubleColumn(cursor, "height"),
                getLongColumn(cursor, "resp_rate"),
                getDoubleColumn(cursor, "bp_value_1"),
                getDoubleColumn(cursor, "bp_value_2"),
                getDoubleColumn(cursor, "bp_value_3"),
                getIntColumn(cursor, "bp_value_4"),
                getIntColumn(cursor, "bp_value_5"),
                getDoubleColumn(cursor, "bg_value_1"),
                getDoubleColumn(cursor, "bg_value_2"),
                getDoubleColumn(cursor, "bg_value_3"),
                getIntColumn(cursor, "bg_value_4"),
                getIntColumn(cursor, "bg_value_5"),
                getDoubleColumn(cursor, "ws_value_1"),
                getDoubleColumn(cursor, "ws_value_2"),
                getDoubleColumn(cursor, "ws_value_3"),
                getIntColumn(cursor, "ws_value_4"),
                getIntColumn(cursor, "ws_value_5"),
                getDoubleColumn(cursor, "tm_value_1"),
                getDoubleColumn(cursor, "tm_value_2"),
                getDoubleColumn(cursor, "tm_value_3"),
                getIntColumn(cursor, "tm_value_4"),
                getIntColumn(cursor, "tm_value_5"),
                getDoubleColumn(cursor, "po_value_1"),
                getDoubleColumn(cursor, "po_value_2"),
                getDoubleColumn(cursor, "po_value_3"),
                getIntColumn(cursor, "po_value_4"),
                getIntColumn(cursor, "po_value_5"),
                getIntColumn(cursor, "measure_slot"),
                cursor.getString(cursor.getColumnIndexOrThrow("device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")),
                getIntColumn(cursor, "bp_mtype"),
                getIntColumn(cursor, "bg_mtype"),
                getIntColumn(cursor, "ws_mtype"),
                getIntColumn(cursor, "tm_mtype"),
                getIntColumn(cursor, "po_mtype"),
                getIntColumn(cursor, "rec_status"),
                getLongColumn(cursor, "ketone_datetime"),
                getLongColumn(cursor, "hct_datetime"),
                getLongColumn(cursor, "hb_datetime"),
                getLongColumn(cursor, "chol_datetime"),
                getLongColumn(cursor, "ua_datetime"),
                cursor.getString(cursor.getColumnIndexOrThrow("ketone_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("hct_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("hb_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("chol_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("ua_device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("ketone_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("hct_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("hb_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("chol_device_type")),
                cursor.getString(cursor.getColumnIndexOrThrow("ua_device_type")),
                getDoubleColumn(cursor, "bg_value_6"),
                getDoubleColumn(cursor, "ketone_value_1"),
                getDoubleColumn(cursor, "ketone_value_2"),
                getDoubleColumn(cursor, "ketone_value_3"),
                getIntColumn(cursor, "ketone_value_4"),
                getIntColumn(cursor, "ketone_value_5"),
                getDoubleColumn(cursor, "hct_value_1"),
                getDoubleColumn(cursor, "hct_value_2"),
                getDoubleColumn(cursor, "hct_value_3"),
                getIntColumn(cursor, "hct_value_4"),
                getIntColumn(cursor, "hct_value_5"),
                getDoubleColumn(cursor, "hct_value_6"),
                getDoubleColumn(cursor, "hb_value_1"),
                getDoubleColumn(cursor, "hb_value_2"),
                getDoubleColumn(cursor, "hb_value_3"),
                getIntColumn(cursor, "hb_value_4"),
                getIntColumn(cursor, "hb_value_5"),
                getDoubleColumn(cursor, "chol_value_1"),
                getDoubleColumn(cursor, "chol_value_2"),
                getDoubleColumn(cursor, "chol_value_3"),
                getIntColumn(cursor, "chol_value_4"),
                getIntColumn(cursor, "chol_value_5"),
                getDoubleColumn(cursor, "ua_value_1"),
                getDoubleColumn(cursor, "ua_value_2"),
                getDoubleColumn(cursor, "ua_value_3"),
                getIntColumn(cursor, "ua_value_4"),
                getIntColumn(cursor, "ua_value_5")
            });
        }
        // Closed only after every row has been copied into its array, so the returned list does
        // not depend on the cursor.
        cursor.close();
        return records;
    }
}
