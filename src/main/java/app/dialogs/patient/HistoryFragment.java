/*
 * Loads a measurement history and the user's unit settings each time the fragment starts, and
 * converts values between display and storage units. onCreate opens the writable database and
 * binds the record and meter repositories. onStart then rereads the unit and demo preferences,
 * queries all_medical_record, medical_record and the meter profile table, and stores the results
 * in public lists. formatValue reads the unit fields set in onStart, so it must not run before
 * onStart has completed.
 */
package app.dialogs.patient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import androidx.fragment.app.Fragment;
import app.db.dao.MedicalRecordDao;
import app.db.dao.MeterProfileDao;
import app.db.dao.TableDao;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.telehealth.upload.MedicalRecordStore;
import app.upload.model.DataPacket;
import app.upload.model.MeterRecord;
import app.upload.model.MeterStats;
import com.cyrobex.tdlink.cs.R;
import device.model.MeasureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {

    /**
     * Writable database opened in onCreate and passed to both repositories created there.
     */
    public SQLiteDatabase database;
    public TeleHealthDbHelper databaseHelper;

    // Records from all_medical_record
    public List<MeterRecord> summaryRecords;
    // Records from medical_record
    public List<MeterStats> medicalRecords;
    /**
     * Filled by loadRecords with false as the second argument; archivedRecords below uses true.
     */
    public List<MeterRecord> pendingRecords;
    public List<MeterRecord> archivedRecords;
    // Meter profiles
    public List<DataPacket> meterProfiles;
    /**
     * Each unit field is set in onStart: a preference text of '0' selects the first constant and
     * any other text selects the second.
     */
    public TDLinkEnum.PressureUnit pressureUnit;
    public TDLinkEnum.GlucoseUnit glucoseUnit;
    public TDLinkEnum.GlucoseUnit cholesterolUnit;
    public TDLinkEnum.UAUnit uricAcidUnit;
    public TDLinkEnum.HeightUnit heightUnit;
    public TDLinkEnum.TMUnit temperatureUnit;
    public TDLinkEnum.KetoneUnit ketoneUnit;
    public TDLinkEnum.WeightUnit weightUnit;

    public Locale locale;
    public MedicalRecordStore recordRepository;
    public ConfigStore meterRepository;
    /**
     * Written in onStart; the local of the same name in onCreate shadows it and is never stored
     * here.
     */
    public boolean demoMode;

    /**
     * The repositories are bound to the demo flag read here. onStart() rereads the flag for its own
     * queries but keeps these repositories.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = TeleHealthDbHelper.getInstance(getActivity());
        database = databaseHelper.getWritableDatabase();

        // The preference goes through toString and Boolean.valueOf, so only text equal to 'true',
        // ignoring case, enables demo mode; the default is false.
        boolean demoMode = Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
        this.recordRepository = MedicalRecordStore.getInstance(database, demoMode);
        this.meterRepository = ConfigStore.getInstance(database, demoMode);
    }

    @Override public void onStart() {
        super.onStart();

        locale = getResources().getConfiguration().locale;

        demoMode = Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());

        // Read the user's unit settings
        heightUnit = BluetoothHelper.getPreference(getActivity(), "HEIGHT_UNIT", "0").equals("0")
                ? TDLinkEnum.HeightUnit.cm: TDLinkEnum.HeightUnit.inch;
        // Example: a stored PRESSURE_UNIT of '1', or any text other than '0', selects Kpa.
        pressureUnit = BluetoothHelper.getPreference(getActivity(), "PRESSURE_UNIT", "0").equals("0")
                ? TDLinkEnum.PressureUnit.mmHg : TDLinkEnum.PressureUnit.Kpa;
        glucoseUnit = BluetoothHelper.getPreference(getActivity(), "GLUCOSE_UNIT", "0").equals("0")
                ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        weightUnit = BluetoothHelper.getPreference(getActivity(), "WEIGHT_UNIT", "0").equals("0")
                ? TDLinkEnum.WeightUnit.kg : TDLinkEnum.WeightUnit.lb;
        temperatureUnit = BluetoothHelper.getPreference(getActivity(), "TM_UNIT", "0").equals("0")
                ? TDLinkEnum.TMUnit.c : TDLinkEnum.TMUnit.f;
        ketoneUnit = BluetoothHelper.getPreference(getActivity(), "KETONE_UNIT", "0").equals("0")
                ? TDLinkEnum.KetoneUnit.mmolL : TDLinkEnum.KetoneUnit.mgdL;
        cholesterolUnit = BluetoothHelper.getPreference(getActivity(), "CHOL_UNIT", "0").equals("0")
                ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        uricAcidUnit = BluetoothHelper.getPreference(getActivity(), "UA_UNIT", "0").equals("0")
                ? TDLinkEnum.UAUnit.mgdL : TDLinkEnum.UAUnit.µmolL;

        // Records of all_medical_record, newest first, without bg_value_4 == 3
        MedicalRecordDao allRecordDao = recordRepository.recordDao;
        // The demo filter is bound as the text '1' or '0' through a positional argument, not
        // written into the SQL.
        List<String> summaryParams = new ArrayList<>();
        String summaryColumns = allRecordDao.joinColumns(allRecordDao.getColumnNames());
        StringBuilder summaryQuery = new StringBuilder().append(" SELECT " + summaryColumns)
                .append(" FROM all_medical_record").append(" WHERE 1 = 1 ").append(" AND isdemo = ? ");
        summaryParams.add(demoMode ? "1" : "0");
        // The bg_value_4 filter and ORDER BY are appended to the same builder after the isdemo
        // clause; ORDER BY has to stay last for the SQL to be valid.
        Cursor summaryCursor = allRecordDao.rawQuery(
                summaryQuery.append(" AND bg_value_4 != 3 ").append(" ORDER BY _id DESC ").toString(), summaryParams);
        // Rows collect in a local list that is assigned at the end, so summaryRecords keeps its
        // previous contents if the query or mapping throws.
        List<MeterRecord> records = new ArrayList<>();
        while (summaryCursor.moveToNext()) {
            records.add(allRecordDao.toRecord(summaryCursor));
        }
        summaryCursor.close();
        summaryRecords = records;

        // Both lists pass the freshly read demo flag; the two calls differ only in their second
        // argument.
        pendingRecords = recordRepository.loadRecords(demoMode, false);

        archivedRecords = recordRepository.loadRecords(demoMode, true);

        // Records of medical_record, newest first
        TableDao recordDao = recordRepository.recordDao;
        List<String> queryParams = new ArrayList<>();
        // These names must match the getColumnIndexOrThrow calls below, which throw
        // IllegalArgumentException for any column absent from the result.
        List<String> columns = Arrays.asList("_id", "m_type", "m_datetime", "value_1", "value_2",
                "value_3", "value_4", "value_5", "measure_slot",
                "meter_profile_id", "meter_device_id", "raw_data", "rec_status",
                "isdemo");
        String sql = recordDao.joinColumns(columns);
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT " + sql);
        queryBuilder.append(" FROM medical_record");
        queryBuilder.append(" WHERE 1 = 1 ");
        queryBuilder.append(" AND isdemo = ? ");
        queryParams.add(demoMode ? "1" : "0");

        // No type or slot filter
        String measureType = null;
        String measureSlot = null;
        if (!TextUtils.isEmpty(measureType)) {
            queryBuilder.append(" AND m_type = ? ");
            queryParams.add(measureType);
        }
        if (!TextUtils.isEmpty(measureSlot)) {
            String.valueOf(MeasureType.BG.code);
            throw new NullPointerException();
        }

        // rawQuery runs the SQL text as given, so the table read is the one named in FROM,
        // whatever tableName the DAO holds.
        Cursor cursor = recordDao.rawQuery(queryBuilder.append(" ORDER BY _id DESC ").toString(), queryParams);
        List<MeterStats> stats = new ArrayList<>();
        while (cursor.moveToNext()) {
            // MeterStats field names do not follow the column names, so the assignments below are
            // the only record of which column feeds which field; for example m_type goes to
            // statusCode and isdemo to recordCount.
            MeterStats stat = new MeterStats();
            cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            stat.statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
            stat.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
            stat.glucoseValue = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
            stat.lowLimit = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
            stat.highLimit = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
            stat.averageValue = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
            stat.deviation = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
            stat.mealFlag = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
            stat.sequenceNumber = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
            stat.noteText = cursor.getString(cursor.getColumnIndexOrThrow("meter_device_id"));
            stat.tagText = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
            stat.markerFlag = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
            stat.recordCount = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
            stats.add(stat);
        }
        cursor.close();
        medicalRecords = stats;

        // Meter profiles
        MeterProfileDao meterProfileDao = meterRepository.meterDao;
        // An empty list becomes an empty argument array, which fits this query because it has no
        // placeholders.
        List<String> meterParams = new ArrayList<>();
        String meterColumns = meterProfileDao.joinColumns(
                Arrays.asList("_id", "device_id", "device_mac", "device_type", "last_import"));
        // The table comes from the DAO's isDemo, fixed in onCreate, so the meter profiles follow
        // the mode from that time even if the preference has changed before this start.
        Cursor meterCursor = meterProfileDao.rawQuery(new StringBuilder().append(" SELECT " + meterColumns)
                .append(" FROM " + (meterProfileDao.isDemo ? "demo_meter_profile" : "meter_profile"))
                .append(" WHERE 1 = 1 ").toString(), meterParams);
        List<DataPacket> meters = new ArrayList<>();
        while (meterCursor.moveToNext()) {
            DataPacket meter = new DataPacket();
            meter.resultCode = meterCursor.getInt(meterCursor.getColumnIndexOrThrow("_id"));
            meter.address = meterCursor.getString(meterCursor.getColumnIndexOrThrow("device_id"));
            meter.label = meterCursor.getString(meterCursor.getColumnIndexOrThrow("device_mac"));
            meter.name = meterCursor.getString(meterCursor.getColumnIndexOrThrow("device_type"));
            // last_import is read as a blob, so payload holds the raw bytes.
            meter.payload = meterCursor.getBlob(meterCursor.getColumnIndexOrThrow("last_import"));
            meters.add(meter);
        }
        meterCursor.close();
        meterProfiles = meters;
    }

    /**
     * Format of the value of a measurement based on the user's settings
     * @param type measure type
     * @param value measured value
     * @return formatted measured value
     */
    public String formatValue(MeasureType type, double value) {

        String result = "";
        String pattern = "";

        // Branches on the enum's declaration order, so reordering MeasureType constants changes
        // which branch runs; ordinals without a case return the empty result.
        switch (type.ordinal()) {
            case 0: // glucose
                // Glucose outside 20..600 returns the high or low text; both limits apply to the
                // stored value, before any unit conversion.
                if (value > 600)
                    return getString(R.string.record_high);
                if (value < 20)
                    return getString(R.string.record_low);

                switch (glucoseUnit.ordinal()) {
                    case 0:
                        return MathUtils.convertValueToString(value, "###");
                    case 1:
                        double mmolL = MedicalRecordUtils.convertMgdlToMmol(value);
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(mmolL, pattern);
                }
                return result;

            case 1: // pressure
                switch (pressureUnit.ordinal()) {
                    case 0: {
                        pattern = "###";
                        return MathUtils.convertValueToString(value, pattern);
                    }
                    case 1: {
                        value = MedicalRecordUtils.convertMmhgToKpa(value);
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(value, pattern);
                    }
                }
                return result;

            // Ordinals 2 and 3 share the temperature branch.
            case 2:
            case 3: // temperature
                switch (temperatureUnit.ordinal()) {
                    case 0:
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(value, pattern);
                    case 1:
                        double fahrenheitValue = MedicalRecordUtils.convertCToF(value);
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(fahrenheitValue, pattern);
                }
                return result;

            // The int cast truncates toward zero: 72.9 shows as 72.
            case 9:
                return String.valueOf((int) value);

            case 10: // weight
                switch (weightUnit.ordinal()) {
                    case 0:
                        pattern = "##0.0";
                        return MathUtils.convertValueToString(value, pattern);
                    case 1:
                        double lbValue = MedicalRecordUtils.convertKgToLb(value);
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(lbValue, pattern);
                }
                return result;

            // Clamps to 0..70 and then truncates: 70.0 prints 70, but 70.1 returns the high text.
            case 12:
                if (value > 70)
                    return getString(R.string.record_high);
                if (value < 0)
                    return getString(R.string.record_low);
                return String.valueOf((int) value);

            // The ±999 limits apply to the raw value; any value inside them is printed with the
            // one-decimal pattern.
            case 13:
                if (value > 999)
                    return getString(R.string.record_high);
                if (value < -999)
                    return getString(R.string.record_low);
                return MathUtils.convertValueToString(value, "#0.0");

            case 14: // ketone
                // The 0.1..8 limits apply after dividing by 30: a stored 150 becomes 5.0 and
                // passes, while 270 becomes 9.0 and returns the high text.
                value /= 30;
                if (value > 8)
                    return getString(R.string.record_high);
                if (value < 0.1)
                    return getString(R.string.record_low);

                switch (ketoneUnit.ordinal()) {
                    case 0:
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(value, pattern);
                    case 1:
                        // Truncates twice: 5.0 gives (int) 50.0 = 50, then 50 * 104.0 / 10.0 =
                        // 520.0, cast to 520 and divided by 10.0 to give 52.0; 5.05 also gives
                        // 52.0, because 50.5 truncates to 50.
                        value = (int) ((int) (value * 10.0) * 104.0 / 10.0) / 10.0;
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(value, pattern);
                }
                return result;

            case 16: // uric acid
                // The 3..20 limits apply to the stored value; the second unit multiplies by 59.48
                // and floors, so 5.0 gives floor(297.4) = 297.
                if (value > 20) {
                    return getString(R.string.record_high);
                }
                if (value < 3) {
                    return getString(R.string.record_low);
                }

                switch (uricAcidUnit.ordinal()) {
                    case 0:
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(value, pattern);
                    case 1:
                        double umolL = Math.floor(value * 59.48);
                        pattern = "###";
                        return MathUtils.convertValueToString(umolL, pattern);
                }
                return result;

            case 17: // cholesterol
                if (value > 500) {
                    return getString(R.string.record_high);
                }
                if (value < 100) {
                    return getString(R.string.record_low);
                }

                switch (cholesterolUnit.ordinal()) {
                    case 0:
                        pattern = "###";
                        return MathUtils.convertValueToString(value, pattern);
                    case 1:
                        // Floors to one decimal: 200 / 38.665 = 5.17…, times 10 = 51.7…, floor 51,
                        // divided by 10 = 5.1.
                        double mmolL = Math.floor(value / 38.665 * 10) / 10;
                        pattern = "#0.0";
                        return MathUtils.convertValueToString(mmolL, pattern);
                }
                return result;

            default:
                break;
        }

        return result;
    }

    /**
     * Convert feet and inch to centimetres
     * @param metric whether the value is already metric
     * @param feet feet
     * @param inches inch
     * @return centimetres, or feet unchanged when metric
     */
    public double convertHeight(boolean metric, double feet, double inches) {
        // Imperial input truncates both parts to whole numbers first: 5.9 ft and 7.5 in become 5 *
        // 12 + 7 = 67, and 67 * 2.54 = 170.18, which then goes through MathUtils.round with 1 and
        // a float cast.
        if (!metric)
            return (float) MathUtils.round(((int) feet * 12 + (int) inches) * 2.54, 1);
        else
            return feet;
    }

    /**
     * Converts a value from the non-metric unit back to the stored unit for the given type; when
     * metric is true, and for any type without a case, the value comes back unchanged. The
     * glucose, pressure and weight branches round to two decimals and add 0.01 when
     * MedicalRecordUtils.checkDigit returns less than 2.
     */
    public double convertToStorageUnit(MeasureType type, boolean metric, double value) {

        double result = 0.0d;

        switch (type.ordinal()) {
            case 0: // glucose
                if (metric)
                    return value;
                else {
                    // Example: 5.5 gives 18 * 5.5 * 100 = 9900, and rounding and dividing by 100
                    // gives 99.0 before the checkDigit step.
                    result = Math.round(18 * value * 100) / 100.0;
                    if (MedicalRecordUtils.checkDigit(result) < 2)
                        result += 0.01;
                    return result;
                }

            case 1: // pressure
                if (metric)
                    return value;
                else {
                    // Example: 16.0 gives 7.50 * 16.0 * 100 = 12000, and dividing by 100 gives
                    // 120.0 before the checkDigit step.
                    result = Math.round((7.50 * value) * 100) / 100.0;
                    if (MedicalRecordUtils.checkDigit(result) < 2)
                        result += 0.01;
                    return result;
                }

            case 2:
            case 3: // temperature
                if (metric)
                    return value;
                else {
                    // Rounds to tenths: 98.6 gives 0.5555555820465088 * 66.6 * 10 ≈ 370.00002,
                    // which rounds to 370, and the return divides by 10 to give 37.0.
                    result = Math.round(0.5555555820465088 * (value - 32) * 10);
                    return result / 10.0;
                }

            case 10: // weight
                if (metric)
                    return value;
                else {
                    // Example: 220 gives (22000 - 5) / 220 * 100 = 9997.7…, which rounds to 9998
                    // and divides by 100 to 99.98 before the checkDigit step.
                    result = Math.round((value * 100.0 - 5.0) / 220.0 * 100.0) / 100.0;
                    if (MedicalRecordUtils.checkDigit(result) < 2)
                        result += 0.01;
                    Log.i("XXX", "convertLbToKg: " + String.valueOf(result));
                    return result;
                }

            case 14: // ketone
                if (metric)
                    return value;
                // Reduces to value * 10 / 104 rounded to tenths: 52.0 gives 5200 / 104 / 10 = 5.0.
                result = value * 10.0 * 10.0 / 104.0 / 10.0;
                result = Math.round(result * 10.0);
                result /= 10.0;
                return result;

            case 16: // uric acid
                if (metric)
                    return value;
                else {
                    // No rounding here: 297 gives 297 / 59.48 = 4.993…
                    result = value / 59.48;
                    return result;
                }

            case 17: // cholesterol
                if (metric)
                    return value;
                else {
                    // No rounding here: 5.1 gives 5.1 * 38.665 = 197.19…
                    result = value * 38.665;
                    return result;
                }

            default:
                break;
        }
        return value;
    }
}
