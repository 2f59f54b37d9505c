/*
 * Converts readings from the meter library's record classes into MedicalRecord rows, stores them,
 * and keeps meter profiles keyed by device MAC. A caller typically makes sure a profile exists
 * with insertMeterProfile, fetches it with findImportMeterProfile, passes it with the records to
 * importMedicalRecords, and may then save it with updateMeterProfile. importMedicalRecords needs a
 * non-null profile, because convertToMedicalRecord reads the profile's id and device id for every
 * record. Conversion picks a branch by record class, trims decimal places based on checkDigit, and
 * for glucose derives a time slot from a preference and the passed parameters.
 */
package com.cyrobex.tdlink.cs.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cyrobex.tdlink.cs.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.dao.MedicalRecordDao;
import com.cyrobex.tdlink.cs.dao.MeterProfileDao;
import com.cyrobex.tdlink.cs.model.MedicalRecord;
import com.cyrobex.tdlink.cs.model.MeterProfile;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.List;
import java.util.Map;

/**
 * Import service.
 */
public class ImportService {
    private MeterProfileDao mMeterProfileDao;
    private MedicalRecordDao mMedicalRecordDao;
    private Context mContext;

    /**
     * The demo flag is fixed into MeterProfileDao here, while medical records carry their demo
     * state per row through setIsDemo during import.
     */
    public ImportService(SQLiteDatabase db, boolean demo, Context context) {
        mMeterProfileDao = new MeterProfileDao(db, demo);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mContext = context;
    }

    public MeterProfile findImportMeterProfile(String deviceMac) {
        MeterProfile meterProfile = null;
        // TextUtils.isEmpty is true for both null and "", so either one returns null without a
        // query.
        if (!TextUtils.isEmpty(deviceMac)) { // do not query where device mac is empty
            meterProfile = this.mMeterProfileDao.findMeterProfileByDeviceMac(deviceMac);
        }
        return meterProfile;
    }

    public int findMeterProfileCount(String deviceMac) {
        return this.mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);
    }

    /**
     * import medical records
     */
    public TDLinkEnum.ImportStatus importMedicalRecords(Context context, List<AbstractRecord> abstractRecords,
                                                        MeterProfile meterProfile, Map<String, String> importToTDLinkParams, boolean isDemoMode) {
        TDLinkEnum.ImportStatus importStatus = TDLinkEnum.ImportStatus.NoNeedImport; // default

        //--iterate the list in reverse to adjust import medical record order
        for (int i = abstractRecords.size() - 1; i >= 0; i--) {
            // Records are inserted from last to first: for a list [a, b, c], c is inserted first
            // and a last.
            AbstractRecord record = abstractRecords.get(i);

            // Null entries are skipped and do not change the returned status.
            if (record != null) {
                MedicalRecord medicalRecord = convertToMedicalRecord(context, meterProfile, record, importToTDLinkParams);

                medicalRecord.setIsDemo(isDemoMode ? 1 : 0);
                this.mMedicalRecordDao.insertMedicalRecord(medicalRecord);
            }
        }

        // ImportSuccess is returned whenever the loop completes, even for an empty list; a failure
        // inside conversion or insertion propagates as an exception instead.
        importStatus = TDLinkEnum.ImportStatus.ImportSuccess;

        return importStatus;
    }

    /**
     * insert meter profile.
     */
    public void insertMeterProfile(String deviceMac, String deviceType, String deviceId) {
        int profileCount = this.mMeterProfileDao.findMeterProfileCountByDeviceMac(deviceMac);
        // Because the check is by MAC, a second call for the same MAC inserts nothing and keeps
        // the first profile's type and id.
        if (profileCount == 0) { // do not insert if the profile already exists
            MeterProfile meterProfile = new MeterProfile();
            meterProfile.setDeviceType(deviceType);
            meterProfile.setDeviceId(deviceId);
            meterProfile.setDeviceMac(deviceMac);
            this.mMeterProfileDao.insertMeterProfile(meterProfile);
        }
    }

    /**
     * update meter profile.
     */
    public void updateMeterProfile(MeterProfile meterProfile) {
        // A null profile is ignored without error.
        if (meterProfile != null) {
            if (meterProfile.getLastImport() != null) { // do not update if the last import value is null
                this.mMeterProfileDao.updateMeterProfile(meterProfile);
            }
        }
    }

    private MedicalRecord convertToMedicalRecord(Context context, MeterProfile meterProfile,
                                                 AbstractRecord record, Map<String, String> importToTDLinkParams) {
        // Profile id, device id, raw data and a rec status of 0 are set for every record; a record
        // of a class not tested below keeps only these fields.
        MedicalRecord medicalRecord = new MedicalRecord();

        medicalRecord.setMeterProfileId(meterProfile.getId()); // set meter id
        medicalRecord.setMeterDeviceId(meterProfile.getDeviceId()); // set device id
        medicalRecord.setRawData(record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString());

        medicalRecord.setRecStatus(0); // set rec status
        if (record instanceof BloodGlucoseRecord) { // bg
            BloodGlucoseRecord bgRecord = (BloodGlucoseRecord) record;

            medicalRecord.setMeasureDateTime(bgRecord.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BG.getValue());

            // For any finite double, String.valueOf contains a dot, so checkDigit returns at least
            // 1 and the value is always floored, e.g. 98.6 becomes 98.0.
            double preFormatBGValue = bgRecord.getGlucoseValue();
            // process BG value effective digit
            if (checkDigit(preFormatBGValue) > 0) {
                preFormatBGValue = Math.floor(preFormatBGValue);
            }

            medicalRecord.setValue1(preFormatBGValue);
            medicalRecord.setValue4(bgRecord.getType().getValue());

            // calculate time range and measure slot
            TDLinkEnum.EatTime eatTime = MedicalRecordUtils.getEatTime(
                    ((Float) SharePreferencesUtils.getValueFromSharedPreferences(context, "EAT_TIME", PreferenceDefaultValue.EAT_TIME)));
            // The EAT_TIME preference read above is cast to Float, so it must be stored as a float
            // or a ClassCastException is thrown.
            int[] calGlucoseTimeRangeArray = MedicalRecordUtils.calGlucoseTimeRange(bgRecord.getType(),
                    medicalRecord.getMeasureDateTime(), importToTDLinkParams, eatTime);

            // Index 0 of the result goes to value5 and index 1 becomes the measure slot; the
            // switch below may replace value5.
            medicalRecord.setValue5(calGlucoseTimeRangeArray[0]);
            medicalRecord.setMeasureSlot(calGlucoseTimeRangeArray[1]);

            // Value5 is rewritten from the slot's offset from BeforeBreakfast: offsets 0, 2 and 4
            // give AC, 1, 3 and 5 give PC, 6 gives AM and 7 gives PM, so BeforeBreakfast plus 3
            // gives PC. Any other offset keeps index 0 from calGlucoseTimeRange.
            switch (calGlucoseTimeRangeArray[1] - TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue()) {
                case 0:
                case 2:
                case 4:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AC.getValue());
                    break;
                case 1:
                case 3:
                case 5:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PC.getValue());
                    break;
                case 6:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.AM.getValue());
                    break;
                case 7:
                    medicalRecord.setValue5(TDLinkEnum.GlucoseTimeSlot.PM.getValue());
                    break;
                default:
                    break;
            }

        } else if (record instanceof BloodPressureRecord) { // bp
            BloodPressureRecord bpRecord = (BloodPressureRecord) record;

            medicalRecord.setMeasureDateTime(bpRecord.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BP.getValue());

            // Systolic and diastolic values are floored under the same rule as glucose, e.g. 120.7
            // becomes 120.0.
            double sbpValue = bpRecord.getSystolicValue();
            // process systolic value effective digit
            if (checkDigit(sbpValue) > 0) {
                sbpValue = Math.floor(sbpValue);
            }

            double dbpValue = bpRecord.getDiastolicValue();
            // process diastolic value effective digit
            if (checkDigit(dbpValue) > 0) {
                dbpValue = Math.floor(dbpValue);
            }

            medicalRecord.setValue1(sbpValue);
            medicalRecord.setValue2(dbpValue);
            medicalRecord.setValue3(bpRecord.getPulseValue());
            // Value4 is 1 for any IHB result other than Normal, and value5 is 1 when the record is
            // an average.
            medicalRecord.setValue4(bpRecord.getIHB() != PCLinkLibraryEnum.IHB.Normal ? 1 : 0);
            medicalRecord.setValue5(bpRecord.isAvg() ? 1 : 0);

        } else if (record instanceof WeightScaleRecord) { // bw
            WeightScaleRecord weightRecord = (WeightScaleRecord) record;

            medicalRecord.setMeasureDateTime(weightRecord.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());

            if (!weightRecord.IsKnv()) { // not knv device
                // Only values whose text has three or more decimals are cut to one decimal, by
                // truncation rather than rounding: 72.456 becomes (int) 724.56 = 724, then 72.4.
                // 72.45 has two decimals and is kept as is.
                double preFormatBWValue = weightRecord.getWeight();
                // process BW value effective digit
                if (checkDigit(preFormatBWValue) > 2) {
                    preFormatBWValue = (int) (preFormatBWValue * 10) / 10.0;
                }

                medicalRecord.setValue1(preFormatBWValue);
            } else { // knv device
                medicalRecord.setValue1(weightRecord.getWeight());
            }

            medicalRecord.setValue2(weightRecord.getBf());
            medicalRecord.setValue3(weightRecord.getBmi());

            if (weightRecord.IsKnv()) { // knv device
                // The first two raw command entries must be int arrays; they are joined in order
                // and formatted into raw data, replacing the library's trimmed string set at the
                // start.
                int[] intArray1 = (int[]) weightRecord.getRawRxCmdList().get(0);
                int[] intArray2 = (int[]) weightRecord.getRawRxCmdList().get(1);

                int[] tempArray = new int[intArray1.length + intArray2.length];
                int index = 0;
                for (int i = 0; i < intArray1.length; i++) {
                    tempArray[index] = intArray1[i];
                    index++;
                }
                for (int i = 0; i < intArray2.length; i++) {
                    tempArray[index] = intArray2[i];
                    index++;
                }

                medicalRecord.setRawData(weightRecord.convertRawRxCmdToFormatString(tempArray));
                medicalRecord.setMeasureSlot(1);
                medicalRecord.setValue3(weightRecord.getBmi());
            }

        } else if (record instanceof TemperatureRecord) { // ht
            TemperatureRecord temperatureRecord = (TemperatureRecord) record;

            medicalRecord.setMeasureDateTime(temperatureRecord.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());

            // Same three-decimal truncation as weight, e.g. 36.789 becomes 36.7 while 36.78 is
            // kept.
            double preFormatHTValue = temperatureRecord.getObjectTemperatureValue();

            // process Ht value effective digit
            if (checkDigit(preFormatHTValue) > 2) {
                preFormatHTValue = (int) (preFormatHTValue * 10) / 10.0;
            }

            medicalRecord.setValue1(preFormatHTValue);

        } else if (record instanceof SpO2Record) { // spo2
            SpO2Record spO2Record = (SpO2Record) record;

            medicalRecord.setMeasureDateTime(spO2Record.getMeasureTime().getTime());
            medicalRecord.setMeasurementType(PCLinkLibraryEnum.MeasurementType.SpO2.getValue());

            medicalRecord.setValue1(spO2Record.getSpO2());
            medicalRecord.setValue2(spO2Record.getPulse());

        }

        return medicalRecord;
    }

    /**
     * check measured value effective digits.
     *
     * @return positive number means value has effective digits
     */
    public static int checkDigit(double d) {
        // Counts the characters after the dot in String.valueOf(d), splitting on an escaped dot
        // because split takes a regex. 12.5 and 12.0 both give 1 and 72.456 gives 3. 1.0E10 gives
        // 4, since the exponent text follows the dot. NaN and Infinity have no dot and give 0.
        int result = 0;
        String[] strSplit = String.valueOf(d).split("\\.");
        if (strSplit.length < 2) { // no digit
            result = 0;
        } else { // with digit
            result = strSplit[1].length(); // length of digit
        }

        return result;
    }

}
