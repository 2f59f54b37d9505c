/*
 * Base fragment that loads medical records and meter profiles from the local SQLite database,
 * turns stored metric values into display text in the user's chosen units, and turns user-entered
 * values back into metric. onCreate opens the database and builds the data and setting services;
 * onStart, which runs after it, rereads demo mode and the unit preferences and refreshes every
 * record list, so subclasses see current data each time the fragment starts. The formatting
 * helpers read the unit fields, so they give correct text only after onStart has run.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.model.AllMedicalRecord;
import com.cyrobex.tdlink.cs.model.MedicalRecord;
import com.cyrobex.tdlink.cs.model.MeterProfile;
import com.cyrobex.tdlink.cs.service.DataService;
import com.cyrobex.tdlink.cs.service.SettingService;
import com.cyrobex.tdlink.cs.util.DbHelper;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataFragmentBase extends Fragment {
    protected DataService mDataService;
    /**
     * Record lists are snapshots taken in onStart; the delete helpers below do not reload them, so
     * they stay stale until the next onStart.
     */
    protected List<AllMedicalRecord> mAllRecords;
    protected List<AllMedicalRecord> mNotUploadedAllRecords;
    protected List<AllMedicalRecord> mUploadedAllRecords;
    protected List<MedicalRecord> mRecords;
    protected SettingService mSettingService;
    protected List<MeterProfile> mProfiles;
    /**
     * Reread in onStart and passed to every query and delete here, while the services themselves
     * were built with the value read in onCreate.
     */
    protected boolean mIsDemo;
    protected TDLinkEnum.HeightUnit mHeightUnit;
    protected TDLinkEnum.PressureUnit mBPUnit;
    protected TDLinkEnum.GlucoseUnit mBGUnit;
    protected TDLinkEnum.WeightUnit mWSUnit;
    protected TDLinkEnum.TMUnit mTMUnit;
    protected Locale mLocale;

    //底層DB物件
    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocale = getResources().getConfiguration().locale;
        // The stored value is turned into a string and parsed, so anything other than a
        // case-insensitive "true" yields false.
        mIsDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString()
        );
        // Each unit preference holds "0" for the metric choice, which is also the default when
        // unset; any other string selects the other unit, e.g. "1" for HEIGHT_UNIT gives inch.
        mHeightUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "HEIGHT_UNIT", "0").equals("0") == true ? TDLinkEnum.HeightUnit.cm : TDLinkEnum.HeightUnit.inch;
        mBPUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "PRESSURE_UNIT", "0").equals("0") == true ? TDLinkEnum.PressureUnit.mmHg : TDLinkEnum.PressureUnit.Kpa;
        mBGUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "GLUCOSE_UNIT", "0").equals("0") == true ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        mWSUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "WEIGHT_UNIT", "0").equals("0") == true ? TDLinkEnum.WeightUnit.kg : TDLinkEnum.WeightUnit.lb;
        mTMUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TM_UNIT", "0").equals("0") == true ? TDLinkEnum.TMUnit.c : TDLinkEnum.TMUnit.f;
        // Each list is queried with the current demo flag: all records, the not-uploaded and
        // uploaded splits, and the plain MedicalRecord list.
        mAllRecords = mDataService.findAllMedicalRecord(mIsDemo);
        mNotUploadedAllRecords = mDataService.findMedicalRecordByUploadState(mIsDemo, false);
        mUploadedAllRecords = mDataService.findMedicalRecordByUploadState(mIsDemo, true);
        mRecords = mDataService.findMedicalRecord(mIsDemo);
        mProfiles = mSettingService.findMeterProfiles();
    }

    /**
     * Runs from onCreate, so both services exist before onStart queries them; the same database
     * handle from openDb is given to both.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();

        boolean isDemo = Boolean.valueOf(
                SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString()
        );
        mDataService = DataService.newInstance(mDb, isDemo);
        mSettingService = SettingService.newInstance(mDb, isDemo);
    }

    /**
     * Does nothing in this class; it is protected so subclasses can show a dialog for the record
     * id.
     */
    protected void showMedicalRecordDialog(int recordId) {

    }

    /**
     * Only uploadId == 1 passes true, so any other non-zero value, such as 2 or 5, deletes the
     * not-uploaded records.
     */
    protected void deleteAllMedicalRecordsByUploadState(int uploadId) {
        // 0 deletes all records
        if (uploadId == 0) {
            mDataService.deleteAllMedicalRecords(mIsDemo);
            return;
        }

        //1 is upload
        //2 is not upload
        mDataService.deleteAllMedicalRecordsByUploadState(mIsDemo, uploadId == 1);
    }

    protected void deleteAllMedicalRecordsByRecordId(int id) {
        mDataService.deleteAllMedicalRecordsByRecordId(mIsDemo, id);
    }

    /**
     * Dispatches on measurement type to the unit-aware formatters. SpO2 is cast to int, so 97.8
     * shows as "97", and a type with no case returns an empty string.
     */
    protected String defineRecordText(PCLinkLibraryEnum.MeasurementType measurementType, double metricValue) {
        String resultText = "";

        switch (measurementType) {
            case BG:
                resultText = defineBGRecordText(metricValue);
                break;
            case BP:
                resultText = defineBPRecordText(metricValue);
                break;
            case BodyWeight:
                resultText = defineWSRecordText(metricValue);
                break;
            case SpO2:
                resultText = String.valueOf((int)metricValue);
                break;
            case ForHead:
            case Ear:
                resultText = defineTMRecordText(metricValue);
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * Returns one element for cm and two for inch (feet, then inches, read from the FT and IN
     * keys), so callers must check the size before indexing. The value is truncated to int before
     * the imperial conversion, so 170.9 is converted as 170.
     */
    protected List<String> defineHeightText(double metricValue){
        List<String> resultText = new ArrayList<String>();

        switch (mHeightUnit) {
            case cm:
                resultText.add(MathUtils.convertValueToString(metricValue, "###"));
                break;
            case inch:
                HashMap<String, Integer> imperialMap = MathUtils.convertMetricToImperial((int) metricValue);
                resultText.add(String.valueOf(imperialMap.get("FT"))); // feet value
                resultText.add(String.valueOf(imperialMap.get("IN"))); // inch value
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * The range checks run on the stored mg/dL value before the unit is considered, so 650 always
     * shows the record_high string and 15 the record_low string, even in mmol/L; 20 and 600
     * themselves are formatted normally.
     */
    private String defineBGRecordText(double convertedBGValue) {
        String resultText = "";

        if (convertedBGValue > 600.0)
            return getString(R.string.record_high);

        if (convertedBGValue < 20.0)
            return getString(R.string.record_low);

        switch(mBGUnit) {
            case mgdL:
                resultText = MathUtils.convertValueToString(
                        convertedBGValue,
                        "###");
                break;
            // mmol/L is converted from the stored mg/dL value and shown with one decimal, while
            // mg/dL uses the "###" pattern.
            case mmolL:
                resultText = MathUtils.convertValueToString(
                        MedicalRecordUtils.convertMgdlToMmol(convertedBGValue),
                        "#0.0");
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * The stored pressure is in mmHg; the kPa choice converts it and shows one decimal.
     */
    private String defineBPRecordText(double convertedBPValue) {
        String resultText = "";
        switch (mBPUnit) {
            case mmHg:
                resultText = MathUtils.convertValueToString(
                        convertedBPValue,
                        "###");
                break;
            case Kpa:
                resultText = MathUtils.convertValueToString(
                        MedicalRecordUtils.convertMmhgToKpa(convertedBPValue),
                        "#0.0");
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * The stored weight is in kg; both the kg pattern "##0.0" and the converted lb pattern "#0.0"
     * keep one decimal.
     */
    private String defineWSRecordText(double convertedWSValue) {
        String resultText = "";
        switch (mWSUnit) {
            case kg:
                resultText = MathUtils.convertValueToString(
                        convertedWSValue,
                        "##0.0");
                break;
            case lb:
                resultText = MathUtils.convertValueToString(
                        MedicalRecordUtils.convertKgToLb(convertedWSValue),
                        "#0.0");
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * The stored temperature is in Celsius; Fahrenheit is converted from it, and both show one
     * decimal.
     */
    private String defineTMRecordText(double convertedTMValue){
        String resultText = "";
        switch (mTMUnit) {
            case c:
                resultText = MathUtils.convertValueToString(
                        convertedTMValue,
                        "#0.0");
                break;
            case f:
                resultText = MathUtils.convertValueToString(
                        MedicalRecordUtils.convertCToF(convertedTMValue),
                        "#0.0");
                break;
            default:
                break;
        }

        return resultText;
    }

    /**
     * Inverse of defineRecordText. When isMetric is false, a user-entered mmol/L, kPa, lb or
     * Fahrenheit value is converted back to the stored metric unit. With isMetric true, or for
     * SpO2 and other types without a case, the value is returned unchanged.
     */
    protected double getMetricValue(PCLinkLibraryEnum.MeasurementType measurementType, boolean isMetric, double value){
        switch (measurementType) {
            case BG:
                value = getBGMetricValue(isMetric, value);
                break;
            case BP:
                value = getBPMetricValue(isMetric, value);
                break;
            case BodyWeight:
                value = getWSMetricValue(isMetric, value);
                break;
            case ForHead:
            case Ear:
                value = getTMMetricValue(isMetric, value);
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * For imperial input, heightVal is feet and inchVal is inches, each truncated to int first, so
     * 5.9 ft and 7.5 in are converted as 5 ft 7 in.
     */
    protected double getHeightMetricValue(boolean isMetric, double heightVal, double inchVal) {
        if (!isMetric)
            return MathUtils.convertImperialToMetric((int) heightVal, (int) inchVal);

        return heightVal;
    }

    private double getBGMetricValue(boolean isMetric, double bgVal) {
        if (!isMetric)
            return MedicalRecordUtils.convertMmolToMgdl(bgVal);

        return bgVal;
    }

    private double getBPMetricValue(boolean isMetric, double bpVal) {
        if (!isMetric)
            return MedicalRecordUtils.convertKpaToMmhg(bpVal);

        return bpVal;
    }

    private double getWSMetricValue(boolean isMetric, double wsVal) {
        if (!isMetric)
            return MedicalRecordUtils.convertLbToKg(wsVal);

        return wsVal;
    }

    private double getTMMetricValue(boolean isMetric, double tmVal){
        if(!isMetric)
            return MedicalRecordUtils.convertFToC(tmVal);

        return tmVal;
    }
}
