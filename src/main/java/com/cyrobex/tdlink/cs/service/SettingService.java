/*
 * Saves and reads typed setting rows through SettingDao, copies a fixed set of them into shared
 * preferences, filters the tele-health site list by device locale, and passes meter profile
 * lookups and deletion to MeterProfileDao. Each setting row carries a type code that decides which
 * value column is used: 0 for int (booleans are stored as 1 or 0), 1 for string, 2 for float and 3
 * for byte array. updateSettingConfig writes these codes, and the two find methods read them back
 * to pick the column.
 */
package com.cyrobex.tdlink.cs.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.cs.constant.DbConst;
import com.cyrobex.tdlink.cs.dao.MeterProfileDao;
import com.cyrobex.tdlink.cs.dao.SettingDao;
import com.cyrobex.tdlink.cs.dao.TeleHealthSystemURLDao;
import com.cyrobex.tdlink.cs.model.MeterProfile;
import com.cyrobex.tdlink.cs.model.Setting;
import com.cyrobex.tdlink.cs.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Setting service.
 */
public class SettingService {
    private static SettingService sSettingService;
    private SettingDao mSettingDao;
    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;
    private MeterProfileDao mMeterProfileDao;

    /**
     * Returns the instance created by the first call, so the db and demo arguments of later calls
     * are ignored; demo only reaches MeterProfileDao.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase db, boolean demo) {
        if (sSettingService == null) {
            sSettingService = new SettingService(db, demo);
        }
        return sSettingService;
    }

    public SettingService(SQLiteDatabase db, boolean demo) {
        mSettingDao = new SettingDao(db);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
        mMeterProfileDao = new MeterProfileDao(db, demo);
    }

    // update setting config
    public void updateSettingConfig(Map<String, ?> updateSettingMap) {
        List<Setting> settingList = new ArrayList<Setting>();

        // Each map entry becomes one Setting named by its key. A value that is not a Boolean,
        // Integer, String or Float, including null, still yields a Setting with only its name set.
        for (String key : updateSettingMap.keySet()) {
            Object value = updateSettingMap.get(key);
            Setting setting = new Setting();
            setting.setConfName(key);
            if (value instanceof Boolean) { // boolean
                setting.setConfValueType(0);
                setting.setConfIntValue(((boolean) value) ? 1 : 0);
            } else if (value instanceof Integer) { // int
                setting.setConfValueType(0);
                setting.setConfIntValue((int) value);
            } else if (value instanceof String) { // string
                setting.setConfValueType(1);
                setting.setConfStrValue((String) value);
            } else if (value instanceof Float) { // float
                setting.setConfValueType(2);
                setting.setConfFtValue((Float) value);
            }

            settingList.add(setting);
        }

        // All entries go to the DAO in a single updateSetting call.
        mSettingDao.updateSetting(settingList);
    }

    // get setting config and update to share preference
    public void updateSettingConfigToPreference(Context context) {
        List<String> confNameList = new ArrayList<String>();
        confNameList.add("AUTO_UPLOAD");
        confNameList.add("DEL_AFTER_IMPORT");
        confNameList.add("DEL_AFTER_UPLOAD");
        confNameList.add("HEIGHT_UNIT");
        confNameList.add("WEIGHT_UNIT");
        confNameList.add("GLUCOSE_UNIT");
        confNameList.add("PRESSURE_UNIT");
        confNameList.add("TM_UNIT");

        // Type code 1 makes findSettings read every listed name from its string column, whatever
        // type the row was saved with. Names absent from the table are missing from the map, so
        // map.get yields null for them below.
        Map<String, Object> map = findSettings(confNameList, 1);

        SharePreferencesUtils.setValueToSharedPreferences(context, "AUTO_UPLOAD", map.get("AUTO_UPLOAD"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEL_AFTER_IMPORT", map.get("DEL_AFTER_IMPORT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "DEL_AFTER_UPLOAD", map.get("DEL_AFTER_UPLOAD"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "HEIGHT_UNIT", map.get("HEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "WEIGHT_UNIT", map.get("WEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "GLUCOSE_UNIT", map.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "PRESSURE_UNIT", map.get("PRESSURE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_UNIT", map.get("TM_UNIT"));
    }

    // find all setting config
    public Map<String, Object> findAllSettingAndUserProfileConfig() {
        List<Setting> settingList = mSettingDao.findAllSetting();

        Map<String, Object> map = new HashMap<String, Object>();

        // The value is chosen by each row's own type code, and an unknown code leaves a bare
        // Object as the value. If a name appears in more than one row, the later row overwrites
        // the earlier one.
        for (Setting setting : settingList) {
            Object value = new Object();

            switch (setting.getConfValueType()) {
                case 0:
                    value = setting.getConfIntValue(); // int
                    break;
                case 1:
                    value = setting.getConfStrValue(); // string
                    break;
                case 2:
                    value = setting.getConfFtValue(); // float
                    break;
                case 3:
                    value = setting.getConfByteValue(); // byte array
                    break;
                default:
                    break;
            }

            map.put(setting.getConfName(), value);
        }

        return map;
    }

    public void deleteProfiles(boolean isDemoMode){
        this.mMeterProfileDao.deleteAll(isDemoMode);
    }

    /**
     * Returns only rows whose names are in confNameList. A confValueTypeInt of -1 reads each row
     * by its stored type. Any other code is applied to every matched row: 2 reads the float column
     * even for a row saved as int, and a code outside 0 to 3 yields a bare Object.
     */
    public Map<String, Object> findSettings(List<String> confNameList, int confValueTypeInt) {
        List<Setting> settingList = mSettingDao.findAllSetting();
        Map<String, Object> map = new HashMap<String, Object>();

        for (Setting setting : settingList) {
            if (confNameList.contains(setting.getConfName())) {
                int valueType = confValueTypeInt;
                if (valueType == -1) { // type to query is not specific
                    valueType = setting.getConfValueType();
                }

                Object value = new Object();

                switch (valueType) {
                    case 0:
                        value = setting.getConfIntValue(); // int
                        break;
                    case 1:
                        value = setting.getConfStrValue(); // string
                        break;
                    case 2:
                        value = setting.getConfFtValue(); // float
                        break;
                    case 3:
                        value = setting.getConfByteValue(); // byte array
                        break;
                    default:
                        break;
                }

                map.put(setting.getConfName(), value);
            }
        }

        return map;
    }

    public List<TeleHealthSystemUrl> findCyroBexTeleHealthServiceList(Context context) {
        // get locale information
        Locale locale = context.getResources().getConfiguration().locale;
        List<TeleHealthSystemUrl> teleHealthSystemUrlList = this.mTeleHealthSystemURLDao.findTeleHealthInfo();

        /* filter default tele health service */
        Iterator<TeleHealthSystemUrl> it = teleHealthSystemUrlList.iterator();
        // Index 5 of TELE_HEALTH_SITE_NAMES is removed in every locale. Indices 7 to 12 are
        // removed unless the locale equals Locale.TAIWAN, and index 3 is removed when it does.
        // Locale.equals needs an exact match, so a zh_TW locale carrying a script or variant
        // counts as non-Taiwan. Removal goes through the iterator so the loop can go on over the
        // same list.
        while (it.hasNext()) {
            TeleHealthSystemUrl teleHealthSystemUrl = it.next();
            String siteName = teleHealthSystemUrl.getSiteName();
            // Lowercasing with Locale.US on both sides keeps the comparison free of
            // locale-specific case rules such as the Turkish dotless i.
            siteName = siteName.toLowerCase(Locale.US);

            if (DbConst.TELE_HEALTH_SITE_NAMES[5].toLowerCase(Locale.US)
                    .equals(siteName)) { // service not supported by the app
                it.remove();
            } else if (!locale.equals(Locale.TAIWAN)) { // non-taiwan sites
                if (DbConst.TELE_HEALTH_SITE_NAMES[7].toLowerCase(Locale.US).equals(siteName)
                        || DbConst.TELE_HEALTH_SITE_NAMES[8].toLowerCase(Locale.US).equals(siteName)
                        || DbConst.TELE_HEALTH_SITE_NAMES[9].toLowerCase(Locale.US).equals(siteName)
                        || DbConst.TELE_HEALTH_SITE_NAMES[10].toLowerCase(Locale.US).equals(siteName)
                        || DbConst.TELE_HEALTH_SITE_NAMES[11].toLowerCase(Locale.US).equals(siteName)
                        || DbConst.TELE_HEALTH_SITE_NAMES[12].toLowerCase(Locale.US).equals(siteName)) { // remove the taiwan items
                    it.remove();
                }
            } else { // taiwan site
                if (DbConst.TELE_HEALTH_SITE_NAMES[3].toLowerCase(Locale.US).equals(siteName)) {
                    it.remove();
                }
            }
        }

        return teleHealthSystemUrlList;
    }

    public List<MeterProfile> findMeterProfiles() {
        return this.mMeterProfileDao.findMeterProfiles();
    }
}
