/*
 * Names the medical_record table and its columns. It is a narrow layout: one row holds one set of
 * value_1 to value_5 under a single m_type, instead of the prefixed per-group columns of
 * all_medical_record. The class holds only constants, and the private constructor blocks
 * instances.
 */
package com.cyrobex.tdlink.cs.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {
    private MedicalRecordTable() {
    }

    public static final String TABLE_NAME = "medical_record";
    public static final String METER_DEVICE_ID = "meter_device_id";
    public static final String METER_PROFILE_ID = "meter_profile_id";
    public static final String M_DATETIME = "m_datetime";
    public static final String MEASURE_SLOT = "measure_slot";
    public static final String M_TYPE = "m_type";
    public static final String REC_STATUS = "rec_status";
    public static final String VALUE_1 = "value_1";
    public static final String VALUE_2 = "value_2";
    public static final String VALUE_3 = "value_3";
    public static final String VALUE_4 = "value_4";
    public static final String VALUE_5 = "value_5";
    public static final String ISDEMO = "isdemo";
    public static final String RAW_DATA = "raw_data";
    /**
     * Higher _ID first; this is the same string as in AllMedicalRecordTable.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " DESC ";
}
