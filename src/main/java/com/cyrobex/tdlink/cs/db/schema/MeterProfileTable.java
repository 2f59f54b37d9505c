/*
 * Names the columns shared by two tables, a normal one and a demo one, which MeterProfileDao
 * chooses between using its demo flag.
 */
package com.cyrobex.tdlink.cs.db.schema;

import android.provider.BaseColumns;

public final class MeterProfileTable implements BaseColumns {
    private MeterProfileTable() {
    }

    public static final String TABLE_NAME = "meter_profile";
    /**
     * Has the same columns as TABLE_NAME, which lets MeterProfileDao's queries and row mapping
     * work unchanged on either table.
     */
    public static final String DEMO_TABLE_NAME = "demo_meter_profile";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_MAC = "device_mac";
    public static final String DEVICE_TYPE = "device_type";
    public static final String LAST_IMPORT = "last_import";
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
}
