/*
 * Reads and writes rows of the all_medical_record SQLite table, turning each row into an
 * AllMedicalRecord or, for upload, into a fixed-position Object array. Every query is built as
 * text in a StringBuilder that starts from WHERE 1 = 1, binds the isdemo flag as its first
 * parameter and appends date bounds only when they are given; the text then goes to the inherited
 * findByRawQuery, and each reader walks the cursor, copies columns by name and closes it. Most of
 * the readers skip rows whose bg_value_4 is 3. Rows are stored with whatever rec_status the model
 * carries, are listed as not uploaded while rec_status is 0, and updateMedicalRecordRecStatus
 * moves a row to 1; the deletes pass isdemo, plus rec_status or _id where given, to the inherited
 * delete.
 */
package com.cyrobex.tdlink.cs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.cs.model.AllMedicalRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes the table name all_medical_record to the AbstractDao constructor, while the hand-built
 * SQL below repeats the same name in every FROM clause, so renaming the table means changing both
 * places.
 */
public class AllMedicalRecordDao extends AbstractDao {

    /**
     * The database handle goes straight to the superclass; this class declares no fields of its
     * own, so every method works through what AbstractDao holds, including the mDb handle used for
     * the batch transaction.
     */
    public AllMedicalRecordDao(SQLiteDatabase db) {
        super(db, "all_medical_record");
    }

    // 查詢最新一筆的量測資料(依據量測日期順序由新到舊排序)
    public List<AllMedicalRecord> findLastestMedicalRecord(boolean isDemo) {
        // Passes null for both bounds, so neither m_datetime condition is appended, and the result
        // is the row with the newest m_datetime for the chosen isdemo value across all time: an
        // empty list or a list of exactly one record.
        return findLastestMedicalRecord(null, null, isDemo);
    }

    // 查詢最新一筆的量測資料(依據量測日期順序由新到舊排序)
    public List<AllMedicalRecord> findLastestMedicalRecord(String startDateTime, String endDateTime, boolean isDemo) {
        // Parameter values are collected in the same order as their ? marks are appended to the
        // SQL text: first the isdemo flag written as "1" or "0", then the start bound, then the
        // end bound, each bound only when present. Appending a condition without adding its value
        // at the matching point would shift every later value onto the wrong placeholder.
        List<String> whereConditions = new ArrayList<>();
        // The select list comes from setAllMedicalRecordColumns, which names every column the loop
        // below looks up with getColumnIndexOrThrow; a column read in the loop but missing from
        // that list would make the lookup throw IllegalArgumentException.
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findLastestMedicalRecordSQL = new StringBuilder();

        // The column names are concatenated into the SQL text, while caller-supplied values such
        // as the date bounds only ever travel as ? parameters.
        findLastestMedicalRecordSQL.append(" SELECT " + allMedicalRecordColumns);
        findLastestMedicalRecordSQL.append(" FROM all_medical_record");
        // WHERE 1 = 1 is always true and lets every later condition, fixed or optional, begin with
        // AND without tracking whether it is the first one.
        findLastestMedicalRecordSQL.append(" WHERE 1 = 1 ");
        findLastestMedicalRecordSQL.append(" AND isdemo = ? ");
        // The boolean is written as the text "1" or "0"; the other readers and the deletes use the
        // same encoding, so every method sees the same split between demo and non-demo rows.
        whereConditions.add(isDemo ? "1" : "0");

        // TextUtils.isEmpty is true for both null and "", so either one leaves out the lower
        // bound. Example: start "150", end null and isDemo false give the parameters ["0", "150"]
        // and only the >= condition.
        if(!TextUtils.isEmpty(startDateTime)){
            findLastestMedicalRecordSQL.append(" AND m_datetime >= ? ");
            whereConditions.add(startDateTime);
        }

        // Both bounds are inclusive. With rows at m_datetime 100, 200 and 300 and bounds "150" and
        // "300", rows 200 and 300 pass the filter; the ORDER BY and LIMIT below then keep only the
        // row at 300.
        if(!TextUtils.isEmpty(endDateTime)){
            findLastestMedicalRecordSQL.append(" AND m_datetime <= ? ");
            whereConditions.add(endDateTime);
        }

        // Rows whose bg_value_4 equals 3 are dropped. Under SQL comparison rules a NULL bg_value_4
        // makes this test unknown rather than true, so such rows are dropped as well.
        findLastestMedicalRecordSQL.append(" AND bg_value_4 != 3 ");
        // Newest m_datetime first; no second sort key is given, so when two rows share the top
        // m_datetime, which one survives the LIMIT is left to SQLite.
        findLastestMedicalRecordSQL.append(" ORDER BY m_datetime DESC ");
        // LIMIT 1 means the returned list never holds more than one record, even though the method
        // returns a List.
        findLastestMedicalRecordSQL.append(" LIMIT 1 ");

        // The SQL text and its parameter list are handed to the inherited findByRawQuery together;
        // the cursor it returns is read to the end and closed in this method.
        Cursor cursor = findByRawQuery(findLastestMedicalRecordSQL.toString(), whereConditions);
        List<AllMedicalRecord> allMedicalRecords = new ArrayList<>();

        // moveToNext starts from before the first row, so an empty result never enters the loop
        // and the method returns an empty list rather than null.
        while (cursor.moveToNext()) {
            AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
            // Each column is found by name rather than by position, so the order of
            // setAllMedicalRecordColumns does not matter here, only that every name read is in it.
            // Datetimes and resp_rate are read as long; device ids, nurse and patient ids, device
            // types and raw_data as strings; height and all measurement values as doubles; slot,
            // profile id, status, demo flag and the mtype fields as ints.
            allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
            allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
            allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
            allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
            allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
            allMedicalRecord.setBPDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
            allMedicalRecord.setBGDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
            allMedicalRecord.setWSDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
            allMedicalRecord.setTMDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
            allMedicalRecord.setPODeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
            allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
            allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
            allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
            allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
            allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
            allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
            allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
            allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
            allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
            allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
            allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
            allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
            allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
            allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
            allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
            allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
            allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
            allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
            allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
            allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
            allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
            allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
            allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
            allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
            allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
            allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
            allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
            allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
            allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
            allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
            allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
            allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
            allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
            allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
            allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
            allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
            allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
            allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
            allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

            allMedicalRecords.add(allMedicalRecord);
        }

        // The cursor is closed before returning, so the caller receives only the built objects and
        // never has to manage the cursor.
        cursor.close();

        return allMedicalRecords;
    }

    /**
     * Returns every row for the given isdemo value apart from those with bg_value_4 equal to 3,
     * with no date bounds and no LIMIT. It orders by _id alone, highest first, so a row holding an
     * older m_datetime but a higher _id comes before a row with a newer m_datetime.
     */
    public List<AllMedicalRecord> findMedicalRecord(boolean isDemo) {
        List<String> whereConditions = new ArrayList<>();
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findMedicalRecordSQL = new StringBuilder();

        // Same select list and table as findLastestMedicalRecord; only the conditions and the
        // ordering differ.
        findMedicalRecordSQL.append(" SELECT " + allMedicalRecordColumns);
        findMedicalRecordSQL.append(" FROM all_medical_record");
        findMedicalRecordSQL.append(" WHERE 1 = 1 ");
        findMedicalRecordSQL.append(" AND isdemo = ? ");
        // This is the only bound parameter in this query; the bg_value_4 test below is literal SQL
        // text, not a parameter.
        whereConditions.add(isDemo ? "1" : "0");
        findMedicalRecordSQL.append(" AND bg_value_4 != 3 ");
        findMedicalRecordSQL.append(" ORDER BY _id DESC ");

        // The mapping loop that follows copies the same 56 columns in the same way as the other
        // list readers; a change to the column set has to be repeated in each copy, in
        // setAllMedicalRecordColumns and in insertMedicalRecord.
        Cursor cursor = findByRawQuery(findMedicalRecordSQL.toString(), whereConditions);
        List<AllMedicalRecord> allMedicalRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
            allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
            allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
            allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
            allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
            allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
            allMedicalRecord.setBPDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
            allMedicalRecord.setBGDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
            allMedicalRecord.setWSDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
            allMedicalRecord.setTMDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
            allMedicalRecord.setPODeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
            allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
            allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
            allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
            allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
            allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
            allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
            allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
            allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
            allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
            allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
            allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
            allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
            allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
            allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
            allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
            allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
            allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
            allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
            allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
            allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
            allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
            allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
            allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
            allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
            allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
            allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
            allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
            allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
            allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
            allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
            allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
            allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
            allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
            allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
            allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
            allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
            allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
            allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
            allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

            allMedicalRecords.add(allMedicalRecord);
        }

        cursor.close();

        return allMedicalRecords;
    }

    /**
     * Returns one record or null. The isdemo flag is always part of the filter, so an _id that
     * exists only under the other isdemo value yields null. This reader applies no bg_value_4
     * filter, so a row with bg_value_4 equal to 3, hidden by the list readers, can still be
     * returned here.
     */
    public AllMedicalRecord findMedicalRecordByMedicalRecordId(String id, boolean isDemo) {
        List<String> whereConditions = new ArrayList<>();
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findMedicalRecordByMedicalRecordIdSQL = new StringBuilder();

        findMedicalRecordByMedicalRecordIdSQL.append(" SELECT " + allMedicalRecordColumns);
        findMedicalRecordByMedicalRecordIdSQL.append(" FROM all_medical_record");
        findMedicalRecordByMedicalRecordIdSQL.append(" WHERE 1 = 1 ");
        findMedicalRecordByMedicalRecordIdSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");
        if(!TextUtils.isEmpty(id)){
            findMedicalRecordByMedicalRecordIdSQL.append(" AND _id = ? ");
            whereConditions.add(id);
        }

        // Parameters are the isdemo flag first and then the id string when one was given, matching
        // the order of the ? marks above.
        Cursor cursor = findByRawQuery(findMedicalRecordByMedicalRecordIdSQL.toString(), whereConditions);

        // When the query yields no row, the cursor is closed and null is returned. When id is
        // empty or null, no _id filter is added. The query
        // has no ORDER BY, so the row read is whichever matching row SQLite yields first.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // Only the row under the cursor after moveToFirst is mapped; any further matching rows are
        // not read.
        AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
        allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
        allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
        allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
        allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
        allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
        allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
        String bpDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id"));
        // A stored device id of exactly "0" is replaced by a sixteen-character string of zeros,
        // and any other value is copied unchanged. Example: "0" becomes "0000000000000000", while
        // "00" stays "00". The same rule is applied to all five device id columns, and only in
        // this method; the list readers return "0" as stored.
        allMedicalRecord.setBPDeviceId(bpDeviceId.equals("0") ? "0000000000000000" : bpDeviceId);
        String bgDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id"));
        allMedicalRecord.setBGDeviceId(bgDeviceId.equals("0") ? "0000000000000000" : bgDeviceId);
        String wsDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id"));
        allMedicalRecord.setWSDeviceId(wsDeviceId.equals("0") ? "0000000000000000" : wsDeviceId);
        String tmDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id"));
        allMedicalRecord.setTMDeviceId(tmDeviceId.equals("0") ? "0000000000000000" : tmDeviceId);
        String poDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("po_device_id"));
        allMedicalRecord.setPODeviceId(poDeviceId.equals("0") ? "0000000000000000" : poDeviceId);
        allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
        allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
        allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
        allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
        allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
        allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
        allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
        allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
        allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
        allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
        allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
        allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
        allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
        allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
        allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
        allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
        allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
        allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
        allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
        allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
        allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
        allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
        allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
        allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
        allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
        allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
        allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
        allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
        allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
        allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
        allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
        allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
        allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
        allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
        allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
        allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
        allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
        allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
        allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
        allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
        allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
        allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
        allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
        allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

        // The single row has been copied, so the cursor is closed before the record is returned.
        cursor.close();

        return allMedicalRecord;
    }

    /**
     * Same conditions as the two-bound findLastestMedicalRecord but without LIMIT, so every
     * matching row is returned. Rows come back by _id descending rather than by measurement time;
     * the OrderByDate variant below sorts by m_datetime instead.
     */
    public List<AllMedicalRecord> findMedicalRecordByStartDateAndEndDate(String startDateTime, String endDateTime, boolean isDemo) {
        List<String> whereConditions = new ArrayList<>();
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findMeasureRecordByStartDateSQL = new StringBuilder();

        findMeasureRecordByStartDateSQL.append(" SELECT " + allMedicalRecordColumns);
        findMeasureRecordByStartDateSQL.append(" FROM all_medical_record");
        findMeasureRecordByStartDateSQL.append(" WHERE 1 = 1 ");
        findMeasureRecordByStartDateSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");

        // Null or empty bounds are left out entirely; passing both as null returns the same rows,
        // in the same order, as findMedicalRecord.
        if(!TextUtils.isEmpty(startDateTime)){
            findMeasureRecordByStartDateSQL.append(" AND m_datetime >= ? ");
            whereConditions.add(startDateTime);
        }

        if(!TextUtils.isEmpty(endDateTime)){
            findMeasureRecordByStartDateSQL.append(" AND m_datetime <= ? ");
            whereConditions.add(endDateTime);
        }

        findMeasureRecordByStartDateSQL.append(" AND bg_value_4 != 3 ");
        // Ordered by _id alone, highest first; the m_datetime bounds decide which rows are
        // included but not the order they appear in.
        findMeasureRecordByStartDateSQL.append(" ORDER BY _id DESC ");

        Cursor cursor = findByRawQuery(findMeasureRecordByStartDateSQL.toString(), whereConditions);
        List<AllMedicalRecord> allMedicalRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
            allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
            allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
            allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
            allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
            allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
            allMedicalRecord.setBPDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
            allMedicalRecord.setBGDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
            allMedicalRecord.setWSDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
            allMedicalRecord.setTMDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
            allMedicalRecord.setPODeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
            allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
            allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
            allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
            allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
            allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
            allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
            allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
            allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
            allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
            allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
            allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
            allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
            allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
            allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
            allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
            allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
            allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
            allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
            allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
            allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
            allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
            allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
            allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
            allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
            allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
            allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
            allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
            allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
            allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
            allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
            allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
            allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
            allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
            allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
            allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
            allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
            allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
            allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
            allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

            allMedicalRecords.add(allMedicalRecord);
        }

        cursor.close();

        return allMedicalRecords;
    }

    /**
     * Uses the same conditions and parameters as findMedicalRecordByStartDateAndEndDate; only the
     * ORDER BY differs, sorting by measurement time with _id as a tie-breaker.
     */
    public List<AllMedicalRecord> findMedicalRecordByStartDateAndEndDateOrderByDate(String startDateTime, String endDateTime, boolean isDemo) {
        List<String> whereConditions = new ArrayList<>();
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findMedicalRecordByStartDateAndEndDateOrderByDateSQL = new StringBuilder();

        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" SELECT " + allMedicalRecordColumns);
        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" FROM all_medical_record");
        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" WHERE 1 = 1 ");
        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");

        if(!TextUtils.isEmpty(startDateTime)){
            findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" AND m_datetime >= ? ");
            whereConditions.add(startDateTime);
        }

        if(!TextUtils.isEmpty(endDateTime)){
            findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" AND m_datetime <= ? ");
            whereConditions.add(endDateTime);
        }

        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" AND bg_value_4 != 3 ");
        // m_datetime DESC puts the newest measurement first and _id DESC settles equal times.
        // Example: rows (_id 5, m 200), (_id 7, m 200) and (_id 6, m 300) come back in the order
        // 6, 7, 5.
        findMedicalRecordByStartDateAndEndDateOrderByDateSQL.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor cursor = findByRawQuery(findMedicalRecordByStartDateAndEndDateOrderByDateSQL.toString(), whereConditions);
        List<AllMedicalRecord> allMedicalRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
            allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
            allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
            allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
            allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
            allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
            allMedicalRecord.setBPDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
            allMedicalRecord.setBGDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
            allMedicalRecord.setWSDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
            allMedicalRecord.setTMDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
            allMedicalRecord.setPODeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
            allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
            allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
            allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
            allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
            allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
            allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
            allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
            allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
            allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
            allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
            allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
            allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
            allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
            allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
            allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
            allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
            allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
            allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
            allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
            allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
            allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
            allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
            allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
            allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
            allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
            allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
            allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
            allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
            allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
            allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
            allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
            allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
            allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
            allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
            allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
            allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
            allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
            allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
            allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

            allMedicalRecords.add(allMedicalRecord);
        }

        cursor.close();

        return allMedicalRecords;
    }

    /**
     * Filters on the upload flag as well as isdemo. isUploaded true matches rec_status 1, the
     * value updateMedicalRecordRecStatus writes, and false matches 0; a row holding any other
     * rec_status value is returned by neither call.
     */
    public List<AllMedicalRecord> findMedicalRecordByUploadState(boolean isDemo, boolean isUploaded) {
        List<String> whereConditions = new ArrayList<>();
        String allMedicalRecordColumns = convertColumns(setAllMedicalRecordColumns());
        StringBuilder findMedicalRecordByUploadStateSQL = new StringBuilder();

        findMedicalRecordByUploadStateSQL.append(" SELECT " + allMedicalRecordColumns);
        findMedicalRecordByUploadStateSQL.append(" FROM all_medical_record");
        findMedicalRecordByUploadStateSQL.append(" WHERE 1 = 1 ");
        findMedicalRecordByUploadStateSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");

        // The second parameter follows the isdemo flag, in the same order as the two ? marks are
        // appended.
        findMedicalRecordByUploadStateSQL.append(" AND rec_status = ? ");
        whereConditions.add(isUploaded ? "1" : "0");
        findMedicalRecordByUploadStateSQL.append(" AND bg_value_4 != 3 ");
        // Sorted like the OrderByDate query: newest m_datetime first, then highest _id among rows
        // with equal times.
        findMedicalRecordByUploadStateSQL.append(" ORDER BY m_datetime DESC ,_id DESC ");

        Cursor cursor = findByRawQuery(findMedicalRecordByUploadStateSQL.toString(), whereConditions);
        List<AllMedicalRecord> allMedicalRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            AllMedicalRecord allMedicalRecord = new AllMedicalRecord();
            allMedicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            allMedicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
            allMedicalRecord.setBPDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime")));
            allMedicalRecord.setBGDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime")));
            allMedicalRecord.setWSDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime")));
            allMedicalRecord.setTMDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime")));
            allMedicalRecord.setPODateTime(cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime")));
            allMedicalRecord.setBPDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id")));
            allMedicalRecord.setBGDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id")));
            allMedicalRecord.setWSDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id")));
            allMedicalRecord.setTMDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id")));
            allMedicalRecord.setPODeviceId(cursor.getString(cursor.getColumnIndexOrThrow("po_device_id")));
            allMedicalRecord.setNurseId(cursor.getString(cursor.getColumnIndexOrThrow("nurse_id")));
            allMedicalRecord.setPatientId(cursor.getString(cursor.getColumnIndexOrThrow("patient_id")));
            allMedicalRecord.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow("height")));
            allMedicalRecord.setRespRate(cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate")));
            allMedicalRecord.setBPValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1")));
            allMedicalRecord.setBPValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2")));
            allMedicalRecord.setBPValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3")));
            allMedicalRecord.setBPValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_4")));
            allMedicalRecord.setBPValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_5")));
            allMedicalRecord.setBGValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1")));
            allMedicalRecord.setBGValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2")));
            allMedicalRecord.setBGValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3")));
            allMedicalRecord.setBGValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_4")));
            allMedicalRecord.setBGValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_5")));
            allMedicalRecord.setWSValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1")));
            allMedicalRecord.setWSValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2")));
            allMedicalRecord.setWSValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3")));
            allMedicalRecord.setWSValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_4")));
            allMedicalRecord.setWSValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_5")));
            allMedicalRecord.setTMValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1")));
            allMedicalRecord.setTMValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2")));
            allMedicalRecord.setTMValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3")));
            allMedicalRecord.setTMValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_4")));
            allMedicalRecord.setTMValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_5")));
            allMedicalRecord.setPOValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1")));
            allMedicalRecord.setPOValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2")));
            allMedicalRecord.setPOValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3")));
            allMedicalRecord.setPOValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_4")));
            allMedicalRecord.setPOValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_5")));
            allMedicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
            allMedicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
            allMedicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
            allMedicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
            allMedicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
            allMedicalRecord.setBPDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type")));
            allMedicalRecord.setBGDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type")));
            allMedicalRecord.setWSDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type")));
            allMedicalRecord.setTMDeviceType(cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type")));
            allMedicalRecord.setPODeviceType(cursor.getString(cursor.getColumnIndexOrThrow("po_device_type")));
            allMedicalRecord.setBPMType(cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype")));
            allMedicalRecord.setBGMType(cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype")));
            allMedicalRecord.setWSMType(cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype")));
            allMedicalRecord.setTMMType(cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype")));
            allMedicalRecord.setPOMType(cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype")));

            allMedicalRecords.add(allMedicalRecord);
        }

        cursor.close();

        return allMedicalRecords;
    }

    /**
     * Builds the same conditions as findMedicalRecordByStartDateAndEndDate from the same
     * arguments, so the count equals the size of that method's list; the select list and ORDER BY
     * are simply left out.
     */
    public int findMedicalRecordCountByStartDateAndEndDate(String startDateTime, String endDateTime, boolean isDemo) {
        List<String> whereConditions = new ArrayList<>();
        StringBuilder findMedicalRecordCountByStartDateAndEndDateSQL = new StringBuilder();

        // COUNT(*) with no GROUP BY always yields exactly one row, even when nothing matches, in
        // which case _count is 0; that is why the moveToFirst result below is not checked. The
        // alias _count is the name read back from the cursor.
        findMedicalRecordCountByStartDateAndEndDateSQL.append(" SELECT COUNT(*) AS _count");
        findMedicalRecordCountByStartDateAndEndDateSQL.append(" FROM all_medical_record");
        findMedicalRecordCountByStartDateAndEndDateSQL.append(" WHERE 1 = 1 ");
        findMedicalRecordCountByStartDateAndEndDateSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");

        if(!TextUtils.isEmpty(startDateTime)){
            findMedicalRecordCountByStartDateAndEndDateSQL.append(" AND m_datetime >= ? ");
            whereConditions.add(startDateTime);
        }

        if(!TextUtils.isEmpty(endDateTime)){
            findMedicalRecordCountByStartDateAndEndDateSQL.append(" AND m_datetime <= ? ");
            whereConditions.add(endDateTime);
        }

        findMedicalRecordCountByStartDateAndEndDateSQL.append(" AND bg_value_4 != 3 ");

        // The parameter list mirrors the other date-bounded queries: isdemo, then the start bound,
        // then the end bound, each bound only when given.
        Cursor cursor = findByRawQuery(findMedicalRecordCountByStartDateAndEndDateSQL.toString(), whereConditions);

        cursor.moveToFirst();
        int recordCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();

        return recordCount;
    }

    // 查詢尚未上傳的量測資料
    public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
        // Collects rows whose rec_status is 0 and returns them as positional arrays from
        // setUploadRecords, each joined to the meter profile table that matches the demo mode so
        // the array carries that profile's device_type and device_id. Unlike the other readers it
        // applies no bg_value_4 filter and instead keeps only rows whose bg_value_1 is below 1000.
        List<String> whereConditions = new ArrayList<>();
        // The joined select list uses table-qualified names, takes device_type and device_id from
        // the profile table, and leaves out meter_profile_id, raw_data and isdemo;
        // setUploadRecords reads every column back by its bare name.
        String uploadMeasureRecordColumns = convertColumns(setUploadRecordColumns(isDemo));
        StringBuilder findMeasureRecordSQL = new StringBuilder();

        findMeasureRecordSQL.append(" SELECT " + uploadMeasureRecordColumns);
        findMeasureRecordSQL.append(" FROM all_medical_record");
        // isDemo true joins demo_meter_profile and false joins meter_profile. The ON clause and
        // the two profile columns in setUploadRecordColumns pick the table through ternaries
        // written with isDemo or with !isDemo, which all resolve to the same table for a given
        // value, so they must stay in agreement when edited.
        findMeasureRecordSQL.append(" LEFT JOIN " + (isDemo ? "demo_meter_profile" : "meter_profile"));
        // The join key is meter_profile_id against the profile table's _id. Because this is a LEFT
        // JOIN, a record with no matching profile row is still returned, with its device_type and
        // device_id taken from NULL columns.
        findMeasureRecordSQL.append(" ON all_medical_record.meter_profile_id = " + (!isDemo ? "meter_profile" : "demo_meter_profile") + "." + "_id");
        findMeasureRecordSQL.append(" WHERE 1 = 1 ");
        // The isdemo flag is the only bound parameter here; the bg_value_1 and rec_status tests
        // are literal SQL text.
        findMeasureRecordSQL.append(" AND isdemo = ? ");
        whereConditions.add(isDemo ? "1" : "0");
        // Only rows with bg_value_1 strictly below 1000 are kept, so a row at exactly 1000 is
        // excluded. There is no ORDER BY, so the arrays come back in whatever order SQLite yields.
        findMeasureRecordSQL.append(" AND all_medical_record.bg_value_1 < 1000 ");
        // rec_status 0 is the not-uploaded state; once updateMedicalRecordRecStatus writes 1 for a
        // row, that row no longer appears in this query.
        findMeasureRecordSQL.append(" AND all_medical_record.rec_status = 0 ");

        Cursor cursor = findByRawQuery(findMeasureRecordSQL.toString(), whereConditions);

        // setUploadRecords reads the cursor to the end and closes it, so this method does not
        // close it itself.
        return setUploadRecords(cursor);
    }

    /**
     * Copies every stored field of the record into a map keyed by column name and hands it to the
     * inherited insert. _id is not put in the map, so the model's id is not read here. rec_status
     * and isdemo are taken from the model as given, so a record inserted with a rec_status other
     * than 0 is never picked up by findNotUploadedMedicalRecord.
     */
    public void insertMedicalRecord(AllMedicalRecord newMedicalRecord) {
        HashMap<String, Object> map = new HashMap<>();
        // The keys must match the table's column names exactly, the same names
        // setAllMedicalRecordColumns reads back; the map holds 55 entries, which is every name in
        // that list except _id.
        map.put("m_datetime",newMedicalRecord.getMeasureDateTime());
        map.put("bp_datetime",newMedicalRecord.getBPDateTime());
        map.put("bg_datetime",newMedicalRecord.getBGDateTime());
        map.put("ws_datetime",newMedicalRecord.getWSDateTime());
        map.put("tm_datetime", newMedicalRecord.getTMDateTime());
        map.put("po_datetime", newMedicalRecord.getPODateTime());
        map.put("bp_device_id", newMedicalRecord.getBPDeviceId());
        map.put("bg_device_id", newMedicalRecord.getBGDeviceId());
        map.put("ws_device_id", newMedicalRecord.getWSDeviceId());
        map.put("tm_device_id", newMedicalRecord.getTMDeviceId());
        map.put("po_device_id", newMedicalRecord.getPODeviceId());
        map.put("nurse_id", newMedicalRecord.getNurseId());
        map.put("patient_id", newMedicalRecord.getPatientId());
        map.put("height", newMedicalRecord.getHeight());
        map.put("resp_rate", newMedicalRecord.getRespRate());
        map.put("bp_value_1", newMedicalRecord.getBPValue1());
        map.put("bp_value_2", newMedicalRecord.getBPValue2());
        map.put("bp_value_3", newMedicalRecord.getBPValue3());
        map.put("bp_value_4", newMedicalRecord.getBPValue4());
        map.put("bp_value_5", newMedicalRecord.getBPValue5());
        map.put("bg_value_1", newMedicalRecord.getBGValue1());
        map.put("bg_value_2", newMedicalRecord.getBGValue2());
        map.put("bg_value_3", newMedicalRecord.getBGValue3());
        map.put("bg_value_4", newMedicalRecord.getBGValue4());
        map.put("bg_value_5", newMedicalRecord.getBGValue5());
        map.put("ws_value_1", newMedicalRecord.getWSValue1());
        map.put("ws_value_2", newMedicalRecord.getWSValue2());
        map.put("ws_value_3", newMedicalRecord.getWSValue3());
        map.put("ws_value_4", newMedicalRecord.getWSValue4());
        map.put("ws_value_5", newMedicalRecord.getWSValue5());
        map.put("tm_value_1", newMedicalRecord.getTMValue1());
        map.put("tm_value_2", newMedicalRecord.getTMValue2());
        map.put("tm_value_3", newMedicalRecord.getTMValue3());
        map.put("tm_value_4", newMedicalRecord.getTMValue4());
        map.put("tm_value_5", newMedicalRecord.getTMValue5());
        map.put("po_value_1", newMedicalRecord.getPOValue1());
        map.put("po_value_2", newMedicalRecord.getPOValue2());
        map.put("po_value_3", newMedicalRecord.getPOValue3());
        map.put("po_value_4", newMedicalRecord.getPOValue4());
        map.put("po_value_5", newMedicalRecord.getPOValue5());
        map.put("measure_slot", newMedicalRecord.getMeasureSlot());
        // meter_profile_id is the value findNotUploadedMedicalRecord joins on to fetch the
        // profile's device_type and device_id.
        map.put("meter_profile_id", newMedicalRecord.getMeterProfileId());
        map.put("raw_data", newMedicalRecord.getRawData());
        map.put("rec_status", newMedicalRecord.getRecStatus());
        // This value places the row on the demo or non-demo side; each reader and delete here
        // matches it against "1" or "0" only, so any other value is matched by neither side.
        map.put("isdemo", newMedicalRecord.getIsDemo());
        map.put("bp_device_type", newMedicalRecord.getBPDeviceType());
        map.put("bg_device_type", newMedicalRecord.getBGDeviceType());
        map.put("ws_device_type", newMedicalRecord.getWSDeviceType());
        map.put("tm_device_type", newMedicalRecord.getTMDeviceType());
        map.put("po_device_type", newMedicalRecord.getPODeviceType());
        map.put("bp_mtype", newMedicalRecord.getBPMType());
        map.put("bg_mtype", newMedicalRecord.getBGMType());
        map.put("ws_mtype", newMedicalRecord.getWSMType());
        map.put("tm_mtype", newMedicalRecord.getTMMType());
        map.put("po_mtype", newMedicalRecord.getPOMType());

        insert(map);
    }

    /**
     * Inserts a batch inside one transaction on the inherited mDb handle. Either every row is
     * committed or, if an exception escapes any insert, none are, because setTransactionSuccessful
     * is then skipped and endTransaction rolls the work back. An empty list commits an empty
     * transaction.
     */
    public void insertMedicalRecords(List<AllMedicalRecord> allMedicalRecords) {
        try {
            // 開始交易
            mDb.beginTransaction();

            // Each element goes through insertMedicalRecord, so single and batch inserts write
            // identical column maps; a null element fails at its first getter, which rolls back
            // the whole batch.
            for (AllMedicalRecord allMedicalRecord : allMedicalRecords) {
                insertMedicalRecord(allMedicalRecord);
            }

            // Marks the transaction for commit only once the loop has finished without throwing.
            mDb.setTransactionSuccessful();
        }finally {
            // endTransaction sits in finally so the transaction is ended on every path, committing
            // when it was marked successful and rolling back otherwise; without it the database
            // would stay inside the open transaction.
            mDb.endTransaction();
        }
    }

    /**
     * Marks one record as uploaded by writing rec_status 1 for the given _id, which moves it out
     * of findNotUploadedMedicalRecord and findMedicalRecordByUploadState with isUploaded false,
     * and into findMedicalRecordByUploadState with isUploaded true. The conditions hold _id alone,
     * with no isdemo check.
     */
    public void updateMedicalRecordRecStatus(int recId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("rec_status", 1);
        HashMap<String, String> conditions = new HashMap<>();
        // The id goes into the conditions as its decimal string, the same string-valued form the
        // delete methods below use.
        conditions.put("_id", String.valueOf(recId));
        update(map, conditions);
    }

    /**
     * Builds the select list for the upload join. Every name is qualified with its table, so a
     * column such as _id, which exists both here and in the profile table named in the ON clause,
     * is not ambiguous. The list ends with rec_status and, in place of meter_profile_id, raw_data
     * and isdemo, carries the profile's device_type and device_id.
     */
    private List<String> setUploadRecordColumns(boolean isDemo) {
        List<String> selectColumns = new ArrayList<>();
        selectColumns.add("all_medical_record" + "." + "_id");
        selectColumns.add("all_medical_record" + "." + "m_datetime");
        selectColumns.add("all_medical_record" + "." + "bp_datetime");
        selectColumns.add("all_medical_record" + "." + "bg_datetime");
        selectColumns.add("all_medical_record" + "." + "ws_datetime");
        selectColumns.add("all_medical_record" + "." + "tm_datetime");
        selectColumns.add("all_medical_record" + "." + "po_datetime");
        selectColumns.add("all_medical_record" + "." + "bp_device_id");
        selectColumns.add("all_medical_record" + "." + "bg_device_id");
        selectColumns.add("all_medical_record" + "." + "ws_device_id");
        selectColumns.add("all_medical_record" + "." + "tm_device_id");
        selectColumns.add("all_medical_record" + "." + "po_device_id");
        selectColumns.add("all_medical_record" + "." + "nurse_id");
        selectColumns.add("all_medical_record" + "." + "patient_id");
        selectColumns.add("all_medical_record" + "." + "height");
        selectColumns.add("all_medical_record" + "." + "resp_rate");
        selectColumns.add("all_medical_record" + "." + "bp_value_1");
        selectColumns.add("all_medical_record" + "." + "bp_value_2");
        selectColumns.add("all_medical_record" + "." + "bp_value_3");
        selectColumns.add("all_medical_record" + "." + "bp_value_4");
        selectColumns.add("all_medical_record" + "." + "bp_value_5");
        selectColumns.add("all_medical_record" + "." + "bg_value_1");
        selectColumns.add("all_medical_record" + "." + "bg_value_2");
        selectColumns.add("all_medical_record" + "." + "bg_value_3");
        selectColumns.add("all_medical_record" + "." + "bg_value_4");
        selectColumns.add("all_medical_record" + "." + "bg_value_5");
        selectColumns.add("all_medical_record" + "." + "ws_value_1");
        selectColumns.add("all_medical_record" + "." + "ws_value_2");
        selectColumns.add("all_medical_record" + "." + "ws_value_3");
        selectColumns.add("all_medical_record" + "." + "ws_value_4");
        selectColumns.add("all_medical_record" + "." + "ws_value_5");
        selectColumns.add("all_medical_record" + "." + "tm_value_1");
        selectColumns.add("all_medical_record" + "." + "tm_value_2");
        selectColumns.add("all_medical_record" + "." + "tm_value_3");
        selectColumns.add("all_medical_record" + "." + "tm_value_4");
        selectColumns.add("all_medical_record" + "." + "tm_value_5");
        selectColumns.add("all_medical_record" + "." + "po_value_1");
        selectColumns.add("all_medical_record" + "." + "po_value_2");
        selectColumns.add("all_medical_record" + "." + "po_value_3");
        selectColumns.add("all_medical_record" + "." + "po_value_4");
        selectColumns.add("all_medical_record" + "." + "po_value_5");
        selectColumns.add("all_medical_record" + "." + "measure_slot");
        // Both profile columns pick their table the same way as the LEFT JOIN in
        // findNotUploadedMedicalRecord, one written with isDemo and the other with !isDemo; both
        // resolve to demo_meter_profile when isDemo is true and to meter_profile otherwise.
        selectColumns.add((isDemo ? "demo_meter_profile" : "meter_profile") + "." + "device_type");
        selectColumns.add((!isDemo ? "meter_profile" : "demo_meter_profile") + "." + "device_id");
        selectColumns.add("all_medical_record" + "." + "bp_device_type");
        selectColumns.add("all_medical_record" + "." + "bg_device_type");
        selectColumns.add("all_medical_record" + "." + "ws_device_type");
        selectColumns.add("all_medical_record" + "." + "tm_device_type");
        selectColumns.add("all_medical_record" + "." + "po_device_type");
        selectColumns.add("all_medical_record" + "." + "bp_mtype");
        selectColumns.add("all_medical_record" + "." + "bg_mtype");
        selectColumns.add("all_medical_record" + "." + "ws_mtype");
        selectColumns.add("all_medical_record" + "." + "tm_mtype");
        selectColumns.add("all_medical_record" + "." + "po_mtype");
        selectColumns.add("all_medical_record" + "." + "rec_status");

        return selectColumns;
    }

    /**
     * Unqualified names of the 56 columns each AllMedicalRecord reader maps. Readers fetch columns
     * by name, so this list must contain every name they read, while its order only affects the
     * order of the select list.
     */
    private List<String> setAllMedicalRecordColumns() {
        List<String> selectColumns = new ArrayList<>();
        selectColumns.add("_id");
        selectColumns.add("m_datetime");
        selectColumns.add("bp_datetime");
        selectColumns.add("bg_datetime");
        selectColumns.add("ws_datetime");
        selectColumns.add("tm_datetime");
        selectColumns.add("po_datetime");
        selectColumns.add("bp_device_id");
        selectColumns.add("bg_device_id");
        selectColumns.add("ws_device_id");
        selectColumns.add("tm_device_id");
        selectColumns.add("po_device_id");
        selectColumns.add("nurse_id");
        selectColumns.add("patient_id");
        selectColumns.add("height");
        selectColumns.add("resp_rate");
        selectColumns.add("bp_value_1");
        selectColumns.add("bp_value_2");
        selectColumns.add("bp_value_3");
        selectColumns.add("bp_value_4");
        selectColumns.add("bp_value_5");
        selectColumns.add("bg_value_1");
        selectColumns.add("bg_value_2");
        selectColumns.add("bg_value_3");
        selectColumns.add("bg_value_4");
        selectColumns.add("bg_value_5");
        selectColumns.add("ws_value_1");
        selectColumns.add("ws_value_2");
        selectColumns.add("ws_value_3");
        selectColumns.add("ws_value_4");
        selectColumns.add("ws_value_5");
        selectColumns.add("tm_value_1");
        selectColumns.add("tm_value_2");
        selectColumns.add("tm_value_3");
        selectColumns.add("tm_value_4");
        selectColumns.add("tm_value_5");
        selectColumns.add("po_value_1");
        selectColumns.add("po_value_2");
        selectColumns.add("po_value_3");
        selectColumns.add("po_value_4");
        selectColumns.add("po_value_5");
        selectColumns.add("measure_slot");
        selectColumns.add("meter_profile_id");
        selectColumns.add("raw_data");
        selectColumns.add("rec_status");
        selectColumns.add("isdemo");
        selectColumns.add("bp_device_type");
        selectColumns.add("bg_device_type");
        selectColumns.add("ws_device_type");
        selectColumns.add("tm_device_type");
        selectColumns.add("po_device_type");
        selectColumns.add("bp_mtype");
        selectColumns.add("bg_mtype");
        selectColumns.add("ws_mtype");
        selectColumns.add("tm_mtype");
        selectColumns.add("po_mtype");

        return selectColumns;
    }

    /**
     * Turns each joined row into an Object array with a fixed position for every column, so any
     * reader of these arrays depends on these indexes, and moving one means changing its readers
     * too. The cursor is read to the end and closed before the list is returned; an empty result
     * gives an empty list.
     */
    private List<Object[]> setUploadRecords(Cursor cursor) {
        List<Object[]> uploadMeasureRecords = new ArrayList<>();

        while (cursor.moveToNext()) {
            // Sized 56 while indexes 0 to 54 are filled, so index 55 stays null in every array.
            Object[] items = new Object[56];
            // Values are stored boxed: getInt gives Integer, getLong gives Long, getDouble gives
            // Double and getString gives String, so readers must cast each slot to the matching
            // wrapper type.
            items[0] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            items[1] = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            items[2] = cursor.getLong(cursor.getColumnIndexOrThrow("bp_datetime"));
            items[3] = cursor.getLong(cursor.getColumnIndexOrThrow("bg_datetime"));
            items[4] = cursor.getLong(cursor.getColumnIndexOrThrow("ws_datetime"));
            items[5] = cursor.getLong(cursor.getColumnIndexOrThrow("tm_datetime"));
            items[6] = cursor.getLong(cursor.getColumnIndexOrThrow("po_datetime"));
            items[7] = cursor.getString(cursor.getColumnIndexOrThrow("bp_device_id"));
            items[8] = cursor.getString(cursor.getColumnIndexOrThrow("bg_device_id"));
            items[9] = cursor.getString(cursor.getColumnIndexOrThrow("ws_device_id"));
            items[10] = cursor.getString(cursor.getColumnIndexOrThrow("tm_device_id"));
            items[11] = cursor.getString(cursor.getColumnIndexOrThrow("po_device_id"));
            items[12] = cursor.getString(cursor.getColumnIndexOrThrow("nurse_id"));
            items[13] = cursor.getString(cursor.getColumnIndexOrThrow("patient_id"));
            items[14] = cursor.getDouble(cursor.getColumnIndexOrThrow("height"));
            items[15] = cursor.getLong(cursor.getColumnIndexOrThrow("resp_rate"));
            items[16] = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_1"));
            items[17] = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_2"));
            items[18] = cursor.getDouble(cursor.getColumnIndexOrThrow("bp_value_3"));
            // In each measurement group the first three values are read with getDouble but the
            // fourth and fifth with getInt, boxed as Integer, whereas the AllMedicalRecord mapping
            // reads all five as doubles; any fractional part of the fourth and fifth values is not
            // carried into the array.
            items[19] = cursor.getInt(cursor.getColumnIndexOrThrow("bp_value_4"));
            items[20] = cursor.getInt(cursor.getColumnIndexOrThrow("bp_value_5"));
            items[21] = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_1"));
            items[22] = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_2"));
            items[23] = cursor.getDouble(cursor.getColumnIndexOrThrow("bg_value_3"));
            items[24] = cursor.getInt(cursor.getColumnIndexOrThrow("bg_value_4"));
            items[25] = cursor.getInt(cursor.getColumnIndexOrThrow("bg_value_5"));
            items[26] = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_1"));
            items[27] = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_2"));
            items[28] = cursor.getDouble(cursor.getColumnIndexOrThrow("ws_value_3"));
            items[29] = cursor.getInt(cursor.getColumnIndexOrThrow("ws_value_4"));
            items[30] = cursor.getInt(cursor.getColumnIndexOrThrow("ws_value_5"));
            items[31] = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_1"));
            items[32] = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_2"));
            items[33] = cursor.getDouble(cursor.getColumnIndexOrThrow("tm_value_3"));
            items[34] = cursor.getInt(cursor.getColumnIndexOrThrow("tm_value_4"));
            items[35] = cursor.getInt(cursor.getColumnIndexOrThrow("tm_value_5"));
            items[36] = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_1"));
            items[37] = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_2"));
            items[38] = cursor.getDouble(cursor.getColumnIndexOrThrow("po_value_3"));
            items[39] = cursor.getInt(cursor.getColumnIndexOrThrow("po_value_4"));
            items[40] = cursor.getInt(cursor.getColumnIndexOrThrow("po_value_5"));
            items[41] = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            // device_type and device_id come from the joined profile table rather than from the
            // per-measurement bp, bg, ws, tm and po device columns, which follow at indexes 44 to
            // 48 and 7 to 11.
            items[42] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
            items[43] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            items[44] = cursor.getString(cursor.getColumnIndexOrThrow("bp_device_type"));
            items[45] = cursor.getString(cursor.getColumnIndexOrThrow("bg_device_type"));
            items[46] = cursor.getString(cursor.getColumnIndexOrThrow("ws_device_type"));
            items[47] = cursor.getString(cursor.getColumnIndexOrThrow("tm_device_type"));
            items[48] = cursor.getString(cursor.getColumnIndexOrThrow("po_device_type"));
            items[49] = cursor.getInt(cursor.getColumnIndexOrThrow("bp_mtype"));
            items[50] = cursor.getInt(cursor.getColumnIndexOrThrow("bg_mtype"));
            items[51] = cursor.getInt(cursor.getColumnIndexOrThrow("ws_mtype"));
            items[52] = cursor.getInt(cursor.getColumnIndexOrThrow("tm_mtype"));
            items[53] = cursor.getInt(cursor.getColumnIndexOrThrow("po_mtype"));
            // Index 54 holds rec_status, which the calling query has already limited to 0.
            items[54] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));

            uploadMeasureRecords.add(items);
        }

        cursor.close();

        return uploadMeasureRecords;
    }

    /**
     * Passes the same condition map, isdemo "1" alone, as deleteAllRecord(true), so both calls
     * delete the same rows, regardless of rec_status.
     */
    public void deleteAllDemoRecord(){
        Map<String, String> whereConditions = new HashMap<>();
        whereConditions.put("isdemo", "1");
        delete(whereConditions);
    }

    /**
     * Acts on one side only: isDemo true targets demo rows, false targets non-demo rows, and rows
     * on the other side are not in the conditions.
     */
    public void deleteAllRecord(boolean isDemo){
        Map<String, String> whereConditions = new HashMap<>();
        whereConditions.put("isdemo", isDemo ? "1" : "0");
        delete(whereConditions);
    }

    /**
     * The map carries both the isdemo and rec_status values for the inherited delete. Example:
     * isDemo false and isUploaded true give the conditions isdemo "0" and rec_status "1". No
     * bg_value_4 condition is included, so the rows with bg_value_4 equal to 3 that the list
     * readers hide are not excluded here.
     */
    public void deleteAllRecordByUploadState(boolean isDemo, boolean isUploaded) {
        Map<String, String> whereConditions = new HashMap<>();
        whereConditions.put("isdemo", isDemo ? "1" : "0");
        whereConditions.put("rec_status", isUploaded ? "1" : "0");
        delete(whereConditions);
    }

    /**
     * The isdemo value goes into the conditions alongside _id, whereas the conditions in
     * updateMedicalRecordRecStatus hold _id alone. The id is turned into its decimal string, so 42
     * becomes "42".
     */
    public void deleteAllRecordByRecordId(boolean isDemo, int id) {
        Map<String, String> whereConditions = new HashMap<>();
        whereConditions.put("isdemo", isDemo ? "1" : "0");
        whereConditions.put("_id", String.valueOf(id));
        delete(whereConditions);
    }
}
