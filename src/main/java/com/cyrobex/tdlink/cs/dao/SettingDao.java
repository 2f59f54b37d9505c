/*
 * Loads and saves configuration entries in the setting table. Each entry has a name, a value type
 * code and one column for each value kind. findAllSetting reads every row with all four value
 * columns. insertSettingRecords writes every column of each entry, while updateSetting rewrites
 * only the column the type code selects, matching rows by name. Both write methods run their whole
 * list in one transaction on the inherited mDb.
 */
package com.cyrobex.tdlink.cs.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.cs.db.schema.SettingTable;
import com.cyrobex.tdlink.cs.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends AbstractDao {

    public SettingDao(SQLiteDatabase db) {
        super(db, SettingTable.TABLE_NAME);
    }
    
    /**
     * Reads every row and fills all four value fields whatever the type code; _ID is not selected.
     * The list is empty, not null, when the table has no rows.
     */
    public List<Setting> findAllSetting() {
        Cursor c;
        List<String> arg = null;
        List<String> columns = new ArrayList<String>();
        List<Setting> settingList = null;
        columns.add(SettingTable.CONF_NAME);
        columns.add(SettingTable.CONF_VALUE_TYPE);
        columns.add(SettingTable.CONF_BYTE_VALUE);
        columns.add(SettingTable.CONF_FT_VALUE);
        columns.add(SettingTable.CONF_INT_VALUE);
        columns.add(SettingTable.CONF_STR_VALUE);
        
        String sqlSelect = convertColumns(columns);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT " + sqlSelect);
        sqlBuilder.append(" FROM " + SettingTable.TABLE_NAME);
        sqlBuilder.append(" WHERE 1 = 1 ");

        // arg stays null because the query has no ? placeholders.
        c = findByRawQuery(sqlBuilder.toString(), arg);
        settingList = new ArrayList<Setting>();
        while (c.moveToNext()) {
            Setting setting = new Setting();
            setting.setConfName(c.getString(c.getColumnIndexOrThrow(SettingTable.CONF_NAME)));
            setting.setConfValueType(c.getInt(c.getColumnIndexOrThrow(SettingTable.CONF_VALUE_TYPE)));
            setting.setConfByteValue(c.getBlob(c.getColumnIndexOrThrow(SettingTable.CONF_BYTE_VALUE)));
            setting.setConfIntValue(c.getInt(c.getColumnIndexOrThrow(SettingTable.CONF_INT_VALUE)));
            setting.setConfFtValue(c.getFloat(c.getColumnIndexOrThrow(SettingTable.CONF_FT_VALUE)));
            setting.setConfStrValue(c.getString(c.getColumnIndexOrThrow(SettingTable.CONF_STR_VALUE)));
            settingList.add(setting);
        }
        c.close();
        return settingList;
    }

    /**
     * All inserts commit together. setTransactionSuccessful is reached only after the loop, so if
     * any insert throws, endTransaction in the finally block rolls back the rows already inserted
     * in this call.
     */
    public void insertSettingRecords(List<Setting> settingList) {
    	
        try {
            mDb.beginTransaction();
            
        	// An empty list runs no inserts and commits an empty transaction.
        	for(Setting setting : settingList) {
        		Map<String, Object> values = new HashMap<String, Object>();
                values.put(SettingTable.CONF_BYTE_VALUE, setting.getConfByteValue());
                values.put(SettingTable.CONF_FT_VALUE, setting.getConfFtValue());
                values.put(SettingTable.CONF_INT_VALUE, setting.getConfIntValue());
                values.put(SettingTable.CONF_NAME, setting.getConfName());
                values.put(SettingTable.CONF_STR_VALUE, setting.getConfStrValue());
                values.put(SettingTable.CONF_VALUE_TYPE, setting.getConfValueType());
                
                insert(values);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
    
    /**
     * Runs in one transaction like the insert method, so an exception on any entry rolls back the
     * updates already made in this call.
     */
    public void updateSetting(List<Setting> settingList) {
        try {
            mDb.beginTransaction();
            for(Setting setting : settingList) {
                Map<String, Object> values = new HashMap<String, Object>();
                Map<String, String> whereValues = new HashMap<String, String>();
                // only the column matching the value type is updated
                switch (setting.getConfValueType()) {
                // The switch maps the codes as follows: 0 int, 1 string, 2 float, 3 bytes. For any
                // other code nothing is put into values.
                case 3: {
                    values.put(SettingTable.CONF_BYTE_VALUE, setting.getConfByteValue());
                    break;
                }
                case 2: {
                    values.put(SettingTable.CONF_FT_VALUE, setting.getConfFtValue());
                    break;
                }
                case 0: {
                    values.put(SettingTable.CONF_INT_VALUE, setting.getConfIntValue());
                    break;
                }
                case 1: {
                    values.put(SettingTable.CONF_STR_VALUE, setting.getConfStrValue());
                    break;
                }
                }
                // Every row whose CONF_NAME equals this name is updated, so rows sharing a name
                // all get the same value.
                whereValues.put(SettingTable.CONF_NAME, setting.getConfName());
                update(values, whereValues);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    
}
