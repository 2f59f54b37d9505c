/*
 * Maps meter profiles and incoming meter measurements to database rows. findMeterProfile looks up
 * a profile by MAC address and packs it into a DataPacket, with resultCode holding the row _id,
 * address the device id and payload the last_import blob. importMeasurements needs such a non-null
 * packet: it turns every measurement subtype into one generic row made of a type code, a time,
 * five numeric values, a slot and the raw data. registerMeter adds a profile only when its address
 * is not yet stored, and updateLastImport writes the packet's blob back to the row it came from.
 */
package app.telehealth.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.dao.MedicalRecordDao2;
import app.db.dao.MeterProfileDao;
import app.db.dao.TableDao;
import app.measure.model.CholesterolMeasurement;
import app.measure.model.CountMeasurement;
import app.measure.model.ExtendedMeasurement;
import app.measure.model.HematocritMeasurement;
import app.measure.model.HemoglobinMeasurement;
import app.measure.model.KetoneMeasurement;
import app.measure.model.MeasurementBase;
import app.measure.model.NumberedMeasurement;
import app.measure.model.ProbeMeasurement;
import app.measure.model.TimedMeasurement;
import app.measure.model.UricAcidMeasurement;
import app.upload.model.DataPacket;
import app.util.BluetoothHelper;
import app.util.ValueHelper;
import com.cyrobex.tdlink.cs.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import device.model.HeartRateStatus;
import device.model.MeasureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class MeterDataStore {
    public MeterProfileDao meterDao;
    public MedicalRecordDao2 measurementDao;

    public DataPacket findMeterProfile(String mac) {
        DataPacket result = null;
        // An empty or null MAC returns null without querying.
        if (!TextUtils.isEmpty(mac)) {
            MeterProfileDao meterDao = this.meterDao;
            List<String> selectionArgs = new ArrayList<String>();
            String columnList = meterDao.joinColumns(ValueHelper.toArray("_id", "device_id", "device_mac",
                    "device_type", "last_import"));
            StringBuilder query = new StringBuilder();
            query.append(" SELECT " + columnList);
            // The DAO's demo flag, fixed when it was constructed, selects which of the two profile
            // tables is read.
            query.append(" FROM " + (meterDao.isDemo ? "demo_meter_profile" : "meter_profile"));
            query.append(" WHERE 1 = 1 ");
            if (!TextUtils.isEmpty(mac)) {
                query.append(" AND device_mac = ? ");
                selectionArgs.add(mac);
            }
            Cursor cursor = meterDao.rawQuery(query.toString(), selectionArgs);
            cursor.moveToFirst();
            // Only the first matching row is used when several profiles share a MAC; if none
            // matches, result stays null.
            if (cursor.getCount() > 0) {
                result = new DataPacket();
                result.resultCode = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                result.address = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                result.label = cursor.getString(cursor.getColumnIndexOrThrow("device_mac"));
                result.name = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                result.payload = cursor.getBlob(cursor.getColumnIndexOrThrow("last_import"));
            }
            cursor.close();
        }
        return result;
    }

    public TDLinkEnum.ImportStatus importMeasurements(Context context,List<MeasurementBase> measurements, DataPacket meter,
                                            Map<String, String> constant, boolean demo) {
        // Whatever happens in the loop, the method returns ImportSuccess once it finishes, even
        // for an empty list or a list holding only nulls.
        TDLinkEnum.ImportStatus result = TDLinkEnum.ImportStatus.NoNeedImport;
        // The list is walked from last to first, so rows are inserted in reverse list order; null
        // entries are skipped.
        for (int i = measurements.size() - 1; i >= 0; i--) {
            MeasurementBase measurement = measurements.get(i);
            if (measurement == null) {
                continue;
            }
            long datetime = 0L;
            int type = 0;
            double value1 = 0, value2 = 0, value3 = 0, value4 = 0, value5 = 0;
            int measure_slot = 0;
            int profileId = meter.resultCode;
            String deviceId = meter.address;
            String rawData = "";
            // The raw data is the measurement's serialized payload, or null when it has no
            // payload; automatic weight readings replace it further down.
            if (measurement.payloads.size() > 0) {
                rawData = measurement.serialize();
            } else {
                rawData = null;
            }
            if (measurement instanceof CountMeasurement) {
                CountMeasurement bg = ((CountMeasurement)measurement);
                datetime = bg.date.getTime();
                type = MeasureType.BG.code;
                double count = bg.count;
                // Any fraction is dropped, e.g. 123.7 becomes 123.0; a whole number such as 120.0
                // also counts one decimal and passes through Math.floor unchanged.
                int decimals = countDecimals(count);
                if (decimals > 0) {
                    count = (double)Math.floor(count);
                }
                value1 = count;
                value4 = bg.unit.code;
                TDLinkEnum.GlucoseTimeSlot period;
                // The helper returns a pair: extra[0] is a first value for value5 and extra[1] is
                // the measure slot, both worked out from the unit, the time, the constants map and
                // the stored eating-time preference.
                int[] extra = MedicalRecordUtils.calGlucoseTimeRange(bg.unit, datetime, constant,
                        MedicalRecordUtils.getEatTime(((Float)BluetoothHelper.getPreference(context, "EAT_TIME", PreferenceDefaultValue.EAT_TIME)).floatValue()));
                // This value stays only when the slot is outside the eight cases handled in the
                // switch below; otherwise the switch replaces it.
                value5 = extra[0];
                int slot = extra[1];
                measure_slot = slot;
                // Meal slots map to before/after meal, the rest to morning/evening
                switch (slot - TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue()) {
                    case 0: case 2: case 4: period = TDLinkEnum.GlucoseTimeSlot.AC; value5 = period.getValue(); break;
                    case 1: case 3: case 5: period = TDLinkEnum.GlucoseTimeSlot.PC; value5 = period.getValue(); break;
                    case 6: period = TDLinkEnum.GlucoseTimeSlot.AM; value5 = period.getValue(); break;
                    case 7: period = TDLinkEnum.GlucoseTimeSlot.PM; value5 = period.getValue(); break;
                }
            } else if (measurement instanceof KetoneMeasurement) {
                KetoneMeasurement km = ((KetoneMeasurement)measurement);
                datetime = km.date.getTime();
                type = MeasureType.KT.code;
                value1 = km.value;
            } else if (measurement instanceof HematocritMeasurement) {
                HematocritMeasurement km = ((HematocritMeasurement)measurement);
                datetime = km.date.getTime();
                type = MeasureType.HEMATOCRIT.code;
                // Hematocrit and cholesterol values are cut to whole numbers, e.g. 42.8 becomes
                // 42.0, while ketone, hemoglobin and uric acid values are kept as they are.
                value1 = (int) km.value;
            } else if (measurement instanceof HemoglobinMeasurement) {
                HemoglobinMeasurement km = ((HemoglobinMeasurement)measurement);
                datetime = km.date.getTime();
                type = MeasureType.HB.code;
                value1 = km.value;
            } else if (measurement instanceof CholesterolMeasurement) {
                CholesterolMeasurement km = ((CholesterolMeasurement)measurement);
                datetime = km.date.getTime();
                type = MeasureType.CHOL.code;
                value1 = (int) km.value;
            } else if (measurement instanceof UricAcidMeasurement) {
                UricAcidMeasurement km = ((UricAcidMeasurement)measurement);
                datetime = km.date.getTime();
                type = MeasureType.UA.code;
                value1 = km.value;
            } else if (measurement instanceof TimedMeasurement) {
                TimedMeasurement bp = ((TimedMeasurement)measurement);
                datetime = bp.date.getTime();
                type = MeasureType.BP.code;
                // Both reading and duration are floored to whole numbers, e.g. 128.6 becomes
                // 128.0; interval goes to value3, value4 is 1 for any source other than Normal,
                // and value5 is 1 when flagged is set.
                double systolicPressure = bp.reading;
                int decimals = countDecimals(systolicPressure);
                if (decimals > 0) {
                    systolicPressure = (double)Math.floor(systolicPressure);
                }
                value1 = systolicPressure;
                double diastolicPressure = bp.duration;
                decimals = countDecimals(diastolicPressure);
                if (decimals > 0) {
                    diastolicPressure = (double)Math.floor(diastolicPressure);
                }
                value2 = diastolicPressure;
                value3 = bp.interval;
                value4 = bp.source != HeartRateStatus.Normal ? 1 : 0;
                value5 = bp.flagged ? 1 : 0;
            } else if (measurement instanceof ExtendedMeasurement) {
                ExtendedMeasurement bw = ((ExtendedMeasurement)measurement);
                datetime = bw.date.getTime();
                type = MeasureType.BodyWeight.code;
                double weight = bw.reading;
                // Manual weights with more than two decimals are truncated to one, e.g. 70.456
                // becomes 704.56, then 704, then 70.4; a value such as 70.45 with two decimals is
                // kept as it is.
                if (!bw.automatic) {
                    int decimals = countDecimals(weight);
                    if (decimals > 2) {
                        weight = ((int)(weight * 10)) / 10.0;
                    }
                }
                value1 = weight;
                value2 = bw.scale;
                value3 = bw.ratio;
                // Automatic readings need at least two payload arrays; their elements are joined
                // in order and written as comma-separated numbers with no brackets or spaces, e.g.
                // [1, 2] and [3] give "1,2,3", and measure_slot becomes 1.
                if (bw.automatic) {
                    measure_slot = 1;
                    int[] weightRawData = bw.payloads.get(0);
                    int[] scaleRawData = bw.payloads.get(1);
                    int[] combinedRawData = new int[weightRawData.length + scaleRawData.length];
                    int index = 0;
                    for (int j = 0; j < weightRawData.length; j++) {
                        combinedRawData[index++] = weightRawData[j];
                    }
                    for (int j = 0; j < scaleRawData.length; j++) {
                        combinedRawData[index++] = scaleRawData[j];
                    }
                    rawData = Arrays.toString(combinedRawData).replace("[", "")
                            .replace("]", "").replaceAll(" ", "");
                    value3 = bw.ratio;
                } else {
                    measure_slot = 0;
                }
            } else if (measurement instanceof ProbeMeasurement) {
                ProbeMeasurement pm = ((ProbeMeasurement)measurement);
                datetime = pm.date.getTime();
                MeasureType tempType = MeasureType.Ear;
                // The mapping follows the enum's declaration order, so reordering the probe
                // constants changes the stored type; ordinal 0 and any ordinal above 6 keep Ear.
                switch (pm.probe.ordinal()) {
                    case 1: tempType = MeasureType.ForHead; break;
                    case 2: tempType = MeasureType.Rectal; break;
                    case 3: tempType = MeasureType.Armpit; break;
                    case 4: tempType = MeasureType.Body; break;
                    case 5: tempType = MeasureType.Room; break;
                    case 6: tempType = MeasureType.Children; break;
                }
                type = tempType.code;
                double temperature = pm.level;
                int decimals = countDecimals(temperature);
                // The same truncation as for manual weight applies, e.g. 36.789 becomes 36.7.
                if (decimals > 2) {
                    temperature = ((int)(temperature * 10)) / 10.0;
                }
                value1 = temperature;
            } else if(measurement instanceof NumberedMeasurement){
                NumberedMeasurement nm = ((NumberedMeasurement)measurement);
                datetime = nm.date.getTime();
                type = MeasureType.SpO2.code;
                double spo2 = nm.value;
                value1 = spo2;
                // The index is stored alongside the saturation value in value2.
                value2 = nm.index;
            }

            // Each row is inserted on its own, with no enclosing transaction, so a failure partway
            // leaves the rows already inserted in place.
            TableDao insertDao = this.measurementDao;
            HashMap<String, Object> values = new HashMap();
            values.put("m_type", type);
            values.put("m_datetime", datetime);
            values.put("value_1", value1);
            ValueHelper.putThreeDoubles(value2, values, "value_2", value3,
                    "value_3", value4, "value_4");
            values.put("value_5", value5);
            values.put("measure_slot", measure_slot);
            values.put("meter_profile_id", profileId);
            values.put("meter_device_id", deviceId);
            values.put("raw_data", rawData);
            // Status 0 together with the demo flag makes these rows the ones
            // MedicalRecordStore.loadRecords selects when it is called with sync false and the
            // same demo value.
            values.put("rec_status", 0);

            values.put("isdemo", demo ? 1 : 0);


            ((MedicalRecordDao2)insertDao).insert(values);
        }
        result = TDLinkEnum.ImportStatus.ImportSuccess;
        return result;
    }

    // Number of digits after the decimal point
    public static int countDecimals(double value) {
        // The result is the length of the text after the first dot in Java's double formatting:
        // 2.5 gives 1, 3.0 gives 1 rather than 0, and a value printed in scientific notation such
        // as 1.0E-5 counts "0E-5" as 4.
        String valueString = String.valueOf(value);
        String[] valueParts = valueString.split("\\.");
        if (valueParts.length < 2) {
            return 0;
        } else {
            return valueParts[1].length();
        }
    }
    public int countMeters(String address) {
        // Delegates to the profile DAO; registerMeter reads the same count to decide whether to
        // insert.
        return this.meterDao.countMeters(address);	}
    public void registerMeter(String address, String meterName, String deviceId) {
        // A duplicate address inserts nothing; a new profile starts with last_import null, so
        // findMeterProfile returns a null payload for it until updateLastImport has run.
        boolean exists = this.meterDao.countMeters(address) != 0;

        if (!exists) {
            MeterProfileDao meterDao = this.meterDao;
            HashMap<String, Object> values = new HashMap();
            values.put("device_id", deviceId);
            values.put("device_mac", address);
            values.put("device_type", meterName);
            values.put("last_import", null);
            ((MeterProfileDao)meterDao).insert(values);
        }
    }

    public void updateLastImport(DataPacket meter) {
        // A null packet or a null payload writes nothing; otherwise the row whose _id equals
        // resultCode gets the blob.
        if ((meter != null) && (meter.payload != null)) {
            MeterProfileDao meterDao = this.meterDao;
            HashMap<String, Object> values = new HashMap();
            values.put("last_import", meter.payload);

            HashMap<String, String> conditions = new HashMap();
            conditions.put("_id", String.valueOf(meter.resultCode));
            ((MeterProfileDao)meterDao).update(values, conditions);
        }
    }

    public MeterDataStore(SQLiteDatabase database, boolean demo,Context context) {
        this.meterDao = new MeterProfileDao(database, demo);
        this.measurementDao = new MedicalRecordDao2(database);
    }

}
