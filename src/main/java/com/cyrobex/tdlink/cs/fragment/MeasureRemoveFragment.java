/*
 * Shows one stored measurement record read-only in a full-screen dialog that cannot be cancelled,
 * so the user can confirm or abandon its removal. onCreate opens the database and builds the
 * DataService. onCreateView finds the views. onStart then reads the unit preferences, loads the
 * record by the id given to newInstance, and calls initInfo to fill the views, so the views must
 * exist before onStart runs. Each vital-sign section is shown only when its first value is
 * positive, and spacer layouts take the place of hidden sections. Both buttons report through the
 * listener set with setOnResultListener, with a flag that tells remove apart from close.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.interfaces.OnDialogFragmentResult;
import com.cyrobex.tdlink.cs.model.AllMedicalRecord;
import com.cyrobex.tdlink.cs.service.DataService;
import com.cyrobex.tdlink.cs.util.DateUtils;
import com.cyrobex.tdlink.cs.util.DbHelper;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Calendar;
import java.util.Locale;

public class MeasureRemoveFragment extends FullScreenDialogFragmentBase {

    public static final String TAG = "MeasureRemoveFragment";

    private Locale mLocale;
    /**
     * Read from the DEMO_MODE preference in setInstance and passed both to DataService.newInstance
     * and to the record lookup in onStart.
     */
    private boolean mIsDemo;

    private ConstraintLayout mRootView;
    private ImageButton mRemove, mClose;
    private View mViewDummy;

    private TextView mId, mNurse, mTime, mUploadStatus, mHeight, mHeightUnit, mWeight, mWeightUnit,
            mResp, mPid, mBPTime, mBPMeter, mBPResult, mBGTime, mBGMeter, mBGResult, mTMTime,
            mTMMeter, mTMResult, mWSTime, mWSMeter, mWSResult, mPOTime, mPOMeter, mPOResult;

    private LinearLayout mLLBP, mLLBG, mLLTM, mLLWS, mLLPO, mLLDummy1, mLLDummy2, mLLDummy3, mLLDummy4, mLLDummy5;

    /**
     * mMeasureId is the record id used for the lookup and sent back in the callback. mPosition is
     * only displayed, shown 1-based as the row number.
     */
    private int mMeasureId, mPosition;
    private AllMedicalRecord mRecord;

    private OnDialogFragmentResult mResult;
    private DataService mDataService;

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * The units are read again from preferences on every onStart. A stored "0" selects the first
     * unit (cm, mmHg, mg/dL, kg, c) and any other string selects the alternative.
     */
    private TDLinkEnum.HeightUnit heightUnit;
    private TDLinkEnum.PressureUnit bpUnit;
    private TDLinkEnum.GlucoseUnit bgUnit;
    private TDLinkEnum.WeightUnit wsUnit;
    private TDLinkEnum.TMUnit tmUnit;

    /**
     * Consumes every key event that reaches the root view, BACK included, except HOME and POWER,
     * which return false so the system still handles them.
     */
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    return false;
            }
            return true;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The boolean is true only for the remove button, so close reports false. Time, nurse
            // and status go out as the formatted text on screen, not as raw record values. With no
            // listener set, a click does nothing, and the dialog stays open because it is not
            // cancelable.
            if (mResult != null) {
                mResult.onResult(
                        getDialog(),
                        v.getId() == R.id.btn_remove,
                        String.valueOf(mMeasureId),
                        mTime.getText().toString(),
                        mNurse.getText().toString(),
                        mUploadStatus.getText().toString()
                );
            }
        }
    };

    /**
     * Id and position go into the arguments bundle so they are still there if the fragment is
     * recreated; onStart reads them back.
     */
    public static MeasureRemoveFragment newInstance(int id, int position) {
        MeasureRemoveFragment fragment = new MeasureRemoveFragment();
        Bundle args = new Bundle();
        args.putInt("MeasureRemoveFragmentMeasureId", id);
        args.putInt("MeasureRemoveFragmentPosition", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Runs in onCreate so that mDataService exists before onStart queries the record.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.remove_measure, container, false);

        findViews(root);
        setViews();
        setListeners();

        // The spacer view is removed (GONE) on API 14+ when the activity has a navigation bar.
        if (mViewDummy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                GuiUtils.hasNavBar(getActivity())) {
            mViewDummy.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.heightUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "HEIGHT_UNIT", "0")
                .equals("0") ? TDLinkEnum.HeightUnit.cm : TDLinkEnum.HeightUnit.inch;
        this.bpUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "PRESSURE_UNIT", "0")
                .equals("0") ? TDLinkEnum.PressureUnit.mmHg : TDLinkEnum.PressureUnit.Kpa;
        this.bgUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "GLUCOSE_UNIT", "0")
                .equals("0") ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        this.wsUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "WEIGHT_UNIT", "0")
                .equals("0") ? TDLinkEnum.WeightUnit.kg : TDLinkEnum.WeightUnit.lb;
        this.tmUnit = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(),
                "TM_UNIT", "0").equals("0") ? TDLinkEnum.TMUnit.c : TDLinkEnum.TMUnit.f;

        // Because this runs on every onStart, the record and the units are reloaded each time the
        // dialog becomes visible again.
        if (getArguments() != null) {

            mMeasureId = getArguments().getInt("MeasureRemoveFragmentMeasureId");
            mPosition = getArguments().getInt("MeasureRemoveFragmentPosition");
            mRecord = mDataService.findAllMedicalRecordByMedicalRecordId(mMeasureId, mIsDemo);
        }

        initInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The DEMO_MODE value is turned into a string and parsed, so anything other than "true"
     * (case-insensitive) yields false. The opened database is handed to DataService, which serves
     * the lookups.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
        // Locale used by setTime when formatting dates.
        mLocale = getResources().getConfiguration().locale;
        mDataService = DataService.newInstance(mDb, mIsDemo);
    }

    private void findViews(View root) {


        mRootView = (ConstraintLayout) root.findViewById(R.id.root_layout);
        mViewDummy = root.findViewById(R.id.v_dummy);
        mId = (TextView) root.findViewById(R.id.tv_id);
        mNurse = (TextView) root.findViewById(R.id.tv_nurse);
        mTime = (TextView) root.findViewById(R.id.tv_time);
        mUploadStatus = (TextView) root.findViewById(R.id.tv_upload_status);
        mPid = (TextView) root.findViewById(R.id.tv_pid);

        mHeight = (TextView) root.findViewById(R.id.tv_height);
        mHeightUnit = (TextView) root.findViewById(R.id.tv_height_unit);

        mWeight = (TextView) root.findViewById(R.id.tv_weight);
        mWeightUnit = (TextView) root.findViewById(R.id.tv_weight_unit);

        mResp = (TextView) root.findViewById(R.id.tv_resp_rate);

        mBPTime = (TextView) root.findViewById(R.id.tv_bp_time);
        mBPMeter = (TextView) root.findViewById(R.id.tv_bp_meter);
        mBPResult = (TextView) root.findViewById(R.id.tv_bp_result);

        mBGTime = (TextView) root.findViewById(R.id.tv_bg_time);
        mBGMeter = (TextView) root.findViewById(R.id.tv_bg_meter);
        mBGResult = (TextView) root.findViewById(R.id.tv_bg_result);

        mWSTime = (TextView) root.findViewById(R.id.tv_ws_time);
        mWSMeter = (TextView) root.findViewById(R.id.tv_ws_meter);
        mWSResult = (TextView) root.findViewById(R.id.tv_ws_result);

        mTMTime = (TextView) root.findViewById(R.id.tv_tm_time);
        mTMMeter = (TextView) root.findViewById(R.id.tv_tm_meter);
        mTMResult = (TextView) root.findViewById(R.id.tv_tm_result);

        mPOTime = (TextView) root.findViewById(R.id.tv_po_time);
        mPOMeter = (TextView) root.findViewById(R.id.tv_po_meter);
        mPOResult = (TextView) root.findViewById(R.id.tv_po_result);

        mRemove = (ImageButton) root.findViewById(R.id.btn_remove);
        mClose = (ImageButton) root.findViewById(R.id.btn_close);

        mLLBP = (LinearLayout) root.findViewById(R.id.ll_bp);
        mLLBG = (LinearLayout) root.findViewById(R.id.ll_bg);
        mLLWS = (LinearLayout) root.findViewById(R.id.ll_ws);
        mLLTM = (LinearLayout) root.findViewById(R.id.ll_tm);
        mLLPO = (LinearLayout) root.findViewById(R.id.ll_po);

        mLLDummy1 = (LinearLayout) root.findViewById(R.id.ll_dummy1);
        mLLDummy2 = (LinearLayout) root.findViewById(R.id.ll_dummy2);
        mLLDummy3 = (LinearLayout) root.findViewById(R.id.ll_dummy3);
        mLLDummy4 = (LinearLayout) root.findViewById(R.id.ll_dummy4);
        mLLDummy5 = (LinearLayout) root.findViewById(R.id.ll_dummy5);


    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);

        mClose.setOnClickListener(mOnClickListener);
        mRemove.setOnClickListener(mOnClickListener);
    }

    private void setViews() {
        // The root takes focus in touch mode so that key events reach
        // mRootViewKeyResponseOnKeyListener.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
    }

    private void initInfo() {
        // Position is 0-based, so position 4 is shown as "5".
        mId.setText(String.valueOf(mPosition + 1));
        setTime(mTime, mRecord.getMeasureDateTime());

        mNurse.setText(mRecord.getNurseId());

        // A recStatus of 0 shows the not-uploaded text and color; any other value shows uploaded.
        mUploadStatus.setText(mRecord.getRecStatus() == 0 ? R.string.not_upload : R.string.uploaded);

        mUploadStatus.setTextColor(mRecord.getRecStatus() == 0 ?
                getResources().getColor(R.color.not_uploaded ) :
                getResources().getColor(R.color.uploaded)
        );

        mPid.setText(mRecord.getPatientId());

        // Without a height, the placeholder matches the unit layout. The unit label is visible
        // only for cm, because the feet/inches text carries its own ft and in labels. INVISIBLE
        // keeps the label's space.
        if(mRecord.getHeight() > 0) {
            mHeight.setText(defineHeightText(Double.valueOf(mRecord.getHeight())));
        }else {
            if(heightUnit == TDLinkEnum.HeightUnit.cm){
                mHeight.setText("-- ");
            }else {
                mHeight.setText("-- "+getString(R.string.ft)+"-- "+getString(R.string.in));
            }
        }
        mHeightUnit.setVisibility(heightUnit == TDLinkEnum.HeightUnit.cm ? View.VISIBLE : View.INVISIBLE);

        // The same WSValue1 also decides below whether the weight section is shown.
        if(mRecord.getWSValue1() > 0) {
            mWeight.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.BodyWeight, Double.valueOf(mRecord.getWSValue1())));
        }else {
            mWeight.setText("-- ");
        }
        mWeightUnit.setText(wsUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);

        if(mRecord.getRespRate() > 0) {
            // Respiration rate is truncated to an int, so 17.9 shows as 17.
            mResp.setText(String.valueOf((int)mRecord.getRespRate()));
        }else{
            mResp.setText("-- ");
        }

        // Counts the sections shown; the spacer logic at the end of this method uses it.
        int visibleTables = 0;

        if(mRecord.getBPValue1() > 0) {
            //BP
            visibleTables += 1;

            setTime(mBPTime, mRecord.getBPDateTime());
            // The device id is upper-cased before the "MANUAL" check, so "manual" also shows
            // blank.
            mBPMeter.setText(ifEqualManualThenPutEmpty(String.valueOf(mRecord.getBPDeviceId()).toUpperCase()));

            String result = getString(R.string.bp) + ": ";
            // Both BP values are converted with bpUnit and joined by a slash, for example 120 and
            // 80 in mmHg give "120/80" followed by the unit string. The third value is truncated
            // to an int for pulse.
            result += defineRecordText(PCLinkLibraryEnum.MeasurementType.BP, mRecord.getBPValue1());
            result += "/" + defineRecordText(PCLinkLibraryEnum.MeasurementType.BP, mRecord.getBPValue2());
            result += getString(bpUnit == TDLinkEnum.PressureUnit.mmHg ? R.string.mmhg : R.string.kpa);
            result += ", " + getString(R.string.pulse) + ": ";
            result += String.valueOf((int)mRecord.getBPValue3());
            result += " " + getString(R.string.beats_min);
            mBPResult.setText(result);

        }else{
            mLLBP.setVisibility(View.GONE);
        }

        // A positive BG value is formatted by defineBGRecordText, which may show the high or low
        // text instead of a number.
        if(mRecord.getBGValue1() > 0) {
            //BG
            visibleTables += 1;

            setTime(mBGTime, mRecord.getBGDateTime());
            mBGMeter.setText(ifEqualManualThenPutEmpty(String.valueOf(mRecord.getBGDeviceId()).toUpperCase()));

            String result = getString(R.string.bg) + ": ";
            result += defineRecordText(PCLinkLibraryEnum.MeasurementType.BG, mRecord.getBGValue1());
            result += " " + getString(bgUnit == TDLinkEnum.GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
            mBGResult.setText(result);

        }else{
            mLLBG.setVisibility(View.GONE);
        }

        if(mRecord.getWSValue1() > 0) {
            //WS
            visibleTables += 1;

            setTime(mWSTime, mRecord.getWSDateTime());
            mWSMeter.setText(ifEqualManualThenPutEmpty(String.valueOf(mRecord.getWSDeviceId()).toUpperCase()));

            String result = getString(R.string.weight) + ": ";
            result += defineRecordText(PCLinkLibraryEnum.MeasurementType.BodyWeight, Double.valueOf(mRecord.getWSValue1()));
            result += " " + getString(wsUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);
            mWSResult.setText(result);

        }else{
            mLLWS.setVisibility(View.GONE);
        }

        if(mRecord.getTMValue1() > 0) {
            //TM
            visibleTables += 1;

            setTime(mTMTime, mRecord.getTMDateTime());
            mTMMeter.setText(ifEqualManualThenPutEmpty(String.valueOf(mRecord.getTMDeviceId()).toUpperCase()));
            Log.e(TAG, "+++ mTMMeter" + ifEqualManualThenPutEmpty(String.valueOf(mRecord.getTMDeviceId()).toUpperCase()));
            String result = getString(R.string.tm) + ": ";

            // The temperature is always formatted as Ear. Ear and ForHead share a branch in
            // defineRecordText, so every TM value goes through defineTMRecordText.
            PCLinkLibraryEnum.MeasurementType tempMeasurementType = PCLinkLibraryEnum.MeasurementType.Ear;

            result += defineRecordText(tempMeasurementType, mRecord.getTMValue1());
            Log.e(TAG, "+++ value" + result);
            Log.e(TAG, "+++ MeasurementType.Ear " + tempMeasurementType);
            Log.e(TAG, "+++ mRecord.getTMValue1()" + mRecord.getTMValue1());
            result += " " + getString(tmUnit == TDLinkEnum.TMUnit.c ?
                    R.string.temperature_unit : R.string.temperature_unit2);
            mTMResult.setText(result);

        }else{
            mLLTM.setVisibility(View.GONE);
        }

        if(mRecord.getPOValue1() > 0) {
            //PO
            visibleTables += 1;

            setTime(mPOTime, mRecord.getPODateTime());
            mPOMeter.setText(ifEqualManualThenPutEmpty(String.valueOf(mRecord.getPODeviceId()).toUpperCase()));

            String result = getString(R.string.sp) + ": ";
            // SpO2 is truncated to an int by defineRecordText, and pulse comes from POValue2, also
            // truncated.
            result += defineRecordText(PCLinkLibraryEnum.MeasurementType.SpO2, mRecord.getPOValue1());
            result += getString(R.string.percent);
            result += ", " + getString(R.string.pulse) + ": ";
            result += String.valueOf((int)mRecord.getPOValue2());
            result += " " + getString(R.string.beats_min);
            mPOResult.setText(result);

        }else{
            mLLPO.setVisibility(View.GONE);
        }

        // With n sections visible, spacers 1 through 4-n are made visible. For example, 2 visible
        // sections show spacers 1 and 2, and 0 show four. mLLDummy5 is not touched here.
        if(visibleTables < 4){
            mLLDummy1.setVisibility(View.VISIBLE);
        }
        if(visibleTables < 3){
            mLLDummy2.setVisibility(View.VISIBLE);
        }
        if(visibleTables < 2){
            mLLDummy3.setVisibility(View.VISIBLE);
        }
        if(visibleTables < 1){
            mLLDummy4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exact, case-sensitive match; callers upper-case first.
     */
    private String ifEqualManualThenPutEmpty(String s){
        if (s.equals("MANUAL"))
            return "";
        else
            return s;
    }

    /**
     * Must be set before a button is clicked, or the click is ignored.
     */
    public void setOnResultListener(OnDialogFragmentResult result) {
        mResult = result;
    }

    /**
     * The value is treated as epoch milliseconds and turned into a Date for DateUtils, using
     * mLocale and the two fixed flags.
     */
    private void setTime(TextView view, long currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);

        view.setText(DateUtils.getDateString(getActivity(), mLocale, cal.getTime(), true, false));
    }

    /**
     * Types not listed return an empty string.
     */
    private String defineRecordText(PCLinkLibraryEnum.MeasurementType measurementType, double data) {
        String dataString = "";

        switch (measurementType) {
            case BG:
                dataString = defineBGRecordText(data);
                break;
            case BP:
                dataString = defineBPRecordText(data);
                break;
            case BodyWeight:
                dataString = defineWSRecordText(data);
                break;
            case Ear:
            case ForHead:
                dataString = defineTMRecordText(data);
                break;
            case SpO2:
                dataString = String.valueOf((int) data);
                break;
        }

        return dataString;
    }

    //formats a height in cm as cm or as feet + inches
    private String defineHeightText(double data) {
        // The value is treated as centimetres.
        String dataString = "";

        switch (heightUnit) {
            case cm:
                dataString = MathUtils.convertValueToString(data, "#0.0");
                break;
            case inch:
                // Dividing by 12 and by 2.54 gives feet, despite the name inch. The whole part is
                // ft, and the fraction times 12, floored, is the inches. For example, 175 cm gives
                // 5.7415, so ft is 5 and in is floor(8.898), which is 8. No space is inserted
                // between the ft label and the inch number.
                final double inch = data / 12 / 2.54;
                final double ft = Math.floor(inch);
                final double in = Math.floor((inch - Math.floor(inch))*12);
                dataString = (int)ft + " " + getString(R.string.ft) + (int)in + " " + getString(R.string.in);
                break;
        }

        return dataString;
    }

    private String defineBGRecordText(double data) {
        String dataString = "";

        // Values above 600 show the high text and values below 20 show the low text. Exactly 600
        // or 20 is formatted as a number. Because the section needs a value above 0, any value
        // between 0 and 20 shows low.
        if (data > 600) {
            dataString = getString(R.string.record_high);

        } else if (data < 20) {
            dataString = getString(R.string.record_low);

        } else {
            // mg/dL uses a pattern with no decimals, while mmol/L is converted first and shown
            // with one decimal.
            switch (bgUnit) {
                case mgdL:
                    dataString = MathUtils.convertValueToString(data, "###");
                    break;
                case mmolL:
                    double mmolL = MedicalRecordUtils.convertMgdlToMmol(data);
                    dataString = MathUtils.convertValueToString(mmolL, "#0.0");
                    break;
            }
        }

        return dataString;
    }

    private String defineBPRecordText(double data) {
        String dataString = "";

        // mmHg is shown with no decimals, while kPa is converted from mmHg and shown with one
        // decimal.
        switch (bpUnit) {
            case mmHg:
                dataString = MathUtils.convertValueToString(data, "###");
                break;
            case Kpa:
                double kpa = MedicalRecordUtils.convertMmhgToKpa(data);
                dataString = MathUtils.convertValueToString(kpa, "#0.0");
                break;
        }

        return dataString;
    }

    private String defineWSRecordText(double data) {
        String dataString = "";

        // The stored value is treated as kg and converted only when lb is selected.
        switch (wsUnit) {
            case kg:
                dataString = MathUtils.convertValueToString(data, "##0.0");
                break;
            case lb:
                double lb = MedicalRecordUtils.convertKgToLb(data);
                dataString = MathUtils.convertValueToString(lb, "#0.0");
                break;
        }

        return dataString;
    }

    private String defineTMRecordText(double data) {
        String dataString = "";

        // The stored value is treated as Celsius and converted only when f is selected. Both
        // branches show one decimal.
        switch (tmUnit) {
            case c:
                dataString = MathUtils.convertValueToString(data, "#0.0");
                break;
            case f:
                double f = MedicalRecordUtils.convertCToF(data);
                dataString = MathUtils.convertValueToString(f, "#0.0");
                break;
        }

        return dataString;
    }

}
