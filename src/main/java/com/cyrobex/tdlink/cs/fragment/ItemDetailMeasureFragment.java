/*
 * Runs a vital-signs entry form (nurse and patient ids, height, weight, respiratory rate, blood
 * pressure, glucose, temperature and SpO2) that can be typed in by hand or filled from one
 * imported meter reading. On start it reads the unit settings held by the base class, restores the
 * unsaved draft from shared preferences, then lays the first imported record over it, highlights
 * the matching fields and deletes the imported records and profiles. An on-screen digit keyboard
 * injects key events into the focused field and blocks the decimal key in fields that take whole
 * numbers only. Pressing save validates through canSave, writes one AllMedicalRecord in metric
 * units, clears the draft and may jump to upload. onStop writes the draft back, and isModify,
 * canSave and onBackPressed decide which leave-page dialog appears.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.model.AllMedicalRecord;
import com.cyrobex.tdlink.cs.model.MedicalRecord;
import com.cyrobex.tdlink.cs.model.MeterProfile;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.cyrobex.tdlink.cs.widget.DigitKeyboard;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Uses state inherited from DataFragmentBase: the unit settings, mRecords and mProfiles holding
 * imported data, mAllRecords, mDataService, mSettingService and mIsDemo.
 */
public class ItemDetailMeasureFragment extends DataFragmentBase {
	/**
	 * Set to true just before the leave-page dialog is shown and back to false when either of its
	 * buttons is handled; it is public so the hosting activity can tell whether that dialog is
	 * still pending.
	 */
	public boolean mAfterShowAlertDialogFlag;
	
	/**
	 * mHeightBG holds the single metric height field and mHeightBG2 holds the feet and inch
	 * fields; initInfo hides the first and shows the second when the height unit is inch.
	 */
	private LinearLayout mHeightBG, mHeightBG2;
	private DigitKeyboard mDigitKB;
	private AEditText mNurse, mPatientId, mHeight, mFoot, mInch, mWeight,
			mRespRate, mSys, mDia, mHeartBeat, mBG, mTM, mSPO2, mHeartBeat2;
	private TextView mHeightUnit, mWeightUnit, mBPUnit, mBGUnit, mTMUnit;
	private ImageButton mSave;
	/**
	 * Copies of the base-class unit settings, taken in onStart after initInfo; the digit keyboard
	 * listener reads these copies to decide which fields may accept a decimal point.
	 */
	private TDLinkEnum.HeightUnit mSuperHeightUnit;
	private TDLinkEnum.GlucoseUnit mSuperBGUnit;
	private TDLinkEnum.WeightUnit mSuperWSUnit;
	private TDLinkEnum.TMUnit mSuperTMUnit;
	private TDLinkEnum.PressureUnit mSuperBPUnit;
	//
	private long mBPTime, mBGTime, mWSTime, mTMTime, mPOTime;
	/**
	 * Together with the times above, these hold, for each meter group (BP, BG, WS, TM, PO), the
	 * time, device id, device type and measurement type of an imported reading. Zero or empty
	 * means the values were typed by hand, and saveRecord then substitutes the current time,
	 * "MANUAL" or a default measurement type.
	 */
	private String mBPDeviceId, mBGDeviceId, mWSDeviceId, mTMDeviceId, mPODeviceId;
	private String mBPDeviceType, mBGDeviceType, mWSDeviceType, mTMDeviceType, mPODeviceType;
	private int mBPMType, mBGMType, mWSMType, mTMMType, mPOMType;
	//
	private final int MIN_BP_Metric = 1, MAX_BP_Metric = 300;
	/**
	 * Blood pressure limits: the int pair declared just above is checked in mmHg after truncating
	 * to int, and this float pair is checked in kPa. For example 120.9 mmHg truncates to 120 and
	 * lies inside 1..300, while 45 kPa is above 40 and is rejected.
	 */
	private final float MIN_BP = 0.1f, MAX_BP = 40;
	private final int MIN_BG_Metric = 20, MAX_BG_Metric = 600;
	private final float MIN_BG = 1.1f, MAX_BG = 33.3f;
	/**
	 * Temperature limits: the int pair applies to Celsius after truncation, so 42.9 becomes 42 and
	 * passes while 43.0 fails; the float pair applies to the other unit.
	 */
	private final int MIN_TM_Metric = 32, MAX_TM_Metric = 42;
	private final float MIN_TM = 89.6f, MAX_TM = 107.6f;
	/**
	 * SpO2 limits, compared after truncation to int, so 69.9 becomes 69 and is rejected.
	 */
	private final int MIN_PO = 70, MAX_PO = 100;
	//
	private SavedAndExitFragment alertDialog;
	private String mPrevPatientId;
	//
	public static final String ARG_ITEM_ID = "item_id";
	public static final String TAG = "ItemDetailMeasureFragment";
	/**
	 * Ids of the fourteen input fields in form order, followed by the save button.
	 */
	public static final int[] focusCtrls = { R.id.et_nurse, R.id.et_patient_id, R.id.et_height, R.id.et_foot,
		R.id.et_inch, R.id.et_weight, R.id.et_respiratory_rate, R.id.et_sys, R.id.et_dia, R.id.et_heart_beat,
		R.id.et_bg, R.id.et_tm, R.id.et_spo2, R.id.et_heart_beat2, R.id.btn_save };
	
	public ItemDetailMeasureFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_detail_measure, container, false);
		// findViews must run before setListener, because the listeners are attached to the views
		// that findViews looks up.
		findViews(rootView);
		setListener();
		// Down-focus order is nurse, then patient id, then height.
		mNurse.setNextFocusDownId(mPatientId.getId());
		mPatientId.setNextFocusDownId(mHeight.getId());
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The nurse field gets focus first; initInfo can then move focus to a field filled from an
		// imported reading.
		mNurse.requestFocus();
		initInfo();
		// The copies are taken after initInfo, so they match the units that initInfo used to label
		// the form.
		mSuperHeightUnit = super.mHeightUnit; mSuperBPUnit = super.mBPUnit; mSuperBGUnit = super.mBGUnit; 
		mSuperWSUnit = super.mWSUnit; mSuperTMUnit = super.mTMUnit;
		
		ItemListActivity itemListActivity = (ItemListActivity) getActivity();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Persists the draft so that the next onStart restores it through loadPreferences, even
		// after initInfo has deleted the imported records it came from.
		savePreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		
    	// Closes a dialog left over from showAlertDialog, unless an import is in progress
    	// according to ImportActivity.sStartImport.
    	if (!ImportActivity.sStartImport && alertDialog != null) {
    		alertDialog.dismiss();
    	}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private void findViews(View rootView) {
		mHeightBG = (LinearLayout) rootView.findViewById(R.id.ll_height);
		mHeightBG2 = (LinearLayout) rootView.findViewById(R.id.ll_height2);
		mDigitKB = (DigitKeyboard) rootView.findViewById(R.id.keyboard);
		mNurse = (AEditText) rootView.findViewById(R.id.et_nurse);
		mPatientId = (AEditText) rootView.findViewById(R.id.et_patient_id);
		mHeight = (AEditText) rootView.findViewById(R.id.et_height);
		mFoot = (AEditText) rootView.findViewById(R.id.et_foot);
		mInch = (AEditText) rootView.findViewById(R.id.et_inch);
		mWeight = (AEditText) rootView.findViewById(R.id.et_weight);
		mRespRate = (AEditText) rootView.findViewById(R.id.et_respiratory_rate);
		mSys = (AEditText) rootView.findViewById(R.id.et_sys);
		mDia = (AEditText) rootView.findViewById(R.id.et_dia);
		mHeartBeat = (AEditText) rootView.findViewById(R.id.et_heart_beat);
		mBG = (AEditText) rootView.findViewById(R.id.et_bg);
		mTM = (AEditText) rootView.findViewById(R.id.et_tm);
		mSPO2 = (AEditText) rootView.findViewById(R.id.et_spo2);
		mHeartBeat2 = (AEditText) rootView.findViewById(R.id.et_heart_beat2);
		mHeightUnit = (TextView) rootView.findViewById(R.id.tv_height_unit);
		mWeightUnit = (TextView) rootView.findViewById(R.id.tv_weight_unit);
		mBPUnit = (TextView) rootView.findViewById(R.id.tv_bp_unit);
		mBGUnit = (TextView) rootView.findViewById(R.id.tv_bg_unit);
		mTMUnit = (TextView) rootView.findViewById(R.id.tv_tm_unit);
		mSave = (ImageButton) rootView.findViewById(R.id.btn_save);
		//
		mHeight.setIsNewPlanPage(true); 
		mFoot.setIsNewPlanPage(true);
		mInch.setIsNewPlanPage(true);
		mWeight.setIsNewPlanPage(true);
		mRespRate.setIsNewPlanPage(true);
		mSys.setIsNewPlanPage(true);
		mDia.setIsNewPlanPage(true);
		mHeartBeat.setIsNewPlanPage(true);
		mBG.setIsNewPlanPage(true);
		mTM.setIsNewPlanPage(true);
		mSPO2.setIsNewPlanPage(true);
		mHeartBeat2.setIsNewPlanPage(true);
		//
		mNurse.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mPatientId.setChangeBGResourceAfterFocused(R.drawable.block_text_01_seleceted, R.drawable.block_text_01);
		mHeight.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mFoot.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mInch.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mWeight.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02); 
		mRespRate.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mSys.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mDia.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mHeartBeat.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mBG.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mTM.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		mSPO2.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02); 
		mHeartBeat2.setChangeBGResourceAfterFocused(R.drawable.block_text_02_seleceted, R.drawable.block_text_02);
		//
		mHeight.setHiddenKeyboard(); 
		mFoot.setHiddenKeyboard();
		mInch.setHiddenKeyboard();
		mWeight.setHiddenKeyboard(); 
		mRespRate.setHiddenKeyboard();
		mSys.setHiddenKeyboard();
		mDia.setHiddenKeyboard(); 
		mHeartBeat.setHiddenKeyboard();
		mBG.setHiddenKeyboard();
		mTM.setHiddenKeyboard();
		mSPO2.setHiddenKeyboard();		
		mHeartBeat2.setHiddenKeyboard();
	}
	
	private void setListener() {
		// All fourteen fields share one AEditText listener, and only nurse and patient id get the
		// idle listener below.
		mNurse.setOnEditTextImeBackListener(mAEditTextListener);
		mPatientId.setOnEditTextImeBackListener(mAEditTextListener);
		mHeight.setOnEditTextImeBackListener(mAEditTextListener);
		mFoot.setOnEditTextImeBackListener(mAEditTextListener);
		mInch.setOnEditTextImeBackListener(mAEditTextListener);
		mWeight.setOnEditTextImeBackListener(mAEditTextListener);
		mRespRate.setOnEditTextImeBackListener(mAEditTextListener);
		mSys.setOnEditTextImeBackListener(mAEditTextListener);
		mDia.setOnEditTextImeBackListener(mAEditTextListener);
		mHeartBeat.setOnEditTextImeBackListener(mAEditTextListener);
		mBG.setOnEditTextImeBackListener(mAEditTextListener);
		mTM.setOnEditTextImeBackListener(mAEditTextListener);
		mSPO2.setOnEditTextImeBackListener(mAEditTextListener);
		mHeartBeat2.setOnEditTextImeBackListener(mAEditTextListener);
		//
		mDigitKB.setOnClickedListener(mDigitKBOnClickedListener);
		mSave.setOnClickListener(mSaveOnClickListener);
		mNurse.setIdleListener(mIdleListener);
		mPatientId.setIdleListener(mIdleListener);
	}
	
	/**
	 * Clears the highlight that updateImportedMeterFieldColor puts on an imported group once focus
	 * moves outside that group. A tag of "1" marks a highlighted field. Because the checks form an
	 * else-if chain, each focus gain clears at most one group, the first one that still matches.
	 */
	private AEditText.AEditTextListener mAEditTextListener = new AEditText.AEditTextListener() {
		@Override
		public void onImeBack(AEditText ctrl, String text) {
		
		}
		@Override
		public void onFocusChanged(AEditText ctrl, boolean hasFocus,
				int direction, Rect previouslyFocusedRect) {
			if (hasFocus) {
				// setTag(1) stores an Integer, whose toString is "1". Clearing sets the tag to "",
				// which the isEmpty check then skips, so each highlight is removed only once.
				if (!ctrl.equals(mBG) && mBG.getTag() != null && !TextUtils.isEmpty(mBG.getTag().toString()) && mBG.getTag().toString().equals("1")) {
					mBG.setBackgroundResource(R.drawable.block_text_02);
					mBG.setTag("");
				} else if (!ctrl.equals(mSys) && !ctrl.equals(mDia) && !ctrl.equals(mHeartBeat) &&
					mSys.getTag() != null && mDia.getTag() != null && mHeartBeat.getTag() != null && 
					!TextUtils.isEmpty(mSys.getTag().toString()) && !TextUtils.isEmpty(mDia.getTag().toString()) && !TextUtils.isEmpty(mHeartBeat.getTag().toString()) &&
					mSys.getTag().toString().equals("1") && mDia.getTag().toString().equals("1") && mHeartBeat.getTag().toString().equals("1")) {
					// The BP trio is cleared only while all three still carry the marker and the
					// newly focused field is outside the trio, so moving between sys, dia and
					// heart beat keeps the highlight.
					mSys.setBackgroundResource(R.drawable.block_text_02);
					mDia.setBackgroundResource(R.drawable.block_text_02);
					mHeartBeat.setBackgroundResource(R.drawable.block_text_02);
					mSys.setTag(""); mDia.setTag(""); mHeartBeat.setTag("");
				} else if (!ctrl.equals(mWeight) && mWeight.getTag() != null && !TextUtils.isEmpty(mWeight.getTag().toString()) && mWeight.getTag().toString().equals("1")) {
					mWeight.setBackgroundResource(R.drawable.block_text_02);
					mWeight.setTag("");
				} else if (!ctrl.equals(mTM) && mTM.getTag() != null && !TextUtils.isEmpty(mTM.getTag().toString()) && mTM.getTag().toString().equals("1")) {
					mTM.setBackgroundResource(R.drawable.block_text_02);
					mTM.setTag("");
				} else if (!ctrl.equals(mSPO2) && !ctrl.equals(mHeartBeat2) &&
						mSPO2.getTag() != null && mHeartBeat2.getTag() != null && 
						!TextUtils.isEmpty(mSPO2.getTag().toString()) && !TextUtils.isEmpty(mHeartBeat2.getTag().toString()) &&
						mSPO2.getTag().toString().equals("1") && mHeartBeat2.getTag().toString().equals("1")) {
					// The SpO2 pair follows the same rule as the BP trio: both fields must be
					// marked and focus must leave the pair.
					mSPO2.setBackgroundResource(R.drawable.block_text_02);
					mHeartBeat2.setBackgroundResource(R.drawable.block_text_02);
					mSPO2.setTag(""); mHeartBeat2.setTag("");			
				}
			}
		}
	};
	
	/**
	 * Reacts when AEditText reports an idle field. An idle nurse field that still has focus passes
	 * focus to the patient id. An idle patient id selects all of its text, so the next input
	 * replaces it.
	 */
	private AEditText.IdleListener mIdleListener = new AEditText.IdleListener() {
		@Override
		public void onIdle(AEditText ctrl) {
			switch(ctrl.getId()) {
			case R.id.et_nurse:
				if (ctrl.isFocused()) {
					mPatientId.requestFocus();
				}
				break;
			case R.id.et_patient_id:
				if (ctrl.isFocused()) {
					ctrl.selectAll();
				}
				break;
			}			
		}
		
	};
	
	private DigitKeyboard.OnClickedListener mDigitKBOnClickedListener = new DigitKeyboard.OnClickedListener() {
		@Override
		public void onClicked(int primaryCode) {
			// avoid '.' being inputted from mRespRate(respiratory rate) and other AEdit that will limit input to integer values only
			// and avoid '.' being inputted from mSys(systolic), mDia(diastolic) for BP unit mmHg
			// and avoid '.' being inputted from mBG(blood sugar) for BG unit mg/dL
			// and avoid '.' being inputted from mFoot(height unit feet, no decimal point) and mInch(height unit inches, no decimal point) for height unit inches
			if (getActivity().getWindow().getCurrentFocus() != null && getActivity().getWindow().getCurrentFocus().getClass().equals(AEditText.class)) {	
				// The exact-class check above excludes subclasses of AEditText and views of any
				// other type; in those cases the key is passed through unchanged.
				AEditText currentFocusEdit = (AEditText) getActivity().getWindow().getCurrentFocus(); 
				// Imported highlights are dropped first, then only the focused field is drawn as
				// selected. Nurse and patient id use the 01 drawable and every other field uses
				// the 02 drawable.
				resetMeterFieldsColor();
				if (currentFocusEdit.getId() == mNurse.getId() || 
					currentFocusEdit.getId() == mPatientId.getId()) 
					currentFocusEdit.setBackgroundResource(R.drawable.block_text_01_seleceted); 
				else
					currentFocusEdit.setBackgroundResource(R.drawable.block_text_02_seleceted);
				// Each early return swallows the key. For example, with focus on mSys and the unit
				// mmHg, code 56 returns before simulateKey; with kPa it falls through and the key
				// is sent. Heart beat, SpO2 and respiratory rate reject it whatever the unit.
				if (primaryCode == 56 && 
					(currentFocusEdit.getId() == mRespRate.getId() || 
					 currentFocusEdit.getId() == mSys.getId()      || 
					 currentFocusEdit.getId() == mDia.getId()      ||
					 currentFocusEdit.getId() == mBG.getId()       ||
					 currentFocusEdit.getId() == mFoot.getId()     ||
					 currentFocusEdit.getId() == mInch.getId()     ||
					 currentFocusEdit.getId() == mHeartBeat.getId() ||
					 currentFocusEdit.getId() == mSPO2.getId() ||
					 currentFocusEdit.getId() == mHeartBeat2.getId())) {
					if ((currentFocusEdit.getId() == mFoot.getId() || currentFocusEdit.getId() == mInch.getId()) && mSuperHeightUnit == TDLinkEnum.HeightUnit.inch) return;
					if ((currentFocusEdit.getId() == mSys.getId() || currentFocusEdit.getId() == mDia.getId()) && mSuperBPUnit == TDLinkEnum.PressureUnit.mmHg) return;
					if (currentFocusEdit.getId() == mBG.getId() && mSuperBGUnit == TDLinkEnum.GlucoseUnit.mgdL) return; 
					if (currentFocusEdit.getId() == mRespRate.getId() || currentFocusEdit.getId() == mHeartBeat.getId() ||
						currentFocusEdit.getId() == mSPO2.getId() || currentFocusEdit.getId() == mHeartBeat2.getId()) return;
				}
			}
			// Every key not swallowed above, including those pressed while focus is outside an
			// AEditText, is injected as a real key event.
			simulateKey(primaryCode);
		}
	};
	
	/**
	 * Instrumentation's synchronous key methods must not run on the main thread, so each key press
	 * starts its own thread. The down and up events go to the focused window, and any exception is
	 * discarded, which leaves the field unchanged.
	 */
	private void simulateKey(final int keyCode) {
        new Thread() {
            public void run() {
                try{
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                }catch (Exception e){
                	
                }
            }
        }.start();
    }
	
	private View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearAEditFocus();
			// Remembers the nurse id at the time of this press; isModify compares against it, so a
			// form that holds only this same nurse id counts as unmodified.
			lastedmNurse = mNurse.getText().toString();
			boolean hasDescr = true;
			// This condition is false only when both ids are filled and every measurement is
			// empty; that case falls to the final else and shows the not-finished message.
			if (TextUtils.isEmpty(mPatientId.getText().toString()) || TextUtils.isEmpty(mNurse.getText().toString())
					|| !TextUtils.isEmpty(mFoot.getText().toString()) || !TextUtils.isEmpty(mInch.getText().toString()) 
					|| !TextUtils.isEmpty(mHeight.getText().toString())	|| !TextUtils.isEmpty(mWeight.getText().toString())
					|| !TextUtils.isEmpty(mRespRate.getText().toString()) || !TextUtils.isEmpty(mSys.getText().toString()) 
					|| !TextUtils.isEmpty(mDia.getText().toString()) || !TextUtils.isEmpty(mHeartBeat.getText().toString())
					|| !TextUtils.isEmpty(mBG.getText().toString())	|| !TextUtils.isEmpty(mTM.getText().toString()) 
					|| !TextUtils.isEmpty(mSPO2.getText().toString()) || !TextUtils.isEmpty(mHeartBeat2.getText().toString())
					) {

				// hasDescr becomes false when every field is empty, so nothing is validated and
				// the meter metadata is simply cleared at the end.
				if (TextUtils.isEmpty(mPatientId.getText().toString()) && TextUtils.isEmpty(mNurse.getText().toString())
					&& TextUtils.isEmpty(mFoot.getText().toString()) && TextUtils.isEmpty(mInch.getText().toString())
					&& TextUtils.isEmpty(mHeight.getText().toString()) && TextUtils.isEmpty(mWeight.getText().toString())
					&& TextUtils.isEmpty(mRespRate.getText().toString()) && TextUtils.isEmpty(mSys.getText().toString())
					&& TextUtils.isEmpty(mDia.getText().toString()) && TextUtils.isEmpty(mHeartBeat.getText().toString())
					&& TextUtils.isEmpty(mBG.getText().toString()) && TextUtils.isEmpty(mTM.getText().toString())
					&& TextUtils.isEmpty(mSPO2.getText().toString()) && TextUtils.isEmpty(mHeartBeat2.getText().toString())) 
					hasDescr = false;
				if (hasDescr) {
					String descr = canSave(); 
					if (TextUtils.isEmpty(descr)) {
						hasDescr = false;
						// Saving needs both ids. For example, nurse "N1", an empty patient id and
						// weight "70" pass canSave but reach the not-finished branch below.
						if (!TextUtils.isEmpty(mPatientId.getText().toString()) && !TextUtils.isEmpty(mNurse.getText().toString())) {
							// save record
							saveRecord();
							// clear all setting & temp values
							clearPreferencesAndCtrls();							
							// show alert dialog of data saved
							MeasureSavedFragment.newInstance(2000, "").show(getChildFragmentManager(), "MeasureSavedFragment");
							// to disable ItemListFragment(left panel)'s controls if auto-upload is ON
							if (ImportFragment.getAutoUploadSW(getActivity()))
								((ItemListFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list)).setAllCtrlEnable(false);
							// after a delay, go to upload if auto-upload is ON and focus the patient id again
							Handler handler = new Handler();
							Runnable runnable = new Runnable() {
								public void run() {
									try {
										if (ImportFragment.getAutoUploadSW(getActivity()))
											((ItemListActivity) getActivity()).goToUploadActivity();
										mPatientId.requestFocus();
									} catch (Exception e) {
							    		}
								} 
							};
							handler.postDelayed(runnable, 3000);
						} else {
							// Focus goes to the first missing id, nurse before patient. The early
							// return skips the metadata clear at the end, so an imported reading
							// keeps its time and device for the next attempt.
							MeasureSavedFragment.newInstance(2000, getString(R.string.not_finished)).show(getChildFragmentManager(), "MeasureSavedFragment");
							if (TextUtils.isEmpty(mNurse.getText().toString()))
								mNurse.requestFocus();
							else
								mPatientId.requestFocus();
							return;
						}
					} else {
						// Validation messages go to a chain of OK dialogs, one line each. hasDescr
						// stays true, so the imported metadata is kept while the user corrects the
						// values.
						showAlertDialog(descr);
					}
				}
			} else {
				hasDescr = false;
				MeasureSavedFragment.newInstance(2000, getString(R.string.not_finished)).show(getChildFragmentManager(), "MeasureSavedFragment");
			}
			// Reached after a successful save, an all-empty form or an ids-only form; it resets
			// the per-meter metadata but leaves the field text alone.
			if (!hasDescr) {
				// clear BP/BG/TM/WS/PO & MTypes
				clearPreferencesButCtrlsNo();
			}
		}
	};

	/**
	 * Removes focus from whichever field holds it before save reads the values.
	 */
	private void clearAEditFocus() {

		if (mNurse.isFocused()) mNurse.clearFocus();
		if (mPatientId.isFocused()) mPatientId.clearFocus();
		if (mHeight.isFocused()) mHeight.clearFocus(); if (mFoot.isFocused()) mFoot.clearFocus();
		if (mInch.isFocused()) mInch.clearFocus();
		if (mWeight.isFocused()) mWeight.clearFocus();
		if (mRespRate.isFocused()) mRespRate.clearFocus();
		if (mSys.isFocused()) mSys.clearFocus(); if (mDia.isFocused()) mDia.clearFocus();
		if (mHeartBeat.isFocused()) mHeartBeat.clearFocus();
		if (mBG.isFocused()) mBG.clearFocus();
		if (mTM.isFocused()) mTM.clearFocus();
		if (mSPO2.isFocused()) mSPO2.clearFocus();
		if (mHeartBeat2.isFocused()) mHeartBeat2.clearFocus();
	}
	
	/**
	 * Starts empty and is updated on each save press; isModify reads it.
	 */
	private String lastedmNurse = "";
	/**
	 * Marks the fields filled from an imported reading. The previously focused field loses its
	 * selected background, every meter field is reset, and then the group for the measurement type
	 * is highlighted, tagged "1" and focused. Type 1 selects BG, 2 the BP trio, 7 the SpO2 pair, 8
	 * weight and 60 or 61 temperature; any other type highlights nothing.
	 */
	private void updateImportedMeterFieldColor(int measurementType) {
		
		if (getActivity().getWindow().getCurrentFocus().getClass().equals(AEditText.class)) {	
			AEditText currentFocusEdit = (AEditText) getActivity().getWindow().getCurrentFocus(); 
			if (currentFocusEdit.getId() == mNurse.getId() || 
				currentFocusEdit.getId() == mPatientId.getId()) 
				currentFocusEdit.setBackgroundResource(R.drawable.block_text_01); 
			else
				currentFocusEdit.setBackgroundResource(R.drawable.block_text_02);
		}					
		resetMeterFieldsColor();
		switch(measurementType) {
		case 1:
			mBG.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mBG.setTag(1);
			// The tag is set before requestFocus, so the focus listener, which sees this same
			// field gaining focus, does not clear the new highlight.
			mBG.requestFocus();
			break;
		case 2:
			mSys.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mDia.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mHeartBeat.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mSys.setTag(1); mDia.setTag(1); mHeartBeat.setTag(1);
			mSys.requestFocus();
			break;	
		case 7:
			mSPO2.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mHeartBeat2.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mSPO2.setTag(1); mHeartBeat2.setTag(1);
			mSPO2.requestFocus();
			break;	
		case 8:
			mWeight.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mWeight.setTag(1);
			mWeight.requestFocus();
			break;
		case 60:
		case 61:
			mTM.setBackgroundResource(R.drawable.block_text_02_seleceted);
			mTM.setTag(1);
			mTM.requestFocus();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets only the backgrounds of the meter fields and leaves their tags; height, feet, inch
	 * and respiratory rate are not touched.
	 */
	private void resetMeterFieldsColor() {
		mSys.setBackgroundResource(R.drawable.block_text_02);
		mDia.setBackgroundResource(R.drawable.block_text_02);
		mHeartBeat.setBackgroundResource(R.drawable.block_text_02);
		mBG.setBackgroundResource(R.drawable.block_text_02); mWeight.setBackgroundResource(R.drawable.block_text_02);
		mTM.setBackgroundResource(R.drawable.block_text_02);
		mSPO2.setBackgroundResource(R.drawable.block_text_02); 
		mHeartBeat2.setBackgroundResource(R.drawable.block_text_02);
	}
	
	//////////////////////////////////////////////////////////////////////
	// load & save values
	//////////////////////////////////////////////////////////////////////
	
	private int getHeightFromRecord(MedicalRecord record) {
		// Raw data is a comma-separated list of integers. Slot 1 needs exactly 15 values, with
		// height at index 3, and any other count gives 0. Other slots read index 11, give 0 when
		// there are fewer than 12 values, and throw when any value is not an integer.
		int height = 0;
		if (record.getMeasureSlot() == 1) {
			String rawData = record.getRawData();
			String[] values = rawData.split(",");
			// For example, fifteen integers whose fourth value is 170 give 170, and a string with
			// fourteen values gives 0. All fifteen values are parsed, so a non-integer anywhere
			// throws NumberFormatException.
			if (values.length == 15) {
				List<Integer> bpValues = new ArrayList<Integer>();
				List<Integer> twValues = new ArrayList<Integer>();
				int i = 0;
				for (i=0; i < 4; i++) bpValues.add(Integer.valueOf(values[i]));
				for (i=4; i < 15; i++) twValues.add(Integer.valueOf(values[i]));
				height = bpValues.get(3);
			}
		}
		else {
			String rawData = record.getRawData();
			if (rawData != null) {
				String[] values = rawData.split(",");
	
				List<Integer> bpValues = new ArrayList<Integer>();
				int i = 0;
				for (i=0; i < values.length; i++) bpValues.add(Integer.valueOf(values[i]));
				// For example, twelve values give the last one, and eleven values leave height at
				// 0.
				if (bpValues.size() > 11) height = bpValues.get(11);
			}
		}
		return height;
	}
	
	private void initInfo() {
		// Only the inch unit changes the layout; for other units the height rows keep their layout
		// state.
		if (super.mHeightUnit == TDLinkEnum.HeightUnit.inch) {
			mHeightBG.setVisibility(View.INVISIBLE); mHeightBG2.setVisibility(View.VISIBLE);
		}
		// set units
		mWeightUnit.setText(mWSUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);
		mBPUnit.setText(super.mBPUnit == TDLinkEnum.PressureUnit.mmHg ? R.string.mmhg : R.string.kpa);
		mBGUnit.setText(super.mBGUnit == TDLinkEnum.GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l );
		mTMUnit.setText(super.mTMUnit == TDLinkEnum.TMUnit.c ? R.string.temperature_unit : R.string.temperature_unit2);
		// The draft is restored before the import is applied, so an imported reading overwrites
		// the restored text in the fields it fills and leaves the other fields as restored.
		loadPreferences();		
		// Only the first record and the first profile are used, and mProfiles must hold an entry
		// whenever mRecords does, or get(0) throws.
		if (mRecords.size() > 0) {
			MedicalRecord record = mRecords.get(0);
			MeterProfile profile = mProfiles.get(0);
			switch(record.getMeasurementType()) {
			case 1:
				mBG.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.BG, record.getValue1()));
				//
				mBGTime = record.getMeasureDateTime();
				mBGDeviceId = record.getMeterDeviceId();
				mBGDeviceType = profile.getDeviceType();
				mBGMType = record.getMeasurementType();
				break;
			case 2:
				mSys.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.BP, record.getValue1()));
				mDia.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.BP, record.getValue2()));
				// Heart beat is truncated to int, so 72.6 is shown as "72".
				mHeartBeat.setText(String.valueOf((int)record.getValue3()));
				//
				mBPTime = record.getMeasureDateTime();
				mBPDeviceId = record.getMeterDeviceId();
				mBPDeviceType = profile.getDeviceType();
				mBPMType = record.getMeasurementType();
				break;
			case 60:
			// Types 60 and 61 are both shown in the temperature field and use the Ear formatting.
			case 61:
				mTM.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.Ear, record.getValue1()));				
				//
				mTMTime = record.getMeasureDateTime();
				mTMDeviceId = record.getMeterDeviceId();
				mTMDeviceType = profile.getDeviceType();
				mTMMType = record.getMeasurementType();
				break;
			case 7:
				mSPO2.setText(String.valueOf((int)record.getValue1()));
				mHeartBeat2.setText(String.valueOf((int)record.getValue2()));
				//
				mPOTime = record.getMeasureDateTime();
				mPODeviceId = record.getMeterDeviceId();
				mPODeviceType = profile.getDeviceType();
				mPOMType = record.getMeasurementType();
				break;
			case 8:
				mWeight.setText(defineRecordText(PCLinkLibraryEnum.MeasurementType.BodyWeight, record.getValue1()));
				// Height is filled only when the record yields a positive value. A two-entry list
				// from defineHeightText goes to feet and inch; any other size puts its first entry
				// in the metric height field.
				int height = getHeightFromRecord(record);
				if (height > 0) {
					List<String> heightValues = defineHeightText((double) height);
					if (heightValues.size() == 2) {
						mFoot.setText(heightValues.get(0));
						mInch.setText(heightValues.get(1));
					} else {
						mHeight.setText(heightValues.get(0));
					}
				}
				//
				mWSTime = record.getMeasureDateTime();
				mWSDeviceId = record.getMeterDeviceId();
				mWSDeviceType = profile.getDeviceType();
				mWSMType = record.getMeasurementType();
				break;
			default:
				break;
			}
			updateImportedMeterFieldColor(record.getMeasurementType());
			// delete imported records after showing them in the fields
			mDataService.deleteMedicalRecords(mIsDemo);
			mSettingService.deleteProfiles(mIsDemo);
		}
	}
	
	/**
	 * Reads the same keys that savePreferences writes. A missing key leaves times at 0, strings at
	 * "" and types at 0, which saveRecord treats as manual entry.
	 */
	private void loadPreferences() {
		// load times & device id
		mBPTime = loadLongPreferences("MEASURE_BP_TIME");
		mBGTime = loadLongPreferences("MEASURE_BG_TIME");
		mWSTime = loadLongPreferences("MEASURE_WS_TIME");
		mTMTime = loadLongPreferences("MEASURE_TM_TIME");
		mPOTime = loadLongPreferences("MEASURE_PO_TIME");
		//
		mBPDeviceId = loadStringPreferences("MEASURE_BP_DEVICE_ID");
		mBGDeviceId = loadStringPreferences("MEASURE_BG_DEVICE_ID");
		mWSDeviceId = loadStringPreferences("MEASURE_WS_DEVICE_ID");
		mTMDeviceId = loadStringPreferences("MEASURE_TM_DEVICE_ID");
		mPODeviceId = loadStringPreferences("MEASURE_PO_DEVICE_ID");
		//
		mBPDeviceType = loadStringPreferences("MEASURE_BP_DEVICE_TYPE");
		mBGDeviceType = loadStringPreferences("MEASURE_BG_DEVICE_TYPE");
		mWSDeviceType = loadStringPreferences("MEASURE_WS_DEVICE_TYPE");
		mTMDeviceType = loadStringPreferences("MEASURE_TM_DEVICE_TYPE");
		mPODeviceType = loadStringPreferences("MEASURE_PO_DEVICE_TYPE");
		// load measurement types
		mBPMType = loadIntegerPreferences("BP_MTYPE");
		mBGMType = loadIntegerPreferences("BG_MTYPE");
		mWSMType = loadIntegerPreferences("WS_MTYPE");
		mTMMType = loadIntegerPreferences("TM_MTYPE");
		mPOMType = loadIntegerPreferences("PO_MTYPE");
		// load values
		loadPreferences(mNurse, "NURSE_ID", false, -1);
		loadPreferences(mPatientId, "PATIENT_ID", false, -1);
		// Only height goes through unit handling; every other field gets the stored text
		// unchanged.
		loadPreferences(mHeight, "MEASURE_HEIGHT", true, -1);
		loadPreferences(mWeight, "MEASURE_WEIGHT", false, PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue());
		loadPreferences(mRespRate, "MEASURE_RESP_RATE", false, -1);
		loadPreferences(mSys, "MEASURE_SYS", false, PCLinkLibraryEnum.MeasurementType.BP.getValue());		
		loadPreferences(mDia, "MEASURE_DIA", false, PCLinkLibraryEnum.MeasurementType.BP.getValue());
		loadPreferences(mHeartBeat, "MEASURE_HEART_BEAT", false, -1);
		loadPreferences(mBG, "MEASURE_BG", false, PCLinkLibraryEnum.MeasurementType.BG.getValue());
		loadPreferences(mTM, "MEASURE_TM", false, PCLinkLibraryEnum.MeasurementType.Ear.getValue());
		loadPreferences(mSPO2, "MEASURE_SPO2", false, -1);
		loadPreferences(mHeartBeat2, "MEASURE_HEART_BEAT2", false, -1);
	}
	
	/**
	 * Does nothing when the key is absent or holds "". For height, the stored value is a metric
	 * number and defineHeightText turns it into display text. A two-entry result is written to
	 * mFoot and mInch whatever editText was passed, so in inch units the metric field is never
	 * set.
	 */
	private void loadPreferences(AEditText editText, String key, boolean isHeight, int measurementType) {
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), key)) {
			String value = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, "").toString();
			if (!TextUtils.isEmpty(value)) {
				if (isHeight) {
					List<String> heightValues = defineHeightText(Double.valueOf(value));
					if (heightValues.size() == 2) {
						mFoot.setText(heightValues.get(0));
						mInch.setText(heightValues.get(1));
					} else {
						value = heightValues.get(0);
						editText.setText(value);						
					}
				} else {
					editText.setText(value);			
				}
			}
		}
	}
	
	/**
	 * A non-numeric stored value throws NumberFormatException here, while loadIntegerPreferences
	 * catches it and returns 0.
	 */
	private long loadLongPreferences(String key) {
		long data = 0;
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), key))
			data = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, Long.valueOf(0)).toString());
		return data;
	}
	
	private int loadIntegerPreferences(String key) {
		int data = 0;
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), key)) {
			try { data = Integer.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, Integer.valueOf(0)).toString());
			} catch(Exception e) {}
		}
		return data;
	}
	
	/**
	 * Returns "" when the key is absent, otherwise the stored value's string form.
	 */
	private String loadStringPreferences(String key) {
		String data = "";
		if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), key))
			data = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), key, "").toString();
		return data;
	}
	
	/**
	 * Called from onStop. Metadata is written every time, including zeros and empty strings, while
	 * field values are written only when non-empty (see the three-argument overload).
	 */
	private void savePreferences() {
		// save all to pref
		// save times
		savePreferences("MEASURE_BP_TIME", mBPTime);
		savePreferences("MEASURE_BG_TIME", mBGTime);
		savePreferences("MEASURE_WS_TIME", mWSTime);
		savePreferences("MEASURE_TM_TIME", mTMTime);
		savePreferences("MEASURE_PO_TIME", mPOTime);
		// save device IDs
		saveStringPreferences("MEASURE_BP_DEVICE_ID", mBPDeviceId);
		saveStringPreferences("MEASURE_BG_DEVICE_ID", mBGDeviceId);
		saveStringPreferences("MEASURE_WS_DEVICE_ID", mWSDeviceId);
		saveStringPreferences("MEASURE_TM_DEVICE_ID", mTMDeviceId);
		saveStringPreferences("MEASURE_PO_DEVICE_ID", mPODeviceId);
		// save device Types
		saveStringPreferences("MEASURE_BP_DEVICE_TYPE", mBPDeviceType);
		saveStringPreferences("MEASURE_BG_DEVICE_TYPE", mBGDeviceType);
		saveStringPreferences("MEASURE_WS_DEVICE_TYPE", mWSDeviceType);
		saveStringPreferences("MEASURE_TM_DEVICE_TYPE", mTMDeviceType);
		saveStringPreferences("MEASURE_PO_DEVICE_TYPE", mPODeviceType);
		// save measurement Types
		saveIntegerPreferences("BP_MTYPE", mBPMType);
		saveIntegerPreferences("BG_MTYPE", mBGMType);
		saveIntegerPreferences("WS_MTYPE", mWSMType);
		saveIntegerPreferences("TM_MTYPE", mTMMType);
		saveIntegerPreferences("PO_MTYPE", mPOMType);
		// save values
		savePreferences(mNurse, "NURSE_ID", false);
		savePreferences(mPatientId, "PATIENT_ID", false);
		savePreferences(mHeight, "MEASURE_HEIGHT", true);
		savePreferences(mWeight, "MEASURE_WEIGHT", false);
		savePreferences(mRespRate, "MEASURE_RESP_RATE", false);
		savePreferences(mSys, "MEASURE_SYS", false);
		savePreferences(mDia, "MEASURE_DIA", false);
		savePreferences(mHeartBeat, "MEASURE_HEART_BEAT", false);
		savePreferences(mBG, "MEASURE_BG", false);
		savePreferences(mTM, "MEASURE_TM", false);
		savePreferences(mSPO2, "MEASURE_SPO2", false);
		savePreferences(mHeartBeat2, "MEASURE_HEART_BEAT2", false);
	}
	
	/**
	 * An empty field writes nothing, so an earlier stored value remains until a clear method
	 * blanks it. In inch units height is stored in metric form only when both feet and inch are
	 * filled; for example "5" and "" saves nothing. Integer.valueOf throws if either holds a
	 * non-integer.
	 */
	private void savePreferences(AEditText editText, String key, boolean isHeight) {
		String value = "";
		if (isHeight && super.mHeightUnit == TDLinkEnum.HeightUnit.inch) {
			if (!TextUtils.isEmpty(mFoot.getText().toString()) && !TextUtils.isEmpty(mInch.getText().toString())) {
				double height = MathUtils.convertImperialToMetric(Integer.valueOf(mFoot.getText().toString()), Integer.valueOf(mInch.getText().toString()));
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, String.valueOf(height));
			}
		} else {
			if (!TextUtils.isEmpty(editText.getText().toString())) {
				value = editText.getText().toString();
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
			}
		}
	}
	
	/**
	 * These three wrappers pass the typed value straight to SharePreferencesUtils; the key names
	 * match loadPreferences.
	 */
	private void savePreferences(String key, long value) {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
	}
	
	private void saveIntegerPreferences(String key, int value) {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
	}
	
	private void saveStringPreferences(String key, String value) {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
	}
	
	/**
	 * Runs after a successful save, so the next patient starts from a blank form. Each in-memory
	 * field is reset before its preference is written, so memory and storage agree. The nurse id
	 * is the only value kept.
	 */
	private void clearPreferencesAndCtrls() {
		// clear BP/BG/TM/WS/PO times in memory and sharedPreferences
		mBPTime = 0; 
		clearPreferenceAndCtrl("MEASURE_BP_TIME", Long.valueOf(mBPTime));
		mBGTime = 0; 
		clearPreferenceAndCtrl("MEASURE_BG_TIME", Long.valueOf(mBPTime));
		mWSTime = 0; 
		clearPreferenceAndCtrl("MEASURE_WS_TIME", Long.valueOf(mWSTime));
		mTMTime = 0; 
		clearPreferenceAndCtrl("MEASURE_TM_TIME", Long.valueOf(mTMTime));
		mPOTime = 0; 
		clearPreferenceAndCtrl("MEASURE_PO_TIME", Long.valueOf(mPOTime));
		// clear BP/BG/TM/WS/PO device Ids in memory and sharedPreferences
		mBPDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_BP_DEVICE_ID", mBPDeviceId);
		mBGDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_BG_DEVICE_ID", mBGDeviceId);
		mWSDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_WS_DEVICE_ID", mWSDeviceId);
		mTMDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_TM_DEVICE_ID", mTMDeviceId);
		mPODeviceId = "";
		clearPreferenceAndCtrl("MEASURE_PO_DEVICE_ID", mPODeviceId);
		// clear BP/BG/TM/WS/PO device Types in memory and sharedPreferences
		mBPDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_BP_DEVICE_TYPE", mBPDeviceType);
		mBGDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_BG_DEVICE_TYPE", mBGDeviceType);
		mWSDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_WS_DEVICE_TYPE", mWSDeviceType);
		mTMDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_TM_DEVICE_TYPE", mTMDeviceType);
		mPODeviceType = "";
		clearPreferenceAndCtrl("MEASURE_PO_DEVICE_TYPE", mPODeviceType);
		// clear BP/BG/TM/WS/PO measurement types in memory and sharedPreferences
		mBPMType = 0;
		clearPreferenceAndCtrl("BP_MTYPE", Integer.valueOf(mBPMType));
		mBGMType = 0;
		clearPreferenceAndCtrl("BG_MTYPE", Integer.valueOf(mBGMType));
		mWSMType = 0;
		clearPreferenceAndCtrl("WS_MTYPE", Integer.valueOf(mWSMType));		
		mTMMType = 0;
		clearPreferenceAndCtrl("TM_MTYPE", Integer.valueOf(mTMMType));
		mPOMType = 0;
		clearPreferenceAndCtrl("PO_MTYPE", Integer.valueOf(mPOMType));
		// clear the values in sharedPreferences & ctrls too, nurse id is kept
		clearPreferenceAndCtrl(mPatientId, "PATIENT_ID", false);
		// MEASURE_HEIGHT is blanked in both units, but in inch units only feet and inch are
		// emptied on screen and the metric field is left as it is.
		clearPreferenceAndCtrl(mHeight, "MEASURE_HEIGHT", true);
		clearPreferenceAndCtrl(mWeight, "MEASURE_WEIGHT", false);
		clearPreferenceAndCtrl(mRespRate, "MEASURE_RESP_RATE", false);
		clearPreferenceAndCtrl(mSys, "MEASURE_SYS", false);
		clearPreferenceAndCtrl(mDia, "MEASURE_DIA", false);
		clearPreferenceAndCtrl(mHeartBeat, "MEASURE_HEART_BEAT", false);
		clearPreferenceAndCtrl(mBG, "MEASURE_BG", false);
		clearPreferenceAndCtrl(mTM, "MEASURE_TM", false);
		clearPreferenceAndCtrl(mSPO2, "MEASURE_SPO2", false);
		clearPreferenceAndCtrl(mHeartBeat2, "MEASURE_HEART_BEAT2", false);
	}
	
	/**
	 * Resets only the per-meter metadata. Any text left in the fields then counts as manual entry
	 * at the next save, with the current time, "MANUAL" device and default types.
	 */
	private void clearPreferencesButCtrlsNo() {
		// clear BP/BG/TM/WS/PO times in memory and sharedPreferences
		mBPTime = 0; 
		clearPreferenceAndCtrl("MEASURE_BP_TIME", Long.valueOf(mBPTime));
		mBGTime = 0; 
		clearPreferenceAndCtrl("MEASURE_BG_TIME", Long.valueOf(mBPTime));
		mWSTime = 0; 
		clearPreferenceAndCtrl("MEASURE_WS_TIME", Long.valueOf(mWSTime));
		mTMTime = 0; 
		clearPreferenceAndCtrl("MEASURE_TM_TIME", Long.valueOf(mTMTime));
		mPOTime = 0; 
		clearPreferenceAndCtrl("MEASURE_PO_TIME", Long.valueOf(mPOTime));
		// clear BP/BG/TM/WS/PO device Ids in memory and sharedPreferences
		mBPDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_BP_DEVICE_ID", mBPDeviceId);
		mBGDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_BG_DEVICE_ID", mBGDeviceId);
		mWSDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_WS_DEVICE_ID", mWSDeviceId);
		mTMDeviceId = "";
		clearPreferenceAndCtrl("MEASURE_TM_DEVICE_ID", mTMDeviceId);
		mPODeviceId = "";
		clearPreferenceAndCtrl("MEASURE_PO_DEVICE_ID", mPODeviceId);
		// clear BP/BG/TM/WS/PO device Types in memory and sharedPreferences
		mBPDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_BP_DEVICE_TYPE", mBPDeviceType);
		mBGDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_BG_DEVICE_TYPE", mBGDeviceType);
		mWSDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_WS_DEVICE_TYPE", mWSDeviceType);
		mTMDeviceType = "";
		clearPreferenceAndCtrl("MEASURE_TM_DEVICE_TYPE", mTMDeviceType);
		mPODeviceType = "";
		clearPreferenceAndCtrl("MEASURE_PO_DEVICE_TYPE", mPODeviceType);
		// clear BP/BG/TM/WS/PO measurement types in memory and sharedPreferences
		mBPMType = 0;
		clearPreferenceAndCtrl("BP_MTYPE", Integer.valueOf(mBPMType));
		mBGMType = 0;
		clearPreferenceAndCtrl("BG_MTYPE", Integer.valueOf(mBGMType));
		mWSMType = 0;
		clearPreferenceAndCtrl("WS_MTYPE", Integer.valueOf(mWSMType));		
		mTMMType = 0;
		clearPreferenceAndCtrl("TM_MTYPE", Integer.valueOf(mTMMType));
		mPOMType = 0;
		clearPreferenceAndCtrl("PO_MTYPE", Integer.valueOf(mPOMType));
	}
	
	/**
	 * Static, so callers can use it with just a Context. Unlike the instance clear methods, it
	 * also blanks NURSE_ID, but it does not touch the metadata keys.
	 */
	public static void clearPreferences(Context context) {
		// clear NURSE_ID in sharedPreferences
		SharePreferencesUtils.setValueToSharedPreferences(context, "NURSE_ID", ""); 
		// clear PATIENT_ID in sharedPreferences
		SharePreferencesUtils.setValueToSharedPreferences(context, "PATIENT_ID", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_HEIGHT", "");
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_WEIGHT", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_RESP_RATE", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_SYS", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_DIA", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_HEART_BEAT", "");
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_BG", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_TM", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_SPO2", ""); 
		SharePreferencesUtils.setValueToSharedPreferences(context, "MEASURE_HEART_BEAT2", "");
	}
	
	/**
	 * The preference is always set to "" before the field is cleared, so the blanked value is what
	 * onStop's skip-empty save leaves in storage.
	 */
	private void clearPreferenceAndCtrl(AEditText ctr, String key, boolean isHeight) {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, "");
		if (isHeight && super.mHeightUnit == TDLinkEnum.HeightUnit.inch) {
			mFoot.setText("");
			mInch.setText("");
		} else
			ctr.setText("");
	}
	
	/**
	 * Writes value as whatever boxed type it has (Long, String or Integer), so the stored type
	 * matches what the load helpers parse.
	 */
	private void clearPreferenceAndCtrl(String key, Object value) {
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), key, value);
	}
	
	/**
	 * Builds one record from the form. Empty fields are left unset, and values go through
	 * getMetricValue with a flag that tells whether the current unit is already metric. Each
	 * group's time is the imported time or, if that is 0, the current time. Missing device ids or
	 * types become "MANUAL", and a zero measurement type becomes the library default.
	 */
	private void saveRecord() {
		AllMedicalRecord record = new AllMedicalRecord();
		// save main model String values
		if (!TextUtils.isEmpty(mNurse.getText().toString()))
			record.setNurseId(mNurse.getText().toString());
		if (!TextUtils.isEmpty(mPatientId.getText().toString()))
			record.setPatientId(mPatientId.getText().toString());
		if (!TextUtils.isEmpty(mRespRate.getText().toString()))
			record.setRespRate(Long.valueOf(mRespRate.getText().toString()));
		// save BodyWeight, Height, PO & SPO2 data
		if (super.mHeightUnit == TDLinkEnum.HeightUnit.cm) {
			if (!TextUtils.isEmpty(mHeight.getText().toString())) 
				record.setHeight(getHeightMetricValue(true, Double.valueOf(mHeight.getText().toString()), 0));
		} else {
			// In imperial units an empty feet or inch field counts as 0. For example "5" and ""
			// give feet 5 and inches 0, and height is set; two empty fields set nothing.
			double feet = 0;
			if (!TextUtils.isEmpty(mFoot.getText().toString())) feet = Double.valueOf(mFoot.getText().toString());
			double inches = 0;
			if (!TextUtils.isEmpty(mInch.getText().toString())) inches = Double.valueOf(mInch.getText().toString());
			if (feet != 0 || inches != 0) 
				record.setHeight(getHeightMetricValue(false, feet, inches));
		}
		if (!TextUtils.isEmpty(mWeight.getText().toString())) {
			record.setWSValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.BodyWeight, mWSUnit == TDLinkEnum.WeightUnit.kg, Double.valueOf(mWeight.getText().toString())));// metric value
			long dateTime = mWSTime == 0 ? Calendar.getInstance().getTimeInMillis() : mWSTime;
			record.setWSDateTime(dateTime);
		}
		if (!TextUtils.isEmpty(mSys.getText().toString())) {
			record.setBPValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.BP, super.mBPUnit == TDLinkEnum.PressureUnit.mmHg, Double.valueOf(mSys.getText().toString())));
			long dateTime = mBPTime == 0 ? Calendar.getInstance().getTimeInMillis() : mBPTime;
			record.setBPDateTime(dateTime);
		}
		if (!TextUtils.isEmpty(mDia.getText().toString())) 
			record.setBPValue2(getMetricValue(PCLinkLibraryEnum.MeasurementType.BP, super.mBPUnit == TDLinkEnum.PressureUnit.mmHg, Double.valueOf(mDia.getText().toString())));
		if (!TextUtils.isEmpty(mHeartBeat.getText().toString()))
			record.setBPValue3(Double.valueOf(mHeartBeat.getText().toString()));
		if (!TextUtils.isEmpty(mBG.getText().toString())) {
			// When the BG field shows the high or low label instead of a number, the first
			// imported record's value1 is used, or 0 when mRecords is empty.
			if (mBG.getText().toString().equals(getString(R.string.record_high)) || mBG.getText().toString().equals(getString(R.string.record_low))) {
				if (mRecords.size() > 0) {
					MedicalRecord rec = mRecords.get(0);
					double bg = rec.getValue1();
					record.setBGValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.BG, super.mBGUnit == TDLinkEnum.GlucoseUnit.mgdL, rec.getValue1()));
				} else {
					double bg = 0;
					record.setBGValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.BG, super.mBGUnit == TDLinkEnum.GlucoseUnit.mgdL, bg));
				}
			} else
				record.setBGValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.BG, super.mBGUnit == TDLinkEnum.GlucoseUnit.mgdL, Double.valueOf(mBG.getText().toString())));
			long dateTime = mBGTime == 0 ? Calendar.getInstance().getTimeInMillis() : mBGTime;
			record.setBGDateTime(dateTime);
		}
		if (!TextUtils.isEmpty(mTM.getText().toString())) {
			record.setTMValue1(getMetricValue(PCLinkLibraryEnum.MeasurementType.Ear, super.mTMUnit == TDLinkEnum.TMUnit.c, Double.valueOf(mTM.getText().toString())));
			long dateTime = mTMTime == 0 ? Calendar.getInstance().getTimeInMillis() : mTMTime;
			record.setTMDateTime(dateTime);
		}
		if (!TextUtils.isEmpty(mSPO2.getText().toString())) {
			record.setPOValue1(Double.valueOf(mSPO2.getText().toString()));
			long dateTime = mPOTime == 0 ? Calendar.getInstance().getTimeInMillis() : mPOTime;
			record.setPODateTime(dateTime);
		}
		if (!TextUtils.isEmpty(mHeartBeat2.getText().toString()))
			record.setPOValue2(Double.valueOf(mHeartBeat2.getText().toString()));
		// save other data
		record.setBPDeviceId(!TextUtils.isEmpty(mBPDeviceId) ? mBPDeviceId : "MANUAL");
		record.setBGDeviceId(!TextUtils.isEmpty(mBGDeviceId) ? mBGDeviceId : "MANUAL");
		record.setWSDeviceId(!TextUtils.isEmpty(mWSDeviceId) ? mWSDeviceId : "MANUAL");
		record.setTMDeviceId(!TextUtils.isEmpty(mTMDeviceId) ? mTMDeviceId : "MANUAL");
		record.setPODeviceId(!TextUtils.isEmpty(mPODeviceId) ? mPODeviceId : "MANUAL");
		record.setBPDeviceType(!TextUtils.isEmpty(mBPDeviceType) ? mBPDeviceType : "MANUAL");
		record.setBGDeviceType(!TextUtils.isEmpty(mBGDeviceType) ? mBGDeviceType : "MANUAL");
		record.setWSDeviceType(!TextUtils.isEmpty(mWSDeviceType) ? mWSDeviceType : "MANUAL");
		record.setTMDeviceType(!TextUtils.isEmpty(mTMDeviceType) ? mTMDeviceType : "MANUAL");
		record.setPODeviceType(!TextUtils.isEmpty(mPODeviceType) ? mPODeviceType : "MANUAL");
		//
		record.setBPMType(mBPMType == 0 ? PCLinkLibraryEnum.MeasurementType.BP.getValue() : mBPMType);
		record.setBGMType(mBGMType == 0 ? PCLinkLibraryEnum.MeasurementType.BG.getValue() : mBGMType);
		record.setWSMType(mWSMType == 0 ? PCLinkLibraryEnum.MeasurementType.BodyWeight.getValue() : mWSMType);
		record.setTMMType(mTMMType == 0 ? PCLinkLibraryEnum.MeasurementType.Ear.getValue() : mTMMType);
		record.setPOMType(mPOMType == 0 ? PCLinkLibraryEnum.MeasurementType.SpO2.getValue() : mPOMType);
		//
		record.setId(mAllRecords.size());
		record.setMeasureDateTime(Calendar.getInstance().getTimeInMillis());
		// insert the record
		mDataService.insertAllMedicalRecord(record);
	}
	
	/**
	 * Counts the form as unmodified only when the patient id and every measurement are empty and
	 * either the nurse is empty too or the nurse equals lastedmNurse. For example, nurse "A" alone
	 * with lastedmNurse "A" gives false, while nurse "B" gives true.
	 */
	public boolean isModify() {
		boolean isModify = true;
		if (TextUtils.isEmpty(mPatientId.getText().toString()) && TextUtils.isEmpty(mFoot.getText().toString())
				 && TextUtils.isEmpty(mInch.getText().toString())&& TextUtils.isEmpty(mHeight.getText().toString()) 
				&& TextUtils.isEmpty(mWeight.getText().toString())&& TextUtils.isEmpty(mRespRate.getText().toString()) 
				&& TextUtils.isEmpty(mSys.getText().toString()) && TextUtils.isEmpty(mDia.getText().toString())
				&& TextUtils.isEmpty(mHeartBeat.getText().toString()) && TextUtils.isEmpty(mBG.getText().toString()) 
				&& TextUtils.isEmpty(mTM.getText().toString()) && TextUtils.isEmpty(mSPO2.getText().toString()) 
				&& TextUtils.isEmpty(mHeartBeat2.getText().toString())) {
			if (TextUtils.isEmpty(mPatientId.getText().toString()) && TextUtils.isEmpty(mNurse.getText().toString())) {
				isModify = false;
			} else if (TextUtils.isEmpty(mPatientId.getText().toString())) {
				isModify = !lastedmNurse.equals(mNurse.getText().toString());
			}
		}
		return isModify;
	}
	
	/**
	 * Returns false when a confirm dialog was shown, and the dialog's result then handles leaving.
	 * Otherwise it returns true after afterShowAlertDialog, which navigates up only for the Back
	 * state. The message depends on whether canSave reports problems.
	 */
	public boolean onBackPressed(TDLinkEnum.LeavePageState state, Object tag) {
		if (isModify()) {
			if (!TextUtils.isEmpty(canSave()))
				showAlertDialog(state, getString(R.string.not_finish_leave_without_saving), tag);
			else
				showAlertDialog(state, getString(R.string.leave_without_saving), tag);
			return false;
		} else {
			afterShowAlertDialog(state, R.string.no, tag);
		}
		return true;
	}
	
	/**
	 * Checks the entered values and returns the messages for each problem found, joined by
	 * newlines with no trailing newline, or "" when everything passes. Empty fields are never
	 * errors on their own, except within the BP and SpO2 groups, where filling one field of a
	 * group requires the rest of it. edittext records the first failing field.
	 */
	public String canSave() {
		String message = "";
		AEditText edittext = null;
		// height
		if (super.mHeightUnit == TDLinkEnum.HeightUnit.cm) {
			if (!TextUtils.isEmpty(mHeight.getText().toString()))
				try {
					if (Double.parseDouble(mHeight.getText().toString()) == 0) {
						message += getString(R.string.abnormal_height) + "\n";
						edittext = mHeight;
					}
				} catch(NumberFormatException nfe) {
					message += getString(R.string.abnormal_height) + "\n";
					edittext = mHeight;
				}
		} else {
			// In imperial units feet is checked first, and inch is checked only when feet is
			// empty; a zero or non-integer value gives the height message.
			if (!TextUtils.isEmpty(mFoot.getText().toString()))
				try {
					if (Integer.parseInt(mFoot.getText().toString()) == 0) {
						message += getString(R.string.abnormal_height) + "\n";
						edittext = mFoot;
					}
				} catch(NumberFormatException nfe) {
					message += getString(R.string.abnormal_height) + "\n";
					edittext = mFoot;
				}
			else if (!TextUtils.isEmpty(mInch.getText().toString()))
				try {
					if (Integer.parseInt(mInch.getText().toString()) == 0) {
						message += getString(R.string.abnormal_height) + "\n";
						edittext = mFoot;
					}
				} catch(NumberFormatException nfe) {
					message += getString(R.string.abnormal_height) + "\n";
					edittext = mFoot;
				}
		}
		// weight
		if (!TextUtils.isEmpty(mWeight.getText().toString()))
			try {
				if (Double.parseDouble(mWeight.getText().toString()) == 0) {
					message += getString(R.string.abnormal_weight) + "\n";
					if (edittext == null) edittext = mWeight;
				}
			} catch(NumberFormatException nfe) {
				message += getString(R.string.abnormal_weight) + "\n";
				if (edittext == null) edittext = mWeight;
			}
		// resp rate
		if (!TextUtils.isEmpty(mRespRate.getText().toString()))
			try {
				if (Integer.parseInt(mRespRate.getText().toString()) == 0) {
					message += getString(R.string.abnormal_resp) + "\n";
					if (edittext == null) edittext = mRespRate;
				}
			} catch(NumberFormatException nfe) {
				message += getString(R.string.abnormal_resp) + "\n";
				if (edittext == null) edittext = mRespRate;
			}
		// bp
		boolean isPreStepsPass = true;
		// Any one of sys, dia or heart beat being filled requires all three; the first empty one
		// gives a single BP message.
		if (!TextUtils.isEmpty(mSys.getText().toString()) || !TextUtils.isEmpty(mDia.getText().toString()) || !TextUtils.isEmpty(mHeartBeat.getText().toString())) {
			if (TextUtils.isEmpty(mSys.getText().toString())) {
				message += getString(R.string.abnormal_bp) + "\n";
				if (edittext == null) edittext = mSys;
			} else if (TextUtils.isEmpty(mDia.getText().toString())) {
				message += getString(R.string.abnormal_bp) + "\n";
				if (edittext == null) edittext = mDia;
			} else if (TextUtils.isEmpty(mHeartBeat.getText().toString())) {
				message += getString(R.string.abnormal_bp) + "\n";
				if (edittext == null) edittext = mHeartBeat;
			} else {
				double systolic = 0;
				try {
					systolic = Double.parseDouble(mSys.getText().toString());
				} catch(NumberFormatException nfe) {
					isPreStepsPass = false;
					message += getString(R.string.abnormal_bp) + "\n";
					if (edittext == null) edittext = mSys;
				}
				double diastolic = 0;
				// Each later parse runs only while the earlier ones succeeded, so a bad systolic
				// adds exactly one BP message.
				if (isPreStepsPass) {
					try {
						diastolic = Double.parseDouble(mDia.getText().toString());
					} catch(NumberFormatException nfe) {
						isPreStepsPass = false;
						message += getString(R.string.abnormal_bp) + "\n";
						if (edittext == null) edittext = mSys;
					}
				}
				int heartBeat = 0;
				if (isPreStepsPass) {
					try {
						heartBeat = Integer.parseInt(mHeartBeat.getText().toString());
					} catch(NumberFormatException nfe) {
						isPreStepsPass = false;
						message += getString(R.string.abnormal_bp) + "\n";
						if (edittext == null) edittext = mSys;
					}
				}
				if (isPreStepsPass) {
					if (heartBeat == 0) {
						message += getString(R.string.abnormal_bp) + "\n";
						if (edittext == null) edittext = mHeartBeat;
					} else {
						// For mmHg, both values must lie in 1..300 after truncation and systolic
						// must exceed diastolic. For example 120/80 passes and 80/120 fails. The
						// kPa branch checks only the 0.1..40 range of each value.
						if (super.mBPUnit == TDLinkEnum.PressureUnit.mmHg) {					
							if ((int) systolic < MIN_BP_Metric || (int) systolic > MAX_BP_Metric) {
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mSys;
							} else if ((int) diastolic < MIN_BP_Metric || (int) diastolic > MAX_BP_Metric) {
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mDia;
							} else if ((int) systolic == 0 || systolic <= diastolic) {
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mSys;
							} else if ((int) diastolic == 0) {
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mDia;
							}
						} else {
							if ((float) systolic < MIN_BP || (float) systolic > MAX_BP) {
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mSys;
							} else if ((float) diastolic < MIN_BP || (float) diastolic > MAX_BP) { 
								message += getString(R.string.abnormal_bp) + "\n";
								if (edittext == null) edittext = mDia;
							}
						}
					}
				}
			}
		}
		// bg
		if (!TextUtils.isEmpty(mBG.getText().toString()) && !isPreStepsPass) {
		}
		// tm
		if (!TextUtils.isEmpty(mTM.getText().toString()))
			try {
				double bt = Double.parseDouble(mTM.getText().toString());
				// For example 36.6 in Celsius truncates to 36 and passes, while 31.9 truncates to
				// 31 and fails. A non-numeric value gives the temperature message.
				if (super.mTMUnit == TDLinkEnum.TMUnit.c) {
					if ((int) bt < MIN_TM_Metric || (int) bt > MAX_TM_Metric) {
						message += getString(R.string.abnormal_tm) + "\n";
						if (edittext == null) edittext = mTM;
					}
				} else if ((float) bt < MIN_TM || (float) bt > MAX_TM) {
					message += getString(R.string.abnormal_tm) + "\n";
					if (edittext == null) edittext = mTM;
				}
			} catch(NumberFormatException nfe) {
				message += getString(R.string.abnormal_tm) + "\n";
				if (edittext == null) edittext = mTM;
			}
		// spo2			
		if (!TextUtils.isEmpty(mSPO2.getText().toString()) || !TextUtils.isEmpty(mHeartBeat2.getText().toString())) {
			if (TextUtils.isEmpty(mSPO2.getText().toString())) {
				message += getString(R.string.abnormal_sp) + "\n";
			} else if (TextUtils.isEmpty(mHeartBeat2.getText().toString())) {
				message += getString(R.string.abnormal_sp) + "\n";
			} else {
				double spo2 = 0;
				// The flag is reset here because the BP checks above may have left it false.
				isPreStepsPass = true;
				try {
					spo2 = Double.parseDouble(mSPO2.getText().toString());
				} catch(NumberFormatException nfe) {
					message += getString(R.string.abnormal_sp) + "\n";
					if (edittext == null) {
						edittext = mSPO2;
						isPreStepsPass = false;
					}
				}
				int heartBeat = 0;
				if (isPreStepsPass) {
					try {
						heartBeat = Integer.parseInt(mHeartBeat2.getText().toString());
					} catch(NumberFormatException nfe) {
						isPreStepsPass = false;
						message += getString(R.string.abnormal_sp) + "\n";
						if (edittext == null) edittext = mHeartBeat2;
					}
				}
				if (isPreStepsPass) {
					if (heartBeat == 0) {
						message += getString(R.string.abnormal_sp) + "\n";
					} else {
						if ((int) spo2 < MIN_PO || (int) spo2 > MAX_PO) {
							message += getString(R.string.abnormal_sp) + "\n";
						}					
					}
				}
			}			
		}
		// Only one trailing newline is removed, for example "A\nB\n" becomes "A\nB".
		if (message.endsWith("\n"))
			message = message.subSequence(0, message.length() - "\n".length()).toString();	
		return message;
	}
	
	/**
	 * Returns true when both ids are filled and every measurement is empty, or when something is
	 * entered, validation passes and at least one id is missing. Otherwise it returns false. For
	 * example, nurse plus a valid weight without a patient id gives true, both ids plus a valid
	 * weight give false, and an all-empty form gives false.
	 */
	public boolean isNotFinished() {
		boolean isNotFinished = true;
		if (!TextUtils.isEmpty(mPatientId.getText().toString()) && !TextUtils.isEmpty(mNurse.getText().toString()) &&
				TextUtils.isEmpty(mFoot.getText().toString()) && TextUtils.isEmpty(mInch.getText().toString()) && 
				TextUtils.isEmpty(mHeight.getText().toString()) && TextUtils.isEmpty(mWeight.getText().toString()) &&
				TextUtils.isEmpty(mRespRate.getText().toString()) && TextUtils.isEmpty(mSys.getText().toString()) && 
				TextUtils.isEmpty(mDia.getText().toString()) && TextUtils.isEmpty(mHeartBeat.getText().toString()) &&
				TextUtils.isEmpty(mBG.getText().toString()) && TextUtils.isEmpty(mTM.getText().toString()) &&
				TextUtils.isEmpty(mSPO2.getText().toString()) && TextUtils.isEmpty(mHeartBeat2.getText().toString())
				)
			isNotFinished = true;
		else if (
				(!TextUtils.isEmpty(mPatientId.getText().toString()) || !TextUtils.isEmpty(mNurse.getText().toString()) ||
				!TextUtils.isEmpty(mFoot.getText().toString()) || !TextUtils.isEmpty(mInch.getText().toString()) || 
				!TextUtils.isEmpty(mHeight.getText().toString()) || !TextUtils.isEmpty(mWeight.getText().toString()) ||
				!TextUtils.isEmpty(mRespRate.getText().toString()) || !TextUtils.isEmpty(mSys.getText().toString()) || 
				!TextUtils.isEmpty(mDia.getText().toString()) || !TextUtils.isEmpty(mHeartBeat.getText().toString()) ||
				!TextUtils.isEmpty(mBG.getText().toString()) || !TextUtils.isEmpty(mTM.getText().toString()) ||
				!TextUtils.isEmpty(mSPO2.getText().toString()) || !TextUtils.isEmpty(mHeartBeat2.getText().toString())) && 
				TextUtils.isEmpty(canSave()) 
				&& (TextUtils.isEmpty(mPatientId.getText().toString()) || TextUtils.isEmpty(mNurse.getText().toString()))
				)
			isNotFinished = true;
		else
			isNotFinished = false;
		return isNotFinished;
	}
	
	//////////////////////////////////////////////////////////////////////
	// AlertDialog Fragment
	//////////////////////////////////////////////////////////////////////
	
	public void showAlertDialog(final String s) {
		// Shows the first line of a multi-line message with an OK button; pressing it shows the
		// rest the same way. For example "A\nB\nC" becomes three dialogs in turn. alertDialog
		// always holds the newest one, which onResume may dismiss.
		String message = s;
		final String remainMessage;
		int nextLineOffset = message.indexOf("\n");
		if (nextLineOffset != -1) {
			remainMessage = message.substring(nextLineOffset + 1);
			message = message.substring(0, nextLineOffset);
		} else remainMessage = "";
		alertDialog = SavedAndExitFragment.newInstance(message, getString(R.string.ok), "", "");
		alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {
			@Override
			public void onResult(Dialog dialog, Button button) {
				// show the remaining messages one line at a time
				if (remainMessage.length() > 0) showAlertDialog(remainMessage);
			}
		});
		alertDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
	}
	
	public void showAlertDialog(final TDLinkEnum.LeavePageState state, String message, final Object tag) {
		// Not cancelable, so the dialog closes only through a button, and the result callback then
		// always resets mAfterShowAlertDialogFlag.
		alertDialog = SavedAndExitFragment.newInstance(message, getString(R.string.cancel), getString(R.string.yes), "");
		alertDialog.setCancelable(false);
		alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {
			@Override
			public void onResult(Dialog dialog, Button button) {					
				// The pressed button's tag must be an integer string. Tag 0 keeps the user on the
				// page, and for a tab change it calls cancelItemSelected with tag parsed as int.
				// Tag 1 runs afterShowAlertDialog and, for a tab change, calls cancelItemSelected
				// with -1 and clears the meter metadata.
				int buttonId = Integer.valueOf(button.getTag().toString());
				switch(buttonId) {
				case 0: 
					mAfterShowAlertDialogFlag = false;
					if (state == TDLinkEnum.LeavePageState.Tab) ((ItemListActivity) getActivity()).cancelItemSelected(Integer.valueOf(tag.toString()), false);
					break;
				case 1:
					afterShowAlertDialog(state, R.string.no, tag);
					mAfterShowAlertDialogFlag = false;
					if (state == TDLinkEnum.LeavePageState.Tab) {
						((ItemListActivity) getActivity()).cancelItemSelected(-1, false); 
						clearPreferencesButCtrlsNo();
					}
				}
			}
		});
		// Set before show, so the flag is already true while the dialog is visible.
		mAfterShowAlertDialogFlag = true;
		alertDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
	}	
	
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state, int buttonId, Object tag) {
		// Only the Back state acts, navigating up to ItemListActivity; every other state does
		// nothing here.
		if (state == TDLinkEnum.LeavePageState.Back) {
			NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), ItemListActivity.class));
		}
	}
	
}
