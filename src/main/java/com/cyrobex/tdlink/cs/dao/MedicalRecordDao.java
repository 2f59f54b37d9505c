/*
 * Reads and writes rows of the medical_record table through the query, insert, update and delete
 * helpers inherited from AbstractDao. Each finder builds a SQL string by appending optional filter
 * clauses to a StringBuilder, collecting the matching bind values in a list in the same order. It
 * then runs the SQL through findByRawQuery and copies each cursor row into a MedicalRecord. Every
 * query and delete is scoped by the isdemo flag, so demo and real data never mix in one result.
 * The upload path joins a meter profile table chosen by that same flag and returns plain Object
 * arrays. It pairs with updateMedicalRecordRecStatus, which marks a row as uploaded.
 */
package com.cyrobex.tdlink.cs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.cs.model.MedicalRecord;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every finder repeats the same pattern: WHERE 1 = 1, then isdemo, then optional filters, then
 * ordering. It also repeats the same fourteen-column row mapping, so a schema change must be
 * applied to each copy and to setAllMedicalRecordColumns.
 */
public class MedicalRecordDao extends AbstractDao {

	public MedicalRecordDao(SQLiteDatabase sqLite) {
		// Passes the table name to the base class, which uses it for the generic insert, update
		// and delete calls below.
		super(sqLite, "medical_record");
	}

	/**
	 * 依最後量測時間取得最新的醫療資料
	 * 
	 * @param measurementType
	 * @param isDemo
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measurementType, boolean isDemo) {
		// Null dates make both TextUtils.isEmpty checks true in the overload, so no date clauses
		// are added and the newest row of the type across all time is returned.
		return findLastestMedicalRecordByMeasureType(measurementType, null, null, isDemo);
	}

	/**
	 * 依量測日期區間取得最新的醫療資料
	 * 
	 * @param measurementType
	 * @param startDate
	 * @param endDate
	 * @param isDemo
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(String measurementType, String startDate, String endDate,
			boolean isDemo) {
		// Bind values are appended in the same order as their ? placeholders. Any new clause must
		// add its value at the matching point, or later placeholders bind to the wrong values.
		List<String> selectionArgs = new ArrayList<String>();
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		// Uses the same fourteen column names that the mapping loop below reads. A name dropped
		// here makes getColumnIndexOrThrow throw IllegalArgumentException.
		String columns = convertColumns(setAllMedicalRecordColumns());

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + columns);
		builder.append(" FROM medical_record");
		// The always-true condition lets every following clause begin with AND, whichever optional
		// filters end up present.
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		// The boolean becomes the string "1" or "0" and is always the first bind value. For
		// example, isDemo false, type "X" and startDate "S" give the arguments ["0", "X", "S"].
		selectionArgs.add(isDemo ? "1" : "0");

		// A null or empty type adds no m_type clause, so rows of all types are considered.
		if (!TextUtils.isEmpty(measurementType)) {
			builder.append(" AND m_type = ? ");
			selectionArgs.add(measurementType);
		}
		if (!TextUtils.isEmpty(startDate)) {
			builder.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDate);
		}
		if (!TextUtils.isEmpty(endDate)) {
			builder.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDate);
		}
		// Applied only when the type string equals the BG enum value rendered with String.valueOf.
		// The clause is a literal with no placeholder, so the bind list is left unchanged.
		if (!TextUtils.isEmpty(measurementType)
				&& measurementType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			builder.append(" AND value_4 != 3 ");
		}

		// Sorting newest measurement first and limiting to one row means the returned list has
		// either zero or one element, never more.
		builder.append(" ORDER BY m_datetime DESC ");
		builder.append(" LIMIT 1 ");

		// The SQL text and ordered arguments go to the base helper. The returned cursor is owned
		// here and must be closed after reading.
		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setMeterDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecords.add(medicalRecord);
		}
		// Closed only after the loop finishes normally. An exception thrown during mapping would
		// leave the cursor open.
		cursor.close();
		return medicalRecords;
	}

	/**
	 * 根據量測類型來取得資料
	 * 
	 * @param measurementType
	 *            量測類型。使用MeasurementType的列舉。
	 * @param isDemo
	 *            1為真，0為假
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(String measurementType, boolean isDemo) {
		// Same filters as the newest-record query, but without a date range or row limit.
		List<String> selectionArgs = new ArrayList<String>();
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		String columns = convertColumns(setAllMedicalRecordColumns());

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + columns);
		builder.append(" FROM medical_record");
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measurementType)) {
			builder.append(" AND m_type = ? ");
			selectionArgs.add(measurementType);
		}
		if (!TextUtils.isEmpty(measurementType)
				&& measurementType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			builder.append(" AND value_4 != 3 ");
		}

		// Ordered by insertion id rather than measurement time, so a reading imported later with
		// an older timestamp still appears first.
		builder.append(" ORDER BY _id DESC ");

		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setMeterDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecords.add(medicalRecord);
		}
		cursor.close();
		return medicalRecords;
	}

	/**
	 * 根據id來找尋某筆醫療資訊
	 * 
	 * @param medicalRecordId
	 *            欲找尋的醫療資訊id
	 * @param isDemo
	 *            1為真，0為假
	 * @return 根據medicalRecordId來找尋某筆醫療資訊
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(String medicalRecordId, boolean isDemo) {
		// Builds a single-row lookup. The id is bound as a string, like every other argument in
		// this class.
		List<String> selectionArgs = new ArrayList<String>();
		String columns = convertColumns(setAllMedicalRecordColumns());

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + columns);
		builder.append(" FROM medical_record");
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(medicalRecordId)) {
			builder.append(" AND _id = ? ");
			selectionArgs.add(medicalRecordId);
		}

		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		// An id with no row for this isdemo flag gives null. With an empty id no _id
		// filter is added, and the first row the query returns for that flag is read.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		// Only the first cursor row is mapped. With no _id filter, any further rows are ignored.
		MedicalRecord medicalRecord = new MedicalRecord();
		medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
		medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
		medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
		medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
		medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
		medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
		medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
		medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
		medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
		medicalRecord.setMeterDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id")));
		medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
		medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
		medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));

		cursor.close();

		return medicalRecord;
	}

	/**
	 * 根據量測類型與量測日期區間來取得資料
	 * 
	 * @param measurementType
	 *            量測類型。使用MeasurementType的列舉。
	 * @param startDateTime
	 * @param endDateTime
	 * @param isDemo
	 *            1為真，0為假
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(String measurementType,
			String startDateTime, String endDateTime, boolean isDemo) {
		// Both date bounds are inclusive and independent. Passing only startDateTime gives an
		// open-ended range, and passing neither returns every row of the type.
		List<String> selectionArgs = new ArrayList<String>();
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		String columns = convertColumns(setAllMedicalRecordColumns());

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + columns);
		builder.append(" FROM medical_record");
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measurementType)) {
			builder.append(" AND m_type = ? ");
			selectionArgs.add(measurementType);
		}

		if (!TextUtils.isEmpty(startDateTime)) {
			builder.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}

		if (!TextUtils.isEmpty(endDateTime)) {
			builder.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		if (!TextUtils.isEmpty(measurementType)
				&& measurementType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			builder.append(" AND value_4 != 3 ");
		}

		// Sorted by _id descending, so the order follows insertion rather than m_datetime. The
		// OrderByDate variant below sorts by measurement time.
		builder.append(" ORDER BY _id DESC ");

		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setMeterDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecords.add(medicalRecord);
		}
		cursor.close();

		return medicalRecords;
	}

	/**
	 * 根據量測類型與量測日期區間來取得資料，依量測時間排序
	 * 
	 * @param measurementType
	 *            量測類型。使用MeasurementType的列舉。
	 * @param startDateTime
	 * @param endDateTime
	 * @param isDemo
	 *            1為真，0為假
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDateOrderByDate(String measurementType,
			String startDateTime, String endDateTime, boolean isDemo) {
		// Same filters as findMedicalRecordByMTypeAndStartDateAndEndDate. Only the ORDER BY
		// differs.
		List<String> selectionArgs = new ArrayList<String>();
		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		String columns = convertColumns(setAllMedicalRecordColumns());

		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + columns);
		builder.append(" FROM medical_record");
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measurementType)) {
			builder.append(" AND m_type = ? ");
			selectionArgs.add(measurementType);
		}
		if (!TextUtils.isEmpty(startDateTime)) {
			builder.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}
		if (!TextUtils.isEmpty(endDateTime)) {
			builder.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}
		if (!TextUtils.isEmpty(measurementType)
				&& measurementType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			builder.append(" AND value_4 != 3 ");
		}

		// Rows with equal m_datetime fall back to _id descending, so the order among same-time
		// rows is stable from one call to the next.
		builder.append(" ORDER BY m_datetime DESC ,_id DESC ");
		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		while (cursor.moveToNext()) {
			MedicalRecord medicalRecord = new MedicalRecord();
			medicalRecord.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setMeterDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id")));
			medicalRecord.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
			medicalRecords.add(medicalRecord);
		}
		cursor.close();

		return medicalRecords;
	}

	/**
	 * Applies the same filters as the range finders, including the BG clause, so this count
	 * matches the size of the list those methods return for the same arguments.
	 */
	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(String measurementType, String startDateTime,
			String endDateTime, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();
		int medicalRecordCount;

		StringBuilder builder = new StringBuilder();
		// The alias gives the aggregate a fixed column name that getColumnIndexOrThrow can look up
		// below.
		builder.append(" SELECT COUNT(*) AS _count");
		builder.append(" FROM medical_record");
		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isDemo ? "1" : "0");

		if (!TextUtils.isEmpty(measurementType)) {
			builder.append(" AND m_type = ? ");
			selectionArgs.add(measurementType);
		}
		if (!TextUtils.isEmpty(startDateTime)) {
			builder.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDateTime);
		}
		if (!TextUtils.isEmpty(endDateTime)) {
			builder.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDateTime);
		}

		if (!TextUtils.isEmpty(measurementType)
				&& measurementType.equals(String.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			builder.append(" AND value_4 != 3 ");
		}

		Cursor cursor = findByRawQuery(builder.toString(), selectionArgs);
		// An aggregate COUNT with no GROUP BY yields exactly one row even when nothing matches, so
		// moveToFirst lands on a row and the count is 0 in that case.
		cursor.moveToFirst();
		medicalRecordCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();
		return medicalRecordCount;
	}

	/**
	 * 找出未上傳醫療資訊
	 * 
	 * @param isdemo
	 *            1為真，0為假
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isdemo) {
		// Collects rows still waiting to be sent, each with its meter's device type and id taken
		// from the profile table.
		List<String> selectionArgs = new ArrayList<String>();

		// The column names here are table-qualified because of the join below. Unqualified names
		// such as _id could match columns in both tables.
		String uploadRecordColumns = convertColumns(setUploadRecordColumns(isdemo));
		StringBuilder builder = new StringBuilder();
		builder.append(" SELECT " + uploadRecordColumns);
		builder.append(" FROM medical_record");
		// The isdemo flag picks demo_meter_profile or meter_profile. A LEFT JOIN keeps a record
		// whose meter_profile_id has no profile row, and its device columns then come back as
		// NULL.
		String joinSql = new StringBuilder().append(" LEFT JOIN ")
				.append(isdemo ? "demo_meter_profile" : "meter_profile").toString();
		builder.append(joinSql);

		// The join table named in ON must be the same table chosen for the LEFT JOIN above. Both
		// are driven by the same flag.
		String onSql = new StringBuilder().append(" ON medical_record.meter_profile_id = ")
				.append(isdemo ? "demo_meter_profile" : "meter_profile").append(".")
				.append("_id").toString();
		builder.append(onSql);

		builder.append(" WHERE 1 = 1 ");
		builder.append(" AND isdemo = ? ");
		selectionArgs.add(isdemo ? "1" : "0");

		// 只取 value_1 小於 1000 且尚未上傳（rec_status 為 0）的資料
		builder.append(" AND medical_record.value_1 < 1000 ");
		builder.append(" AND medical_record.rec_status = 0 ");

		// setUploadRecords consumes and closes the cursor, so no cursor escapes this method.
		List<Object[]> mRecords = setUploadRecords(findByRawQuery(builder.toString(), selectionArgs));
		return mRecords;
	}

	/**
	 * Map keys are the table's column names, and each value is copied from the model as is.
	 * rec_status is stored exactly as the caller set it, so the caller decides the initial upload
	 * state.
	 */
	public void insertMedicalRecord(MedicalRecord medicalRecord) {
		/*
		 * 0:未上傳
		 */
		HashMap<String, Object> medicalRecordMap = new HashMap<String, Object>();
		medicalRecordMap.put("m_type", medicalRecord.getMeasurementType());
		medicalRecordMap.put("m_datetime", medicalRecord.getMeasureDateTime());

		medicalRecordMap.put("value_1", medicalRecord.getValue1());
		medicalRecordMap.put("value_2", medicalRecord.getValue2());
		medicalRecordMap.put("value_3", medicalRecord.getValue3());

		medicalRecordMap.put("value_4", medicalRecord.getValue4());
		medicalRecordMap.put("value_5", medicalRecord.getValue5());

		medicalRecordMap.put("measure_slot", medicalRecord.getMeasureSlot());
		medicalRecordMap.put("meter_profile_id", medicalRecord.getMeterProfileId());
		medicalRecordMap.put("meter_device_id", medicalRecord.getMeterDeviceId());
		medicalRecordMap.put("raw_data", medicalRecord.getRawData());
		medicalRecordMap.put("rec_status", medicalRecord.getRecStatus());
		medicalRecordMap.put("isdemo", medicalRecord.getIsDemo());

		super.insert(medicalRecordMap);
	}

	/**
	 * Wraps all inserts in one transaction so that either the whole batch is stored or none of it
	 * is.
	 */
	public void insertMedicalRecords(List<MedicalRecord> medicalRecords) {
		try {
			// Each insertMedicalRecord call runs inside this transaction on the shared mDb handle,
			// so the batch is committed only once.
			mDb.beginTransaction();
			for (MedicalRecord medicalRecord : medicalRecords) {
				insertMedicalRecord(medicalRecord);
			}
			// Reached only if every insert returned without throwing. An empty list commits an
			// empty transaction.
			mDb.setTransactionSuccessful();
		} finally {
			// Runs even when an insert throws. Under Android's SQLiteDatabase rules, ending a
			// transaction that was not marked successful rolls back every insert in the batch.
			mDb.endTransaction();
		}
	}

	/**
	 * 更新醫療資料為已上傳的狀態
	 * 
	 * @param id
	 *            欲更新的醫療資料id
	 */
	public void updateMedicalRecordRecStatus(int id) {
		// Sets rec_status to 1 for a single row, which takes it out of the rec_status = 0 filter
		// in findNotUploadedMedicalRecord.
		HashMap<String, Object> updateColumns = new HashMap<String, Object>();
		updateColumns.put("rec_status", 1);

		HashMap<String, String> whereColumns = new HashMap<String, String>();
		whereColumns.put("_id", String.valueOf(id));

		update(updateColumns, whereColumns);
	}

	/**
	 * Writes only value_3, keyed by the record's id. The record's other fields are not written
	 * back.
	 */
	public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {
		HashMap<String, Object> updateColumns = new HashMap<String, Object>();
		updateColumns.put("value_3", medicalRecord.getValue3());

		HashMap<String, String> whereColumns = new HashMap<String, String>();
		whereColumns.put("_id", String.valueOf(medicalRecord.getId()));

		update(updateColumns, whereColumns);
	}

	/**
	 * 上傳資料所需的欄位
	 * 
	 * @param isFromDemo
	 */
	private List<String> setUploadRecordColumns(boolean isFromDemo) {
		// Column order here defines the select list that setUploadRecords maps into array
		// positions. The two device columns come from the profile table chosen by the flag.
		List<String> columns = new ArrayList<String>();
		columns.add("medical_record._id");
		columns.add("medical_record.m_type");
		columns.add("medical_record.m_datetime");
		columns.add("medical_record.value_1");
		columns.add("medical_record.value_2");
		columns.add("medical_record.value_3");
		columns.add("medical_record.value_4");
		columns.add("medical_record.value_5");
		columns.add("medical_record.measure_slot");

		// For a given flag, this and the next expression resolve to the same table, because the
		// second tests the negated flag with its branches swapped.
		columns.add(
				new StringBuilder().append(isFromDemo ? "demo_meter_profile" : "meter_profile")
						.append(".").append("device_type").toString());
		columns.add(
				new StringBuilder().append(!isFromDemo ? "meter_profile" : "demo_meter_profile")
						.append(".").append("device_id").toString());

		columns.add("medical_record.rec_status");
		return columns;
	}

	/**
	 * The order of these names does not affect the mapping, since every read looks up its column
	 * by name.
	 */
	private List<String> setAllMedicalRecordColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("m_type");
		columns.add("m_datetime");
		columns.add("value_1");
		columns.add("value_2");
		columns.add("value_3");
		columns.add("value_4");
		columns.add("value_5");
		columns.add("measure_slot");
		columns.add("meter_profile_id");
		columns.add("meter_device_id");
		columns.add("raw_data");
		columns.add("rec_status");
		columns.add("isdemo");
		return columns;
	}

	/**
	 * Each row becomes an Object array whose positions 0 through 11 follow the upload column
	 * order: id, type, datetime, values 1 to 5, slot, device type, device id and status. Columns
	 * are read by bare name, because a table-qualified select item such as medical_record._id
	 * comes back under its bare column name.
	 */
	private List<Object[]> setUploadRecords(Cursor cursor) {
		List<Object[]> medicalRecords = new ArrayList<Object[]>();
		while (cursor.moveToNext()) {
			final int uploadRecordColumnCount = 13;
			Object[] medicalRecord = new Object[uploadRecordColumnCount];
			medicalRecord[0] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			medicalRecord[1] = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
			medicalRecord[2] = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
			medicalRecord[3] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
			medicalRecord[4] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
			medicalRecord[5] = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
			// value_4 and value_5 are read with getInt here, unlike the getDouble reads in the
			// finders, so consumers get Integer objects at positions 6 and 7.
			medicalRecord[6] = cursor.getInt(cursor.getColumnIndexOrThrow("value_4"));
			medicalRecord[7] = cursor.getInt(cursor.getColumnIndexOrThrow("value_5"));
			medicalRecord[8] = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
			medicalRecord[9] = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
			medicalRecord[10] = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
			medicalRecord[11] = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
			medicalRecords.add(medicalRecord);
		}
		// Closes the cursor passed in by findNotUploadedMedicalRecord, which keeps no reference to
		// it.
		cursor.close();
		return medicalRecords;
	}

	/**
	 * 刪除所有展示用的資料
	 * 
	 */
	public void deleteAllDemoRecord() {
		Map<String, String> whereColumns = new HashMap<String, String>();
		// Removes every demo row regardless of type or upload state, so it matches
		// deleteAllRecord(true).
		whereColumns.put("isdemo", "1");
		delete(whereColumns);
	}

	/**
	 * 依是否為展示用刪除所有資料
	 * 
	 */
	public void deleteAllRecord(boolean isDemo) {
		Map<String, String> whereColumns = new HashMap<String, String>();
		// The isDemo flag picks which half of the table is wiped. Rows of the other flag value are
		// left untouched.
		whereColumns.put("isdemo", isDemo ? "1" : "0");
		delete(whereColumns);
	}

}
