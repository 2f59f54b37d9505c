/*
 * Reads and writes meter profile rows looked up by device MAC, in either the normal or the demo
 * table, chosen once in the constructor. Queries build raw SELECT text for the inherited
 * findByRawQuery, copy cursor columns into MeterProfile objects and close the cursor before
 * returning. Inserts and updates pass column-to-value maps to the inherited insert and update.
 * Every query method reads mIsDemo, so a DAO's reads always hit the same table that was given to
 * the superclass for its writes.
 */
package com.cyrobex.tdlink.cs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.cs.db.schema.MeterProfileTable;
import com.cyrobex.tdlink.cs.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterProfileDao extends AbstractDao {
    /**
     * Fixed at construction; the raw queries use it to name the same table the superclass was
     * given, so reads and writes stay on one table.
     */
    private boolean mIsDemo;

    public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
        super(db, isDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME);
        mIsDemo = isDemo;
    }
    
    /**
     * Uses its own argument, not mIsDemo, so a DAO built for the demo table can clear the normal
     * table, and the reverse.
     */
    public void deleteAll(boolean isDemo) {
        deleteAll(isDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME);
    }

    /**
     * Returns the profile from the first matching row, or null when no row matches. When deviceMac
     * is null or empty no filter is added, so the first row of the whole table is returned.
     */
    public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
        Cursor c;
        List<String> arg = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        MeterProfile meterProfile = null;
        columns.add(MeterProfileTable._ID);
        columns.add(MeterProfileTable.DEVICE_ID);
        columns.add(MeterProfileTable.DEVICE_MAC);
        columns.add(MeterProfileTable.DEVICE_TYPE);
        columns.add(MeterProfileTable.LAST_IMPORT);
        
        String sqlSelect = convertColumns(columns);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT " + sqlSelect);
        sqlBuilder.append(" FROM " + (mIsDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME));
        // The always-true condition lets the optional filter start with AND whether or not it is
        // added.
        sqlBuilder.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(deviceMac)) {
            // The MAC is bound through the ? placeholder and arg list rather than joined into the
            // SQL text.
            sqlBuilder.append(" AND " + MeterProfileTable.DEVICE_MAC + " = ? ");
            arg.add(deviceMac);
        }
        c = findByRawQuery(sqlBuilder.toString(), arg);
        // The result of moveToFirst is ignored; the getCount check below decides whether a row is
        // read.
        c.moveToFirst();
        if (c.getCount() > 0) {
            meterProfile = new MeterProfile();
            meterProfile.setId(c.getInt(c.getColumnIndexOrThrow(MeterProfileTable._ID)));
            meterProfile.setDeviceId(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_ID)));
            meterProfile.setDeviceMac(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_MAC)));
            meterProfile.setDeviceType(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_TYPE)));
            // LAST_IMPORT is read back as raw bytes, the same form insert and update store.
            meterProfile.setLastImport(c.getBlob(c.getColumnIndexOrThrow(MeterProfileTable.LAST_IMPORT)));
        }
        c.close();
        return meterProfile;
    }

    /**
     * COUNT(*) yields one row even when nothing matches, so the result is 0 for no match. An empty
     * deviceMac counts every row; for example, three stored profiles give 3.
     */
    public int findMeterProfileCountByDeviceMac(String deviceMac) {
        Cursor c;
        List<String> arg = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        int rowCount = 0;
        // The alias _count is the name the result is read back by below.
        columns.add(" COUNT(*) AS _count");
        
        String sqlSelect = convertColumns(columns);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT " + sqlSelect);
        sqlBuilder.append(" FROM " + (mIsDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME));
        sqlBuilder.append(" WHERE 1 = 1 ");
        if (!TextUtils.isEmpty(deviceMac)) {
            sqlBuilder.append(" AND " + MeterProfileTable.DEVICE_MAC + " = ? ");
            arg.add(deviceMac);
        }
        c = findByRawQuery(sqlBuilder.toString(), arg);
        c.moveToFirst();
        if (c.getCount() > 0) {
            rowCount = c.getInt(c.getColumnIndexOrThrow("_count"));
        }
        c.close();
        return rowCount;
    }

    /**
     * Returns every profile in the table, unfiltered; the list is empty, not null, when the table
     * has no rows.
     */
    public List<MeterProfile> findMeterProfiles() {
        Cursor c;
        List<String> arg = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        List<MeterProfile> meterProfileList = null;
        columns.add(MeterProfileTable._ID);
        columns.add(MeterProfileTable.DEVICE_ID);
        columns.add(MeterProfileTable.DEVICE_MAC);
        columns.add(MeterProfileTable.DEVICE_TYPE);
        columns.add(MeterProfileTable.LAST_IMPORT);
        
        String sqlSelect = convertColumns(columns);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT " + sqlSelect);
        sqlBuilder.append(" FROM " + (mIsDemo ? MeterProfileTable.DEMO_TABLE_NAME : MeterProfileTable.TABLE_NAME));
        sqlBuilder.append(" WHERE 1 = 1 ");
        // arg stays empty because the query has no placeholders.
        c = findByRawQuery(sqlBuilder.toString(), arg);
        meterProfileList = new ArrayList<MeterProfile>();
        while (c.moveToNext()) {
            MeterProfile meterProfile;
            meterProfile = new MeterProfile();
            meterProfile.setId(c.getInt(c.getColumnIndexOrThrow(MeterProfileTable._ID)));
            meterProfile.setDeviceId(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_ID)));
            meterProfile.setDeviceMac(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_MAC)));
            meterProfile.setDeviceType(c.getString(c.getColumnIndexOrThrow(MeterProfileTable.DEVICE_TYPE)));
            meterProfile.setLastImport(c.getBlob(c.getColumnIndexOrThrow(MeterProfileTable.LAST_IMPORT)));
            meterProfileList.add(meterProfile);
        }
        c.close();
        return meterProfileList;
    }

    /**
     * No _ID is put, so the id is not taken from meterProfile; all four data columns are written,
     * including a null lastImport.
     */
    public void insertMeterProfile(MeterProfile meterProfile) {
        Map<String, Object> values = new HashMap<String, Object>();

        values.put(MeterProfileTable.DEVICE_ID, meterProfile.getDeviceId());
        values.put(MeterProfileTable.DEVICE_MAC, meterProfile.getDeviceMac());
        values.put(MeterProfileTable.DEVICE_TYPE, meterProfile.getDeviceType());
        values.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());

        insert(values);
    }

    /**
     * Only LAST_IMPORT changes, and the device fields are left as they are. The row is matched on
     * _ID turned into a string, so id 7 becomes "7".
     */
    public void updateMeterProfile(MeterProfile meterProfile) {
        Map<String, Object> values = new HashMap<String, Object>();
        Map<String, String> whereValues = new HashMap<String, String>();
        
        values.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());
        
        whereValues.put(MeterProfileTable._ID, String.valueOf(meterProfile.getId()));
        
        update(values, whereValues);
    }

}
