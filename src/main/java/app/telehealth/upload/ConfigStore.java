/*
 * Holds one shared set of DAOs over a single SQLiteDatabase, built on the first getInstance call,
 * and works with two of them: the system URL table, pruned to a fixed set of site titles, and the
 * settings table, written from a key-value map. saveConfig first turns every map entry into a
 * record tagged with a value kind, then writes all records in one transaction, each as an update
 * of the row whose conf_name equals the map key. The meter profile DAO is only created here and is
 * reached by callers through its public field.
 */
package app.telehealth.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.MeterProfileDao;
import app.db.dao.SettingDao;
import app.db.dao.SystemUrlDao;
import com.cyrobex.tdlink.cs.constant.DbConst;
import app.upload.model.MeasurementRecord;
import app.upload.model.PendingUpload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConfigStore {
    public static ConfigStore sInstance;

    public MeterProfileDao meterDao;
    public SystemUrlDao languageDao;
    public SettingDao configDao;
    /**
     * Keeps only the entries whose title matches one of seven chosen site names, ignoring case,
     * and removes the rest from the returned list. The site names must hold at least 19 entries.
     */
    public List<PendingUpload> getSupportedLanguages(Context context) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        List<PendingUpload> entries = this.languageDao.loadSystemUrls();
        Iterator<PendingUpload> iterator = entries.iterator();
        // Matching is done on lower-case forms, so a title such as "ABC" matches a site name
        // "abc"; the order of the chosen indices has no effect on the result.
        List sites = Arrays.asList(new String[]{DbConst.TELE_HEALTH_SITE_NAMES[0].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[1].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[2].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[3].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[9].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[8].toLowerCase(),
                DbConst.TELE_HEALTH_SITE_NAMES[18].toLowerCase()
        });
        while (iterator.hasNext()) {
            PendingUpload entry = iterator.next();
            if (!sites.contains(entry.title.toLowerCase(Locale.US))) {
                // Removing through the iterator prunes the DAO's list in place without a
                // ConcurrentModificationException, so the same list object is returned, empty if
                // no title matches.
                iterator.remove();
            }
        }
        return entries;
    }

    public void saveConfig(Map<String, ?> configlist) {
        List<MeasurementRecord> setinglist = new ArrayList<MeasurementRecord>();
        // The value kind is kept in width: 0 for integers, with a Boolean stored as 1 or 0; 1 for
        // strings, kept in unit; 2 for floats, kept in scale. A value of any other type, such as
        // Long, Double or null, still yields a record but sets no kind here.
        for (String key : configlist.keySet()) {
            Object data = configlist.get(key);
            MeasurementRecord record = new MeasurementRecord();
            record.label = key;
            if (data instanceof Boolean) {
                record.width = 0;
                // For example, true is written to the integer column as 1 and false as 0.
                record.height = ((Boolean)data ? 1 : 0);
            } else if (data instanceof String) {
                record.width = 1;
                record.unit = (String)data;
            } else if (data instanceof Float) {
                record.width = 2;
                record.scale = (float)((Float)data);
            } else if (data instanceof Integer) {
                record.width = 0;
                record.height = ((Integer)data);
            }
            setinglist.add(record);
        }

        SettingDao insertDao = this.configDao;
        try {
            // All updates share one transaction, so the settings are committed together or not at
            // all.
            insertDao.database.beginTransaction();
            Iterator<MeasurementRecord> i = setinglist.iterator();
            while (i.hasNext()) {
                MeasurementRecord data = i.next();
                HashMap<String, Object> values = new HashMap<String, Object>();
                // The value kind selects the column that is written
                switch (data.width) {
                    case 0:
                        values.put("conf_int_value", data.height);
                        break;
                    case 1:
                        values.put("conf_str_value", data.unit);
                        break;
                    case 2:
                        values.put("conf_ft_value", data.scale);
                        break;
                    case 3:
                        values.put("conf_byte_value", data.data);
                        break;
                    default:
                        break;
                }
                HashMap<String, String> conditions = new HashMap<String, String>();
                conditions.put("conf_name", data.label);
                // Each setting changes the row whose conf_name is the map key, and only the column
                // chosen for its kind is written.
                insertDao.update(values, conditions);
            }
            insertDao.database.setTransactionSuccessful();
        } finally {
            // This runs even when an update throws; without the success mark set before it, the
            // whole batch is rolled back.
            insertDao.database.endTransaction();
        }
    }

    public ConfigStore(SQLiteDatabase database, boolean demo) {
        this.configDao = new SettingDao(database);
        this.languageDao = new SystemUrlDao(database);
        this.meterDao = new MeterProfileDao(database, demo);
    }

    /**
     * Later calls return the first instance, so their database and demo arguments have no effect.
     */
    public static synchronized ConfigStore getInstance(SQLiteDatabase database, boolean demo) {
        if (sInstance == null)
            sInstance = new ConfigStore(database, demo);
        return sInstance;
    }
}
