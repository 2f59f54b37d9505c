/*
 * Names the setting table and its columns. SettingDao.updateSetting writes only the one value
 * column that conf_value_type selects.
 */
package com.cyrobex.tdlink.cs.db.schema;

import android.provider.BaseColumns;

public final class SettingTable implements BaseColumns {
    private SettingTable() {
    }

    public static final String TABLE_NAME = "setting";      
    public static final String CONF_NAME = "conf_name"; 
    /**
     * Codes as SettingDao.updateSetting reads them: 0 int, 1 string, 2 float, 3 bytes.
     */
    public static final String CONF_VALUE_TYPE = "conf_value_type";      
    public static final String CONF_BYTE_VALUE = "conf_byte_value";      
    public static final String CONF_FT_VALUE = "conf_ft_value";          
    public static final String CONF_INT_VALUE = "conf_int_value";        
    public static final String CONF_STR_VALUE = "conf_str_value";     
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";


}
