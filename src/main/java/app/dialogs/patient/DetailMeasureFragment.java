package app.dialogs.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.db.dao.TableDao;
import app.net.soap.CallbackHolder;
import app.net.soap.SoapRequest;
import app.net.soap.WebServiceTask;
import app.telehealth.upload.ConfigStore;
import app.upload.listener.RecordListener;
import app.upload.model.DataPacket;
import app.upload.model.JsonRecord;
import app.upload.model.MeterStats;
import app.util.ValueHelper;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.util.MathUtils;
import device.model.MeasureType;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.fragment.ItemListFragment2;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unit settings (heightUnit, weightUnit, pressureUnit, glucoseUnit, temperatureUnit,
 * ketoneUnit, cholesterolUnit, uricAcidUnit), medicalRecords, meterProfiles, summaryRecords,
 * recordRepository, meterRepository, demoMode and the helpers convertHeight, convertToStorageUnit
 * and formatValue are used here without being declared in this class, so they come from
 * HistoryFragment. The unit labels are set only in onStart, so a unit change reaches the labels on
 * the next start, while save reads the units at the moment of the click.
 */
public class DetailMeasureFragment extends HistoryFragment {

    /**
     * Set back to false by both buttons of the leave dialog; no code in this class sets it to
     * true.
     */
    public boolean dialogPending = false;
    /**
     * True between a list-button press and its reply, so serverCallback opens the patient list
     * instead of filling the header. Lookups started from the IME back key or a list pick set it
     * to false first, and while it is true a focus loss on the patient ID field sends no request.
     */
    public boolean isManualLookup = false;
    /**
     * Set after the IME back key starts a lookup, because the focus loss that comes after it would
     * otherwise send the same request again; the next focus loss of the patient ID field consumes
     * it by resetting it to false.
     */
    public boolean skipNextLookup = false;

    /**
     * Only onStart changes their visibility: in inch mode heightLayout is made invisible and
     * inchLayout, which holds the feet and inch fields, visible.
     */
    public LinearLayout heightLayout;
    public LinearLayout inchLayout;
    public AEditText footField;
    public AEditText inchField;
    public AEditText nurseField;
    public ImageView avatarView;
    public AEditText patientIdField;
    public AEditText heightField;
    public AEditText weightField;
    public AEditText respRateField;
    public AEditText sysField;
    public AEditText diaField;
    public AEditText heartBeatField;
    public AEditText bgField;
    public AEditText tmField;
    public AEditText spo2Field;
    public AEditText heartBeat2Field;
    public AEditText ketoneField;
    public AEditText hctField;
    public AEditText hbField;
    public AEditText cholField;
    public AEditText uaField;
    public TextView weightUnitView;
    public TextView bpUnitView;
    public TextView bgUnitView;
    public TextView tmUnitView;
    public TextView ketoneUnitView;
    public TextView cholUnitView;
    public TextView uaUnitView;
    public TextView nameView;
    public TextView genderView;
    public TextView birthdayView;
    /**
     * Built in onCreateView around serverCallback, so a SOAP reply started by requestPatientLookup
     * reaches that listener; its context is handed to WebServiceTask. It must exist before the
     * SOAP branch of requestPatientLookup runs.
     */
    public CallbackHolder dataLoader;

    public ImageButton saveButton;
    public Button logoutButton;
    public Button listButton;
    public ProgressBar progressBar;
    /**
     * True from onStart or onResume until onStop. showPatientList creates its dialog in either
     * state but shows it only while this is true.
     */
    public boolean isActive = false;
    public static final int[] FOCUSABLE_VIEW_IDS = { R.id.et_nurse, R.id.et_patient_id, R.id.et_height, R.id.et_foot,
            R.id.et_inch, R.id.et_weight, R.id.et_respiratory_rate, R.id.et_sys, R.id.et_dia, R.id.et_heart_beat, R.id.et_bg,
            R.id.et_tm, R.id.et_spo2, R.id.et_heart_beat2, R.id.et_ketone, R.id.et_hct, R.id.et_hb, R.id.et_chol,
            R.id.et_ua, R.id.btn_save, R.id.tv_name, R.id.tv_gender, R.id.tv_birthday, R.id.iv_user};

    /**
     * Device times in epoch milliseconds from imported records; 0 means no device time, and save
     * then stamps that kind with the current time. They live in memory and under the
     * MEASURE_*_TIME keys, which onStart reads and onStop and the reset paths write.
     */
    public long bpTime;
    public long bgTime;
    public long wsTime;
    public long tmTime;
    public long poTime;
    public long ketoneTime;
    public long hctTime;
    public long hbTime;
    public long cholTime;
    public long uaTime;

    /**
     * Meter IDs taken from MeterStats.noteText; an empty or null value makes save write "MANUAL"
     * in the matching device ID column.
     */
    public String bpDeviceId;
    public String bgDeviceId;
    public String wsDeviceId;
    public String tmDeviceId;
    public String poDeviceId;
    public String ketoneDeviceId;
    public String hctDeviceId;
    public String hbDeviceId;
    public String cholDeviceId;
    public String uaDeviceId;

    /**
     * Meter type names taken from the first meterProfiles entry; empty or null is saved as
     * "MANUAL". The save listener's own reset block clears only the first five, while
     * clearMeasurementState, which save also calls, clears all ten.
     */
    public String bpDeviceType;
    public String bgDeviceType;
    public String wsDeviceType;
    public String tmDeviceType;
    public String poDeviceType;
    public String ketoneDeviceType;
    public String hctDeviceType;
    public String hbDeviceType;
    public String cholDeviceType;
    public String uaDeviceType;

    /**
     * Status codes of the imported records; 0 means none, and save substitutes the code of the
     * matching MeasureType. Only these five kinds have a measure type column in the saved row.
     */
    public int bpMeasureType;
    public int bgMeasureType;
    public int wsMeasureType;
    public int tmMeasureType;
    public int poMeasureType;
    /**
     * Set from the truncated averageValue of an imported BG record and saved into bg_value_4. It
     * is restored from BG_MEASURE_TYPE but, unlike the five measure types, neither the save reset
     * nor clearMeasurementState sets it back to 0.
     */
    public int bgMeasureKind;

    /**
     * Cached values in storage form. Zero means not yet known, and the save or onStop then derives the
     * value from the field text.
     */
    public double hctValue;
    /**
     * When imported from a record, hbValue is cut to one decimal place: 12.37 becomes floor(123.7)
     * / 10 = 12.3. When restored from MEASURE_HB it takes the stored number as it stands.
     */
    public double hbValue;
    public double ketoneValue;
    public double cholValue;
    public double uaValue;
    /**
     * The last SaveAndExitDialogFragment shown, either a message from showMessage or the leave
     * dialog; each new dialog replaces the reference, and onResume dismisses the current one
     * unless an import is running.
     */
    public SaveAndExitDialogFragment dialog;
    /**
     * Non-null while a patient list dialog exists, which stops showPatientList from building a
     * second one; patientListListener sets it back to null when a patient is chosen.
     */
    public PatientListDialogFragment patientListDialog;
    /**
     * Copies of the inherited units taken at the end of onStart and used there only to decide
     * which fields get input type 2.
     */
    public TDLinkEnum.HeightUnit heightUnit2;
    public TDLinkEnum.PressureUnit pressureUnit2;
    public TDLinkEnum.GlucoseUnit glucoseUnit2;
    public TDLinkEnum.GlucoseUnit cholUnit;
    /**
     * Nurse ID at the last save click, used by hasUnsavedData.
     */
    public String lastNurseId = "";

    /**
     * Registered on all nineteen edit fields in onCreateView. Only the patient ID field starts
     * lookups here; gaining focus on any field clears import highlights from other groups.
     */
    public AEditText.OnEditTextImeBackListener imeBackListener = new AEditText.OnEditTextImeBackListener() {
        @Override
        public void onImeBack(AEditText editText, String s) {

            // The IME back key on a non-empty patient ID starts a lookup that fills the header
            // (isManualLookup false) and sets skipNextLookup, so a later focus loss does not send
            // the same request. An empty ID only clears the shown name, gender, birthday and
            // avatar.
            if (editText.getId() == R.id.et_patient_id) {
                if (!editText.getText().toString().isEmpty()) {
                    isManualLookup = false;
                    requestPatientLookup(DetailMeasureFragment.this, editText.getText().toString());
                    skipNextLookup = true;
                } else {
                    clearPatientInfo();
                }
            }
        }

        @Override
        public void onFocusChanged(AEditText editText, boolean z, int i, Rect rect) {
            if (z) {
                // Gaining focus removes the import highlight (tag "1", set in onStart) from the first
                // highlighted group that does not contain this field. The else-if chain clears at
                // most one group per focus change.
                if (!editText.equals(bgField) && bgField.getTag() != null
                        && !TextUtils.isEmpty(bgField.getTag().toString())
                        && bgField.getTag().toString().equals("1")) {
                    // The BG group takes HCT and HB with it when both are still tagged: focusing a
                    // field outside the three clears all of them together; otherwise, for example
                    // when focus moves onto hctField, only bgField loses its highlight.
                    if (!editText.equals(hctField) && !editText.equals(hbField) && hctField.getTag() != null && hbField.getTag() != null && !TextUtils.isEmpty(hctField.getTag().toString()) && hctField.getTag().toString().equals("1") && !TextUtils.isEmpty(hbField.getTag().toString()) && hbField.getTag().toString().equals("1")) {
                        bgField.setBackgroundResource(R.drawable.block_text_02);
                        hctField.setBackgroundResource(R.drawable.block_text_02);
                        hbField.setBackgroundResource(R.drawable.block_text_02);
                        bgField.setTag("");
                        hctField.setTag("");
                        hbField.setTag("");
                    } else {
                        bgField.setBackgroundResource(R.drawable.block_text_02);
                        bgField.setTag("");
                    }
                } else if (!editText.equals(sysField) && !editText.equals(diaField) && !editText.equals(heartBeatField) && sysField.getTag() != null && diaField.getTag() != null && heartBeatField.getTag() != null && !TextUtils.isEmpty(sysField.getTag().toString()) && sysField.getTag().toString().equals("1") && !TextUtils.isEmpty(diaField.getTag().toString()) && diaField.getTag().toString().equals("1") && !TextUtils.isEmpty(heartBeatField.getTag().toString()) && heartBeatField.getTag().toString().equals("1")) {
                    // The blood pressure group clears only when systolic, diastolic and heart beat
                    // all carry tag "1" and focus lands outside the three; a partly tagged group
                    // falls through to the later branches.
                    sysField.setBackgroundResource(R.drawable.block_text_02);
                    diaField.setBackgroundResource(R.drawable.block_text_02);
                    heartBeatField.setBackgroundResource(R.drawable.block_text_02);
                    sysField.setTag("");
                    diaField.setTag("");
                    heartBeatField.setTag("");
                } else if (!editText.equals(weightField) && weightField.getTag() != null && !TextUtils.isEmpty(weightField.getTag().toString()) && weightField.getTag().toString().equals("1")) {
                    // Weight, temperature, ketone, cholesterol and uric acid are single-field
                    // groups; the SpO2 group pairs spo2Field with heartBeat2Field. HCT and HB have
                    // no branch of their own, so their tags clear only together with BG.
                    weightField.setBackgroundResource(R.drawable.block_text_02);
                    weightField.setTag("");
                } else if (!editText.equals(tmField) && tmField.getTag() != null && !TextUtils.isEmpty(tmField.getTag().toString()) && tmField.getTag().toString().equals("1")) {
                    tmField.setBackgroundResource(R.drawable.block_text_02);
                    tmField.setTag("");
                } else if (!editText.equals(spo2Field) && !editText.equals(heartBeat2Field) && spo2Field.getTag() != null && heartBeat2Field.getTag() != null && !TextUtils.isEmpty(spo2Field.getTag().toString()) && spo2Field.getTag().toString().equals("1") && !TextUtils.isEmpty(heartBeat2Field.getTag().toString()) && heartBeat2Field.getTag().toString().equals("1")) {
                    spo2Field.setBackgroundResource(R.drawable.block_text_02);
                    heartBeat2Field.setBackgroundResource(R.drawable.block_text_02);
                    spo2Field.setTag("");
                    heartBeat2Field.setTag("");
                } else if (!editText.equals(ketoneField) && ketoneField.getTag() != null && !TextUtils.isEmpty(ketoneField.getTag().toString()) && ketoneField.getTag().toString().equals("1")) {
                    ketoneField.setBackgroundResource(R.drawable.block_text_02);
                    ketoneField.setTag("");
                } else if (!editText.equals(cholField) && cholField.getTag() != null && !TextUtils.isEmpty(cholField.getTag().toString()) && cholField.getTag().toString().equals("1")) {
                    cholField.setBackgroundResource(R.drawable.block_text_02);
                    cholField.setTag("");
                } else if (!editText.equals(uaField) && uaField.getTag() != null && !TextUtils.isEmpty(uaField.getTag().toString()) && uaField.getTag().toString().equals("1")) {
                    uaField.setBackgroundResource(R.drawable.block_text_02);
                    uaField.setTag("");
                }
            } else if (editText.equals(patientIdField)) {
                // On focus loss the ID is looked up only when no list lookup is pending, no
                // IME-back lookup was just sent, and the text differs from the PATIENT_ID
                // preference; an unchanged ID, as restored in onStart, sends nothing. An emptied
                // field only clears the header. After sending, PATIENT_ID is emptied, so a later
                // focus loss with any non-empty ID sends another request.
                if (!isManualLookup && !skipNextLookup && !getStringPref("PATIENT_ID").equals(patientIdField.getText().toString())) {
                    if (ValueHelper.isTextEmpty(patientIdField)) {
                        clearPatientInfo();
                    } else {
                        requestPatientLookup(DetailMeasureFragment.this, patientIdField.getText().toString());
                        BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "PATIENT_ID", "");
                    }
                } else {
                    // Reached also when isManualLookup is true or the ID is unchanged; in each of
                    // these cases the skip flag is consumed, so it suppresses at most one focus
                    // loss.
                    skipNextLookup = false;
                }
            }
        }
    };
    public AEditText.IdleListener idleListener = new AEditText.IdleListener() {
    };

    /**
     * Save flow: clear focus, then branch on the form. Both IDs filled with every measurement
     * empty shows the not-finished notice and leaves message null; otherwise the validation text
     * is shown, or a missing patient or nurse ID is reported and the method returns. Only an empty
     * validation text reaches the insert, and both the null and the empty case run the metadata
     * reset at the end.
     */
    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String message;
            // Clearing focus first ends editing before the values are read; for the patient ID
            // field this is the focus loss that onFocusChanged handles, so a changed ID is sent
            // for lookup.
            clearEditFocus(DetailMeasureFragment.this);

            // Recorded before any check, so hasUnsavedData compares against the nurse ID of the
            // last save attempt, even one that was rejected.
            lastNurseId = nurseField.getText().toString();
            // Boxed zero used for the integer columns and the integer preference writes below.
            Integer zero = 0;

            // This branch needs both IDs filled and the foot, inch, height and every measurement
            // field empty.
            if (!ValueHelper.isTextEmpty(patientIdField) && !ValueHelper.isTextEmpty(nurseField) &&
                    ValueHelper.isTextEmpty(footField) && ValueHelper.isTextEmpty(inchField) && ValueHelper.isTextEmpty(heightField) && ValueHelper.isTextEmpty(weightField) &&
                    ValueHelper.isTextEmpty(respRateField) && ValueHelper.isTextEmpty(sysField) && ValueHelper.isTextEmpty(diaField) && ValueHelper.isTextEmpty(heartBeatField) &&
                    ValueHelper.isTextEmpty(bgField) && ValueHelper.isTextEmpty(tmField) && ValueHelper.isTextEmpty(spo2Field) && ValueHelper.isTextEmpty(heartBeat2Field) &&
                    ValueHelper.isTextEmpty(ketoneField) && ValueHelper.isTextEmpty(hctField) && ValueHelper.isTextEmpty(hbField) && ValueHelper.isTextEmpty(cholField) && ValueHelper.isTextEmpty(uaField)) {
                // Nothing is saved, but with message left null the reset block at the end of this
                // listener still clears the device metadata and MEASURE_IMPORTED_TYPE.
                MeasureSavedFragment.newInstance(2000, DetailMeasureFragment.this.getString(R.string.not_finished)).show(DetailMeasureFragment.this.getChildFragmentManager(), "MeasureSavedFragment");
                message = null;
            } else {
                // Returns "" when every filled group passes; otherwise one text per failing group
                // joined by newlines, which showMessage presents one line per dialog.
                message = buildValidationMessage();

                if (!TextUtils.isEmpty(message)) {
                    showMessage(message);
                } else if (ValueHelper.isTextEmpty(patientIdField) || ValueHelper.isTextEmpty(nurseField)) {
                    // Valid measurements without both IDs: the notice is shown, the nurse field
                    // gets focus when it is empty and the patient ID field otherwise, and the
                    // early return keeps the device metadata for the next attempt.
                    MeasureSavedFragment.newInstance(2000, DetailMeasureFragment.this.getString(R.string.not_finished)).show(DetailMeasureFragment.this.getChildFragmentManager(), "MeasureSavedFragment");
                    View viewToFocus = ValueHelper.isTextEmpty(nurseField) ? nurseField : patientIdField;
                    viewToFocus.requestFocus();
                    return;
                }
            }
            // Exactly "" means validation passed and both IDs are present; null from the all-empty
            // branch skips the insert.
            if (message != null && message.isEmpty()) {
                String nurseNumber = !ValueHelper.isTextEmpty(DetailMeasureFragment.this.nurseField) ? DetailMeasureFragment.this.nurseField.getText().toString() : null;
                String patientNumber = !ValueHelper.isTextEmpty(DetailMeasureFragment.this.patientIdField) ? DetailMeasureFragment.this.patientIdField.getText().toString() : null;

                // An empty respiratory rate is stored as 0, like every absent value in this row.
                long respRate = !ValueHelper.isTextEmpty(respRateField) ? Long.valueOf(respRateField.getText().toString()) : 0;
                double height = 0;

                // In centimetre mode the text goes through parseDecimal, which accepts a comma,
                // before convertHeight(true, value, 0).
                if (heightUnit == TDLinkEnum.HeightUnit.cm) {
                    if (!ValueHelper.isTextEmpty(heightField)) {
                        height = parseDecimal(heightField.getText().toString());

                        height = convertHeight(true, height, 0);
                    }
                } else {
                    // In feet and inch mode each part defaults to 0, and convertHeight(false,
                    // foot, inch) is called only when at least one part is non-zero, so an empty
                    // pair leaves height 0.
                    double foot = 0;
                    double inch = 0;
                    if (!ValueHelper.isTextEmpty(footField)) {
                        foot = Double.valueOf(footField.getText().toString());
                    }
                    if (!ValueHelper.isTextEmpty(inchField)) {
                        inch = Double.valueOf(inchField.getText().toString());
                    }

                    if (foot != 0 || inch != 0) {
                        height = convertHeight(false, foot, inch);
                    }
                }
                double weight = 0;
                long wsTime = 0;
                // Weight is converted to storage form with a flag telling whether the display unit
                // is kg; its time falls back to the current time when no device time exists and
                // stays 0 when the field is empty.
                if (!ValueHelper.isTextEmpty(weightField)) {
                    weight = parseDecimal(weightField.getText().toString());
                    weight = convertToStorageUnit(MeasureType.BodyWeight, DetailMeasureFragment.this.weightUnit == TDLinkEnum.WeightUnit.kg, weight);

                    wsTime = DetailMeasureFragment.this.wsTime;
                    if (wsTime == 0) {
                        wsTime = Calendar.getInstance().getTimeInMillis();
                    }
                }

                double sys = 0;
                double dia = 0;
                double heartRate = 0;
                long bpTime = 0;

                // Only the systolic field decides the blood pressure time, so diastolic and heart
                // rate share it; the heart rate is parsed without unit conversion.
                if (!ValueHelper.isTextEmpty(sysField)) {
                    sys = DetailMeasureFragment.this.parseDecimal(sysField.getText().toString());
                    sys = convertToStorageUnit(MeasureType.BP, DetailMeasureFragment.this.pressureUnit == TDLinkEnum.PressureUnit.mmHg, sys);

                    bpTime = DetailMeasureFragment.this.bpTime;
                    if (bpTime == 0) {
                        bpTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
                if (!ValueHelper.isTextEmpty(diaField)) {
                    dia = DetailMeasureFragment.this.parseDecimal(diaField.getText().toString());
                    dia = convertToStorageUnit(MeasureType.BP, DetailMeasureFragment.this.pressureUnit == TDLinkEnum.PressureUnit.mmHg, dia);
                }


                if (!ValueHelper.isTextEmpty(heartBeatField)) {
                    heartRate = Double.valueOf(heartBeatField.getText().toString());
                }

                double bgValue = 0;
                double bgKindValue = 0;
                long bgTime = 0;
                double hctPackedValue = 0;
                double hbPackedValue = 0;
                if (ValueHelper.isTextEmpty(bgField)) {
                    bgTime = 0;
                } else {
                    // When the field shows the record_high or record_low label instead of a
                    // number, the value is taken from the first medicalRecords entry, or 0 when
                    // that list is empty, and then converted like a typed value.
                    if (bgField.getText().toString().equals(DetailMeasureFragment.this.getString(R.string.record_high)) ||
                            bgField.getText().toString().equals(DetailMeasureFragment.this.getString(R.string.record_low))) {
                        if (medicalRecords.size() > 0) {
                            MeterStats stats = medicalRecords.get(0);
                            bgValue = stats.glucoseValue;
                            bgValue = convertToStorageUnit(MeasureType.BG, DetailMeasureFragment.this.glucoseUnit == TDLinkEnum.GlucoseUnit.mgdL, bgValue);
                        } else {
                            bgValue = 0;
                            bgValue = convertToStorageUnit(MeasureType.BG, DetailMeasureFragment.this.glucoseUnit == TDLinkEnum.GlucoseUnit.mgdL, bgValue);
                        }
                    } else {
                        bgValue = DetailMeasureFragment.this.parseDecimal(DetailMeasureFragment.this.bgField.getText().toString());
                        bgValue = convertToStorageUnit(MeasureType.BG, DetailMeasureFragment.this.glucoseUnit == TDLinkEnum.GlucoseUnit.mgdL, bgValue);
                    }

                    // bg_value_4 carries bgMeasureKind, and a missing device time becomes the
                    // current time.
                    bgKindValue = DetailMeasureFragment.this.bgMeasureKind;
                    bgTime = DetailMeasureFragment.this.bgTime;

                    if (bgTime == 0) {
                        bgTime = Calendar.getInstance().getTimeInMillis();
                    }

                    // HCT and HB taken in the same measurement as BG are stored with the BG values
                    if (!ValueHelper.isTextEmpty(hctField) && DetailMeasureFragment.this.bgTime != 0 && DetailMeasureFragment.this.bgTime == DetailMeasureFragment.this.hctTime) {
                        // The check uses the fields, not the locals: bgTime must be a non-zero
                        // device time equal to hctTime. Example: bgTime = hctTime = hbTime = T
                        // puts hctValue into bg_value_5 and hbValue into bg_value_6, while the HCT
                        // and HB sections below write 0 values and 0 times.
                        hctPackedValue = DetailMeasureFragment.this.hctValue;
                    }

                    if (!ValueHelper.isTextEmpty(hbField) && DetailMeasureFragment.this.bgTime != 0 && DetailMeasureFragment.this.bgTime == DetailMeasureFragment.this.hbTime) {
                        hbPackedValue = DetailMeasureFragment.this.hbValue;
                    }
                }

                double tmValue = 0;
                long tmTime = 0;
                if (!ValueHelper.isTextEmpty(tmField)) {
                    tmValue = DetailMeasureFragment.this.parseDecimal(tmField.getText().toString());
                    // The conversion flag tells whether the display unit is Celsius.
                    tmValue = convertToStorageUnit(MeasureType.Ear, DetailMeasureFragment.this.temperatureUnit == TDLinkEnum.TMUnit.c, tmValue);

                    tmTime = DetailMeasureFragment.this.tmTime;

                    if (tmTime == 0) {
                        tmTime = Calendar.getInstance().getTimeInMillis();
                    }
                }

                double spo2Value = 0;
                long spo2Time = 0;

                // SpO2 and its pulse are stored as entered; the pulse has no time of its own and
                // relies on poTime.
                if (!ValueHelper.isTextEmpty(spo2Field)) {
                    spo2Value = Double.valueOf(spo2Field.getText().toString());

                    spo2Time = DetailMeasureFragment.this.poTime;

                    if (spo2Time == 0) {
                        spo2Time = Calendar.getInstance().getTimeInMillis();
                    }
                }

                double heartRate2 = 0;
                if (!ValueHelper.isTextEmpty(heartBeat2Field)) {
                    heartRate2 = Double.valueOf(heartBeat2Field.getText().toString());
                }

                double ketoneValue = 0;
                double hctValue = 0;
                double hctHbValue = 0;
                double hbValue = 0;
                long ketoneTime = 0;
                long hctTime = 0;
                long hbTime = 0;

                // The cached ketoneValue, filled on import or restore, is used as it is; only when
                // it is 0 is it derived from the text: converted with a flag for mmol/L,
                // multiplied by 30 and kept in the field, so onStop and later saves reuse it.
                // Example: a conversion result of 1.2 stores 36.0.
                if (ValueHelper.isTextEmpty(ketoneField)) {
                    ketoneTime = 0;
                } else {
                    if (DetailMeasureFragment.this.ketoneValue == 0){
                        double temp = convertToStorageUnit(MeasureType.KT, ketoneUnit == TDLinkEnum.KetoneUnit.mmolL, Double.parseDouble(ketoneField.getText().toString()));
                        DetailMeasureFragment.this.ketoneValue = temp * 30;
                    }
                    ketoneValue = DetailMeasureFragment.this.ketoneValue;
                    ketoneTime = DetailMeasureFragment.this.ketoneTime;

                    if (ketoneTime == 0) {
                        ketoneTime = Calendar.getInstance().getTimeInMillis();
                    }
                }

                if (ValueHelper.isTextEmpty(hctField)) {
                    hctTime = 0;
                } else {
                    // HCT already packed into the BG columns is skipped entirely, leaving value
                    // and time 0. Otherwise the cached value, or the text parsed without unit
                    // conversion, is used, and an HB reading sharing HCT's device time is carried
                    // in hct_value_6.
                    if (!(DetailMeasureFragment.this.hctTime != 0 && DetailMeasureFragment.this.hctTime == DetailMeasureFragment.this.bgTime)) {
                        if (DetailMeasureFragment.this.hctValue == 0) {
                            DetailMeasureFragment.this.hctValue = Double.parseDouble(hctField.getText().toString());
                        }
                        hctValue = DetailMeasureFragment.this.hctValue;

                        if (!ValueHelper.isTextEmpty(hbField) && DetailMeasureFragment.this.hctTime != 0 && DetailMeasureFragment.this.hctTime == DetailMeasureFragment.this.hbTime) {
                            hctHbValue = DetailMeasureFragment.this.hbValue;
                        }

                        hctTime = DetailMeasureFragment.this.hctTime;

                        if (hctTime == 0) {
                            hctTime = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                }

                if (ValueHelper.isTextEmpty(hbField)) {
                    hbTime = 0;
                } else {
                    // HB whose device time equals BG's or HCT's is skipped here, since the BG and
                    // HCT sections above pack a reading with a shared time.
                    if (!(DetailMeasureFragment.this.hbTime != 0 && (DetailMeasureFragment.this.hbTime == DetailMeasureFragment.this.bgTime || DetailMeasureFragment.this.hbTime == DetailMeasureFragment.this.hctTime))) {
                        if (DetailMeasureFragment.this.hbValue == 0){
                            DetailMeasureFragment.this.hbValue = Double.parseDouble(hbField.getText().toString());
                        }
                        hbValue = DetailMeasureFragment.this.hbValue;
                        hbTime = DetailMeasureFragment.this.hbTime;

                        if (hbTime == 0) {
                            hbTime = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                }

                double cholValue = 0;
                long cholTime = 0;
                if (ValueHelper.isTextEmpty(cholField)) {
                    cholTime = 0;
                } else {
                    // Cholesterol is cached in storage form after conversion with a flag for
                    // mg/dL; a cached non-zero value wins over the field text.
                    if (DetailMeasureFragment.this.cholValue == 0) {
                        double temp = convertToStorageUnit(MeasureType.CHOL, DetailMeasureFragment.this.cholesterolUnit == TDLinkEnum.GlucoseUnit.mgdL, Double.parseDouble(cholField.getText().toString()));
                        DetailMeasureFragment.this.cholValue = temp;
                    }
                    cholValue = DetailMeasureFragment.this.cholValue;
                    cholTime = DetailMeasureFragment.this.cholTime;

                    if (cholTime == 0) {
                        cholTime = Calendar.getInstance().getTimeInMillis();
                    }
                }
                double uaValue = 0;
                long uaTime = 0;
                if (ValueHelper.isTextEmpty(uaField)) {
                    uaTime = 0;
                } else {
                    // Uric acid follows the same pattern, with a flag for mg/dL.
                    if (DetailMeasureFragment.this.uaValue == 0){
                        double temp = convertToStorageUnit(MeasureType.UA, DetailMeasureFragment.this.uricAcidUnit == TDLinkEnum.UAUnit.mgdL, Double.parseDouble(uaField.getText().toString()));
                        DetailMeasureFragment.this.uaValue = temp;
                    }

                    uaValue = DetailMeasureFragment.this.uaValue;
                    uaTime = DetailMeasureFragment.this.uaTime;

                    if (uaTime == 0) {
                        uaTime = Calendar.getInstance().getTimeInMillis();
                    }
                }

                // A kind without a device ID, typed by hand or never imported, is marked "MANUAL";
                // the device types below use the same fallback.
                String bpDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.bpDeviceId) ? DetailMeasureFragment.this.bpDeviceId : "MANUAL";
                String bgDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.bgDeviceId) ? DetailMeasureFragment.this.bgDeviceId : "MANUAL";
                String wsDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.wsDeviceId) ? DetailMeasureFragment.this.wsDeviceId : "MANUAL";
                String tmDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.tmDeviceId) ? DetailMeasureFragment.this.tmDeviceId : "MANUAL";
                String poDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.poDeviceId) ? DetailMeasureFragment.this.poDeviceId : "MANUAL";
                String ketoneDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.ketoneDeviceId) ? DetailMeasureFragment.this.ketoneDeviceId : "MANUAL";
                String hctDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.hctDeviceId) ? DetailMeasureFragment.this.hctDeviceId : "MANUAL";
                String hbDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.hbDeviceId) ? DetailMeasureFragment.this.hbDeviceId : "MANUAL";
                String cholDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.cholDeviceId) ? DetailMeasureFragment.this.cholDeviceId : "MANUAL";
                String uaDeviceId = !TextUtils.isEmpty(DetailMeasureFragment.this.uaDeviceId) ? DetailMeasureFragment.this.uaDeviceId : "MANUAL";

                String bpDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.bpDeviceType) ? DetailMeasureFragment.this.bpDeviceType : "MANUAL";
                String bgDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.bgDeviceType) ? DetailMeasureFragment.this.bgDeviceType : "MANUAL";
                String wsDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.wsDeviceType) ? DetailMeasureFragment.this.wsDeviceType : "MANUAL";
                String tmDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.tmDeviceType) ? DetailMeasureFragment.this.tmDeviceType : "MANUAL";
                String poDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.poDeviceType) ? DetailMeasureFragment.this.poDeviceType : "MANUAL";

                String ketoneDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.ketoneDeviceType) ? DetailMeasureFragment.this.ketoneDeviceType : "MANUAL";

                String hctDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.hctDeviceType) ? DetailMeasureFragment.this.hctDeviceType : "MANUAL";

                String hbDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.hbDeviceType) ? DetailMeasureFragment.this.hbDeviceType : "MANUAL";

                String cholDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.cholDeviceType) ? DetailMeasureFragment.this.cholDeviceType : "MANUAL";

                String uaDeviceType = !TextUtils.isEmpty(DetailMeasureFragment.this.uaDeviceType) ? DetailMeasureFragment.this.uaDeviceType : "MANUAL";

                // A zero measure type is replaced by the code of the default MeasureType for that
                // kind, so a hand-typed entry also gets a type code.
                int bpMeasureTypeLocal = DetailMeasureFragment.this.bpMeasureType != 0 ? DetailMeasureFragment.this.bpMeasureType : MeasureType.BP.code;
                int bgMeasureTypeLocal = DetailMeasureFragment.this.bgMeasureType != 0 ? DetailMeasureFragment.this.bgMeasureType : MeasureType.BG.code;
                int wsMeasureTypeLocal = DetailMeasureFragment.this.wsMeasureType != 0 ? DetailMeasureFragment.this.wsMeasureType : MeasureType.BodyWeight.code;
                int tmMeasureTypeLocal = DetailMeasureFragment.this.tmMeasureType != 0 ? DetailMeasureFragment.this.tmMeasureType : MeasureType.Ear.code;
                int poMeasureTypeLocal = DetailMeasureFragment.this.poMeasureType != 0 ? DetailMeasureFragment.this.poMeasureType : MeasureType.SpO2.code;

                summaryRecords.size();

                // m_datetime is the moment of saving; the per-kind times above keep the device
                // times.
                long time = Calendar.getInstance().getTimeInMillis();
                TableDao recordDao = DetailMeasureFragment.this.recordRepository.recordDao;
                // Keys are column names of the record table. Slots with no meaning for a kind are
                // written as 0.0, and kinds without input keep value 0 and time 0.
                HashMap<String, Object> map = new HashMap<>();
                map.put("m_datetime", time);
                map.put("bp_datetime", bpTime);
                map.put("bg_datetime", bgTime);
                map.put("ws_datetime", wsTime);
                map.put("tm_datetime", tmTime);
                map.put("po_datetime", spo2Time);
                map.put("ketone_datetime", ketoneTime);
                map.put("hct_datetime", hctTime);
                map.put("hb_datetime", hbTime);
                map.put("chol_datetime", cholTime);
                map.put("ua_datetime", uaTime);

                map.put("bp_device_id", bpDeviceId);
                map.put("bg_device_id", bgDeviceId);
                map.put("ws_device_id", wsDeviceId);
                map.put("tm_device_id", tmDeviceId);
                map.put("po_device_id", poDeviceId);
                map.put("ketone_device_id", ketoneDeviceId);
                map.put("hct_device_id", hctDeviceId);
                map.put("hb_device_id", hbDeviceId);
                map.put("chol_device_id", cholDeviceId);
                map.put("ua_device_id", uaDeviceId);

                map.put("nurse_id", nurseNumber);
                map.put("patient_id", patientNumber);
                map.put("height", height);
                map.put("resp_rate", respRate);
                // bp_value_1 to bp_value_3 hold systolic, diastolic and heart rate.
                map.put("bp_value_1", sys);
                map.put("bp_value_2", dia);
                map.put("bp_value_3", heartRate);
                map.put("bp_value_4", 0.0);
                map.put("bp_value_5", 0.0);
                map.put("bg_value_1", bgValue);
                map.put("bg_value_2", 0.0);
                map.put("bg_value_3", 0.0);
                // bg_value_4 to bg_value_6 hold the measurement kind and any HCT and HB packed
                // with BG.
                map.put("bg_value_4", bgKindValue);
                map.put("bg_value_5", hctPackedValue);
                map.put("bg_value_6", hbPackedValue);
                map.put("ws_value_1", weight);
                map.put("ws_value_2", 0.0);
                map.put("ws_value_3", 0.0);
                map.put("ws_value_4", 0.0);
                map.put("ws_value_5", 0.0);
                map.put("tm_value_1", tmValue);
                map.put("tm_value_2", 0.0);
                map.put("tm_value_3", 0.0);
                map.put("tm_value_4", 0.0);
                map.put("tm_value_5", 0.0);
                // po_value_1 holds SpO2 and po_value_2 its pulse.
                map.put("po_value_1", spo2Value);
                map.put("po_value_2", heartRate2);
                map.put("po_value_3", 0.0);
                map.put("po_value_4", 0.0);
                map.put("po_value_5", 0.0);
                map.put("ketone_value_1", ketoneValue);
                map.put("ketone_value_2", 0.0);
                map.put("ketone_value_3", 0.0);
                map.put("ketone_value_4", 0.0);
                map.put("ketone_value_5", 0.0);
                map.put("hct_value_1", hctValue);
                map.put("hct_value_2", 0.0);
                map.put("hct_value_3", 0.0);
                map.put("hct_value_4", 0.0);
                map.put("hct_value_5", 0.0);
                map.put("hct_value_6", hctHbValue);
                map.put("hb_value_1", hbValue);
                map.put("hb_value_2", 0.0);
                map.put("hb_value_3", 0.0);
                map.put("hb_value_4", 0.0);
                map.put("hb_value_5", 0.0);
                map.put("chol_value_1", cholValue);
                map.put("chol_value_2", 0.0);
                map.put("chol_value_3", 0.0);
                map.put("chol_value_4", 0.0);
                map.put("chol_value_5", 0.0);
                map.put("ua_value_1", uaValue);
                map.put("ua_value_2", 0.0);
                map.put("ua_value_3", 0.0);
                map.put("ua_value_4", 0.0);
                map.put("ua_value_5", 0.0);
                // Fixed values for the bookkeeping columns of a form save; raw_data is null.
                map.put("measure_slot", zero);
                map.put("meter_profile_id", zero);
                map.put("raw_data", null);
                map.put("rec_status", zero);
                map.put("isdemo", zero);

                map.put("bp_device_type", bpDeviceType);
                map.put("bg_device_type", bgDeviceType);
                map.put("ws_device_type", wsDeviceType);
                map.put("tm_device_type", tmDeviceType);
                map.put("po_device_type", poDeviceType);
                map.put("ketone_device_type", ketoneDeviceType);
                map.put("hct_device_type", hctDeviceType);
                map.put("hb_device_type", hbDeviceType);
                map.put("chol_device_type", cholDeviceType);
                map.put("ua_device_type", uaDeviceType);
                map.put("bp_mtype", bpMeasureTypeLocal);
                map.put("bg_mtype", bgMeasureTypeLocal);
                map.put("ws_mtype", wsMeasureTypeLocal);
                map.put("tm_mtype", tmMeasureTypeLocal);
                map.put("po_mtype", poMeasureTypeLocal);
                // The insert comes before any reset, so the row holds the values just read rather
                // than cleared ones.
                recordDao.insert(map);

                // Empties the patient ID and measurement fields, their keys and the device
                // metadata; the nurse field and its NURSE_ID key are not touched.
                clearMeasurementState(DetailMeasureFragment.this);

                clearPatientInfo();

                // Confirmation with empty text, shown through the same notice used for the
                // not-finished case.
                MeasureSavedFragment.newInstance(2000, "").show(DetailMeasureFragment.this.getChildFragmentManager(), "MeasureSavedFragment");

                // With auto-upload on, the list fragment's four buttons are disabled before the
                // delayed upload; this cast assumes the fragment at R.id.item_list is an
                // ItemListFragment2.
                if (ImportProgressFragment.isAutoUploadEnabled(DetailMeasureFragment.this.getActivity())) {

                    ItemListFragment2 fragmentList = (ItemListFragment2) DetailMeasureFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.item_list);
                    fragmentList.logoButton.setEnabled(false);
                    fragmentList.measureButton.setEnabled(false);
                    fragmentList.recordButton.setEnabled(false);
                    fragmentList.settingButton.setEnabled(false);
                }

                // new Handler() posts to the calling thread's looper. After 3000 ms the upload
                // activity is started if auto-upload is still on, and focus returns to the patient
                // ID field; any exception thrown inside is caught and dropped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ImportProgressFragment.isAutoUploadEnabled(DetailMeasureFragment.this.getActivity())) {
                                ((ItemListActivity) DetailMeasureFragment.this.getActivity()).startUploadActivity();
                            }
                            patientIdField.requestFocus();
                        } catch (Exception e) {
                        }
                    }
                }, 3000L);
            }

            // Runs for a saved form (message empty) and for the all-empty form (message null), but
            // not after a validation failure. It repeats the metadata part of
            // clearMeasurementState and also empties MEASURE_IMPORTED_TYPE, dropping the stored
            // import codes.
            if (message == null || message.isEmpty()) {
                DetailMeasureFragment.this.bpTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BP_TIME", (long) DetailMeasureFragment.this.bpTime);
                DetailMeasureFragment.this.bgTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BG_TIME", (long) DetailMeasureFragment.this.bgTime);
                DetailMeasureFragment.this.wsTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_WS_TIME", (long) DetailMeasureFragment.this.wsTime);
                DetailMeasureFragment.this.tmTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_TM_TIME", (long) DetailMeasureFragment.this.tmTime);
                DetailMeasureFragment.this.poTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_PO_TIME", (long) DetailMeasureFragment.this.poTime);

                DetailMeasureFragment.this.ketoneTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_KETONE_TIME", (long) DetailMeasureFragment.this.ketoneTime);
                DetailMeasureFragment.this.hctTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_HCT_TIME", (long) DetailMeasureFragment.this.hctTime);
                DetailMeasureFragment.this.hbTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_HB_TIME", (long) DetailMeasureFragment.this.hbTime);
                DetailMeasureFragment.this.cholTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_CHOL_TIME", (long) DetailMeasureFragment.this.cholTime);
                DetailMeasureFragment.this.uaTime = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_UA_TIME", (long) DetailMeasureFragment.this.uaTime);

                DetailMeasureFragment.this.bpDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BP_DEVICE_ID", "");
                DetailMeasureFragment.this.bgDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BG_DEVICE_ID", "");
                DetailMeasureFragment.this.wsDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_WS_DEVICE_ID", "");
                DetailMeasureFragment.this.tmDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_TM_DEVICE_ID", "");
                DetailMeasureFragment.this.poDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_PO_DEVICE_ID", "");
                DetailMeasureFragment.this.ketoneDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_KETONE_DEVICE_ID", "");
                DetailMeasureFragment.this.hctDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_HCT_DEVICE_ID", "");
                DetailMeasureFragment.this.hbDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_HB_DEVICE_ID", "");
                DetailMeasureFragment.this.cholDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_CHOL_DEVICE_ID", "");
                DetailMeasureFragment.this.uaDeviceId = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_UA_DEVICE_ID", "");

                // Device types are reset here for the first five kinds only.
                DetailMeasureFragment.this.bpDeviceType = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BP_DEVICE_TYPE", "");
                DetailMeasureFragment.this.bgDeviceType = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_BG_DEVICE_TYPE", "");
                DetailMeasureFragment.this.wsDeviceType = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_WS_DEVICE_TYPE", "");
                DetailMeasureFragment.this.tmDeviceType = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_TM_DEVICE_TYPE", "");
                DetailMeasureFragment.this.poDeviceType = "";
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_PO_DEVICE_TYPE", "");

                DetailMeasureFragment.this.bpMeasureType = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "BP_MTYPE", zero);
                DetailMeasureFragment.this.bgMeasureType = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "BG_MTYPE", zero);
                DetailMeasureFragment.this.wsMeasureType = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "WS_MTYPE", zero);
                DetailMeasureFragment.this.tmMeasureType = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "TM_MTYPE", zero);
                DetailMeasureFragment.this.poMeasureType = 0;
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "PO_MTYPE", zero);
                BluetoothHelper.putPreference(DetailMeasureFragment.this.getActivity(), "MEASURE_IMPORTED_TYPE", (String) "");
            }
        }
    };

    /**
     * Logs out through the hosting ItemListActivity; requireActivity throws if the fragment is
     * detached.
     */
    public View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ItemListActivity) DetailMeasureFragment.this.requireActivity()).logout();
        }
    };

    public View.OnClickListener listClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The list button sends a lookup without an ID; isManualLookup makes serverCallback
            // open the patient list with the reply rather than fill the header.
            isManualLookup = true;
            requestPatientLookup(DetailMeasureFragment.this, null);
        }
    };
    /**
     * Receives SOAP replies through the CallbackHolder built in onCreateView. Patient data arrives
     * in onRecordFailed, the other callbacks report problems, and every callback except
     * onRecordUploaded ends by passing 4 to showProgress.
     */
    public final RecordListener serverCallback = new RecordListener() {
        @Override
        public void onRecordFailed(JsonRecord jsonRecord) {
            // A reply arriving with no activity or after logout changes nothing but the progress
            // state.
            if (DetailMeasureFragment.this.getActivity() != null && ((ItemListActivity) DetailMeasureFragment.this.getActivity()).isLoggedIn()) {

                try {
                    // A title of "00" carries the JSON reply: for a list request it goes to
                    // showPatientList, otherwise its CaseData object fills ID, name, gender,
                    // birthday and avatar. Any other title with text is shown as a message and the
                    // header is cleared.
                    if (jsonRecord.title.equals("00")) {
                        if (DetailMeasureFragment.this.isManualLookup) {
                            showPatientList(jsonRecord.json);
                        } else {
                            // getString throws JSONException for a missing key, so fields set
                            // before that key keep their new text; a reply without PSex, for
                            // example, has already set ID and name. The exception is printed and
                            // the progress state is still reset.
                            JSONObject caseData = jsonRecord.json.getJSONObject("CaseData");
                            DetailMeasureFragment.this.patientIdField.setText(caseData.getString("PID"));
                            DetailMeasureFragment.this.nameView.setText(caseData.getString("PName"));
                            DetailMeasureFragment.this.genderView.setText(genderLabel(caseData.getString("PSex")));
                            DetailMeasureFragment.this.birthdayView.setText(caseData.getString("PBirthday"));
                            String avatar = caseData.getString("PAvatar");
                            setAvatar(avatar);
                        }
                    } else if (jsonRecord.text != null) {
                        DetailMeasureFragment.this.showMessage(jsonRecord.text);
                        DetailMeasureFragment.this.clearPatientInfo();
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            DetailMeasureFragment.this.showProgress(4);
        }

        @Override
        public void onUploadFinished() {
            // Shows the connection-timeout message and resets progress; onUploadStarted and
            // onProgressChanged call this method, so they show the same message.
            Log.e("ItemDetailMeasureFragment", "onErrorConnectionTimeout error");
            DetailMeasureFragment.this.showMessage(DetailMeasureFragment.this.getString(R.string.upload_message_connection_timeout));
            DetailMeasureFragment.this.showProgress(4);
        }

        @Override
        public void onUploadStarted() {
            Log.e("ItemDetailMeasureFragment", "onErrorUnknown");
            onUploadFinished();
        }

        @Override
        public void onProgressChanged(int i) {
            Log.e("ItemDetailMeasureFragment", "onErrorUnknown");
            onUploadFinished();
        }

        @Override
        public void onRecordUploaded(JsonRecord jsonRecord) {
        }

        @Override
        public void onUploadCancelled() {
            // Cancellation only resets the progress state, with no message.
            Log.e("ItemDetailMeasureFragment", "onErrorXmlParse error");
            DetailMeasureFragment.this.showProgress(4);
        }
    };

    public PatientListDialogFragment.OnPatientSelectedListener patientListListener = new PatientListDialogFragment.OnPatientSelectedListener() {
        @Override
        public void onPatientSelected(PatientListDialogFragment patientListDialogFragment, HashMap<String, String> hashMap) {
            // The reference is cleared before dismissing so showPatientList can open a new list
            // later. A chosen row's "pid" starts a normal lookup that fills the header; a null map
            // only closes the dialog.
            patientListDialog = null;
            patientListDialogFragment.dismiss();
            if (hashMap != null) {
                isManualLookup = false;
                requestPatientLookup(DetailMeasureFragment.this, hashMap.get("pid"));
            }
        }
    };
    /**
     * Static so the static helpers can read it; onStart sets it from IS_CUSTOM_TELEHEALTH_URL.
     */
    public static boolean isCustomTelehealthUrl;

    /**
     * Starts a patient lookup for the given ID, or a list query when the ID is null or empty.
     * Nothing happens when the activity reports no login; without a network connection a message
     * is shown instead.
     */
    public static void requestPatientLookup(DetailMeasureFragment detailMeasureFragment, String str) {
        if (((ItemListActivity) detailMeasureFragment.requireActivity()).isLoggedIn()) {
            if (!BluetoothHelper.isNetworkConnected(detailMeasureFragment.getActivity())) {
                detailMeasureFragment.showMessage(detailMeasureFragment.getString(R.string.connet_to_internet));
                detailMeasureFragment.showProgress(4);
                return;
            }
            // Progress turns on only after the login and network checks pass.
            detailMeasureFragment.showProgress(0);
            // The user account and password go inside the query XML; the AP_* registered pair is
            // passed to SoapRequest.
            String stringPref = detailMeasureFragment.getStringPref("USER_ACCOUNT");
            String stringPref2 = detailMeasureFragment.getStringPref("USER_PASSWORD");
            String stringPref3 = detailMeasureFragment.getStringPref("AP_ACCOUNT_REGISTERED");
            String stringPref4 = detailMeasureFragment.getStringPref("AP_PASSWORD_REGISTERED");

            // One configured site name selects the stored-list path instead of SOAP.
            if (BluetoothHelper.getPreference(detailMeasureFragment.getActivity(), "TELEHEALTH_SITE_NAME", "").toString().equals("Example Partner")) {
                // With no ID, or with no cached patient list, bindUploadService is called with the
                // patient path. Otherwise the patient is looked up in the cached list without a
                // request.
                if (str == null || str.isEmpty() || !BluetoothHelper.hasPreference(detailMeasureFragment.getActivity(), "CURASOFT_PATIENTS") || BluetoothHelper.getPreference(detailMeasureFragment.getActivity(), "CURASOFT_PATIENTS", "").toString().isEmpty()) {
                    ((ItemListActivity) detailMeasureFragment.getActivity()).bindUploadService("/web/v3/rest/Patient");
                } else {
                    // Searches the stored patient list locally; no request is sent.
                    detailMeasureFragment.loadCuraSoftPatient(str);
                }
            } else {
                // The %s placeholders are filled with the escaped account and password by the
                // String.format below, so any literal % added to the template must be doubled, as
                // the PID line does.
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<QueryData>").append("<Account>%s</Account>").append("<Password>%s</Password>").append("<QCase>");
                if (!TextUtils.isEmpty(str)) {
                    // AvatarFlag and PID are added only for an ID lookup. Example: PID "A&B 5%" is
                    // encoded to "A&amp;B 5%", doubled to "A&amp;B 5%%", and the later format
                    // turns it back into "A&amp;B 5%".
                    sb.append("<AvatarFlag>T</AvatarFlag>");
                    // Escaped for XML and for the following String.format
                    sb.append(String.format("<PID>%s</PID>", TextUtils.htmlEncode(str).replace("%", "%%")));
                }
                // Fills the account first and the password second; both are encoded for XML.
                str = String.format(sb.append("</QCase>").append("</QueryData>").toString(), TextUtils.htmlEncode(stringPref), TextUtils.htmlEncode(stringPref2));
                // Wraps the query in a SOAP envelope for method Q0002; from here str holds the
                // envelope, not the ID.
                str = new SoapRequest(stringPref3, stringPref4, "Q0002", str, false, false).buildEnvelope();
                CallbackHolder callbackHolder = detailMeasureFragment.dataLoader;
                Context context = callbackHolder.context;
                String str2 = "ID_DATA_INTER_CHANGE";
                String str3 = "DataInterchange";
                String str4 = "Q0002";
                Context context2 = context;
                // Runs asynchronously; the reply reaches the listener held by dataLoader, which
                // onCreateView sets to serverCallback.
                new WebServiceTask(context2, str2, str3, str4, str, callbackHolder, false, false).execute(new String[0]);
            }
        }
    }

    /**
     * Resets every device time, ID, type and measure type in memory and in preferences, then
     * empties the patient ID and measurement fields with their keys. The nurse field,
     * bgMeasureKind, the cached storage values and MEASURE_IMPORTED_TYPE are left untouched.
     */
    public static void clearMeasurementState(DetailMeasureFragment fragment) {
        fragment.bpTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BP_TIME", 0L);
        fragment.bgTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BG_TIME", 0L);
        fragment.wsTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_WS_TIME", 0L);
        fragment.tmTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_TM_TIME", 0L);
        fragment.poTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_PO_TIME", 0L);
        fragment.ketoneTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_KETONE_TIME", 0L);
        fragment.hctTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HCT_TIME", 0L);
        fragment.hbTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HB_TIME", 0L);
        fragment.cholTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_CHOL_TIME", 0L);
        fragment.uaTime = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_UA_TIME", 0L);
        fragment.bpDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BP_DEVICE_ID", "");
        fragment.bgDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BG_DEVICE_ID", "");
        fragment.wsDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_WS_DEVICE_ID", "");
        fragment.tmDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_TM_DEVICE_ID", "");
        fragment.poDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_PO_DEVICE_ID", "");
        fragment.ketoneDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_KETONE_DEVICE_ID", "");
        fragment.hctDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HCT_DEVICE_ID", "");
        fragment.hbDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HB_DEVICE_ID", "");
        fragment.cholDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_CHOL_DEVICE_ID", "");
        fragment.uaDeviceId = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_UA_DEVICE_ID", "");

        fragment.bpDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BP_DEVICE_TYPE", "");
        fragment.bgDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_BG_DEVICE_TYPE", "");
        fragment.wsDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_WS_DEVICE_TYPE", "");
        fragment.tmDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_TM_DEVICE_TYPE", "");
        fragment.poDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_PO_DEVICE_TYPE", "");

        fragment.ketoneDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_KETONE_DEVICE_TYPE", "");

        fragment.hctDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HCT_DEVICE_TYPE", "");

        fragment.hbDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_HB_DEVICE_TYPE", "");

        fragment.cholDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_CHOL_DEVICE_TYPE", "");

        fragment.uaDeviceType = "";
        BluetoothHelper.putPreference(fragment.getActivity(), "MEASURE_UA_DEVICE_TYPE", "");

        // Measure types are written as int 0, matching what getIntPref reads on the next onStart.
        fragment.bpMeasureType = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "BP_MTYPE", 0);
        fragment.bgMeasureType = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "BG_MTYPE", 0);
        fragment.wsMeasureType = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "WS_MTYPE", 0);
        fragment.tmMeasureType = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "TM_MTYPE", 0);
        fragment.poMeasureType = 0;
        BluetoothHelper.putPreference(fragment.getActivity(), "PO_MTYPE", 0);

        // clearField writes "" to each key, which restoreField skips, so the fields stay empty
        // after the next start; in feet and inch mode the height call clears both parts.
        fragment.clearField(fragment.patientIdField, "PATIENT_ID", false);
        fragment.clearField(fragment.heightField, "MEASURE_HEIGHT", true);
        fragment.clearField(fragment.weightField, "MEASURE_WEIGHT", false);
        fragment.clearField(fragment.respRateField, "MEASURE_RESP_RATE", false);
        fragment.clearField(fragment.sysField, "MEASURE_SYS", false);
        fragment.clearField(fragment.diaField, "MEASURE_DIA", false);
        fragment.clearField(fragment.heartBeatField, "MEASURE_HEART_BEAT", false);
        fragment.clearField(fragment.bgField, "MEASURE_BG", false);
        fragment.clearField(fragment.tmField, "MEASURE_TM", false);
        fragment.clearField(fragment.spo2Field, "MEASURE_SPO2", false);
        fragment.clearField(fragment.heartBeat2Field, "MEASURE_HEART_BEAT2", false);
        fragment.clearField(fragment.ketoneField, "MEASURE_KETONE", false);
        fragment.clearField(fragment.hctField, "MEASURE_HCT", false);
        fragment.clearField(fragment.hbField, "MEASURE_HB", false);
        fragment.clearField(fragment.cholField, "MEASURE_CHOL", false);
        fragment.clearField(fragment.uaField, "MEASURE_UA", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An open message or leave dialog is dismissed on return, except while
        // ImportActivity.importing is set.
        if (!ImportActivity.importing && this.dialog != null) {
            this.dialog.dismiss();
        }

        isActive = true;
    }

    /**
     * Restores the form and takes over newly imported readings, each step building on the one
     * before: units and labels first, then metadata and fields from preferences, then
     * medicalRecords overwriting them, then highlights from the accumulated import codes.
     */
    @Override
    public void onStart() {
        EditText focusTarget;
        super.onStart();

        // Read here into the static flag, so the static helpers, including clearSavedFields, see
        // the mode of the last start.
        isCustomTelehealthUrl = Boolean.parseBoolean(BluetoothHelper.getPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", Boolean.valueOf(false)).toString());
        Integer selectedTag = 1;

        // In custom URL mode the nurse ID is typed and gets first focus, and the logout and list
        // buttons get visibility 8 instead of 0; otherwise the nurse field is disabled and the
        // patient ID field gets focus.
        if (isCustomTelehealthUrl) {
            this.logoutButton.setVisibility(8);
            this.listButton.setVisibility(8);
            this.nurseField.setEnabled(true);
            focusTarget = this.nurseField;
        } else {
            this.logoutButton.setVisibility(0);
            this.listButton.setVisibility(0);
            this.nurseField.setEnabled(false);
            focusTarget = this.patientIdField;
        }
        focusTarget.requestFocus();

        // Only the switch to inch mode is handled here; in cm mode both layouts keep their
        // inflated visibility.
        if (this.heightUnit == TDLinkEnum.HeightUnit.inch) {
            this.heightLayout.setVisibility(View.INVISIBLE);
            this.inchLayout.setVisibility(View.VISIBLE);
        }
        // Labels follow the inherited units as they are at this start.
        this.weightUnitView.setText(this.weightUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);
        this.bpUnitView.setText(this.pressureUnit == TDLinkEnum.PressureUnit.mmHg ? R.string.mmhg : R.string.kpa);
        this.bgUnitView.setText(this.glucoseUnit == TDLinkEnum.GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
        this.tmUnitView.setText(this.temperatureUnit == TDLinkEnum.TMUnit.c ? R.string.temperature_unit : R.string.temperature_unit2);
        this.ketoneUnitView.setText(this.ketoneUnit == TDLinkEnum.KetoneUnit.mmolL ? R.string.mmol_l : R.string.mg_dl);
        this.cholUnitView.setText(this.cholesterolUnit == TDLinkEnum.GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
        this.uaUnitView.setText(this.uricAcidUnit == TDLinkEnum.UAUnit.mgdL ? R.string.mg_dl : R.string.µmol_l);

        // Timestamps, device data and measure types come back from the same keys onStop writes, so an
        // unsaved form returns as it was left.
        this.bpTime = getLongPref("MEASURE_BP_TIME");
        this.bgTime = getLongPref("MEASURE_BG_TIME");
        this.wsTime = getLongPref("MEASURE_WS_TIME");
        this.tmTime = getLongPref("MEASURE_TM_TIME");
        this.poTime = getLongPref("MEASURE_PO_TIME");
        this.ketoneTime = getLongPref("MEASURE_KETONE_TIME");
        this.hctTime = getLongPref("MEASURE_HCT_TIME");
        this.hbTime = getLongPref("MEASURE_HB_TIME");
        this.cholTime = getLongPref("MEASURE_CHOL_TIME");
        this.uaTime = getLongPref("MEASURE_UA_TIME");

        this.bpDeviceId = getStringPref("MEASURE_BP_DEVICE_ID");
        this.bgDeviceId = getStringPref("MEASURE_BG_DEVICE_ID");
        this.wsDeviceId = getStringPref("MEASURE_WS_DEVICE_ID");
        this.tmDeviceId = getStringPref("MEASURE_TM_DEVICE_ID");
        this.poDeviceId = getStringPref("MEASURE_PO_DEVICE_ID");
        this.ketoneDeviceId = getStringPref("MEASURE_KETONE_DEVICE_ID");
        this.hctDeviceId = getStringPref("MEASURE_HCT_DEVICE_ID");
        this.hbDeviceId = getStringPref("MEASURE_HB_DEVICE_ID");
        this.cholDeviceId = getStringPref("MEASURE_CHOL_DEVICE_ID");
        this.uaDeviceId = getStringPref("MEASURE_UA_DEVICE_ID");

        this.bpDeviceType = getStringPref("MEASURE_BP_DEVICE_TYPE");
        this.bgDeviceType = getStringPref("MEASURE_BG_DEVICE_TYPE");
        this.wsDeviceType = getStringPref("MEASURE_WS_DEVICE_TYPE");
        this.tmDeviceType = getStringPref("MEASURE_TM_DEVICE_TYPE");
        this.poDeviceType = getStringPref("MEASURE_PO_DEVICE_TYPE");
        this.ketoneDeviceType = getStringPref("MEASURE_KETONE_DEVICE_TYPE");
        this.hctDeviceType = getStringPref("MEASURE_HCT_DEVICE_TYPE");
        this.hbDeviceType = getStringPref("MEASURE_HB_DEVICE_TYPE");
        this.cholDeviceType = getStringPref("MEASURE_CHOL_DEVICE_TYPE");
        this.uaDeviceType = getStringPref("MEASURE_UA_DEVICE_TYPE");

        // getIntPref returns 0 for a missing or non-numeric key, which save treats as no measure
        // type.
        this.bpMeasureType = getIntPref("BP_MTYPE");
        this.bgMeasureType = getIntPref("BG_MTYPE");
        this.wsMeasureType = getIntPref("WS_MTYPE");
        this.tmMeasureType = getIntPref("TM_MTYPE");
        this.poMeasureType = getIntPref("PO_MTYPE");
        this.bgMeasureKind = getIntPref("BG_MEASURE_TYPE");

        // The last argument selects which cached storage value restoreField fills when the code is
        // 90, 91, 92, 94 or 95; -1 marks fields without a type code, which get only their text.
        restoreField(nurseField, "NURSE_ID", false, -1);
        restoreField(patientIdField, "PATIENT_ID", false, -1);
        restoreField(heightField, "MEASURE_HEIGHT", true, -1);
        restoreField(weightField, "MEASURE_WEIGHT", false, MeasureType.BodyWeight.code);
        restoreField(respRateField, "MEASURE_RESP_RATE", false, -1);
        restoreField(sysField, "MEASURE_SYS", false, MeasureType.BP.code);
        restoreField(diaField, "MEASURE_DIA", false, MeasureType.BP.code);
        restoreField(heartBeatField, "MEASURE_HEART_BEAT", false, -1);
        restoreField(bgField, "MEASURE_BG", false, MeasureType.BG.code);
        restoreField(tmField, "MEASURE_TM", false, MeasureType.Ear.code);
        restoreField(spo2Field, "MEASURE_SPO2", false, -1);
        restoreField(heartBeat2Field, "MEASURE_HEART_BEAT2", false, -1);
        restoreField(ketoneField, "MEASURE_KETONE", false, MeasureType.KT.code);
        restoreField(hctField, "MEASURE_HCT", false, MeasureType.HEMATOCRIT.code);
        restoreField(hbField, "MEASURE_HB", false, MeasureType.HB.code);
        restoreField(cholField, "MEASURE_CHOL", false, MeasureType.CHOL.code);
        restoreField(uaField, "MEASURE_UA", false, MeasureType.UA.code);

        // The patient header comes back from the text onStop stored; setAvatar rebuilds the
        // picture from the stored Base64 text.
        this.nameView.setText(getStringPref("MEASURE_PATIENT_NAME"));
        this.genderView.setText(getStringPref("MEASURE_PATIENT_GENDER"));
        this.birthdayView.setText(getStringPref("MEASURE_PATIENT_BIRTHDAY"));
        setAvatar(getStringPref("MEASURE_PATIENT_AVATAR"));
        String str;
        // Each imported record overwrites the restored value of its kind along with time, device
        // ID, device type and, for BG, blood pressure, SpO2, weight and temperature, the measure
        // type. A later record of the same kind replaces an earlier one.
        for (int i = 0; i < this.medicalRecords.size(); i++) {
            MeterStats stats = this.medicalRecords.get(i);
            // Device type names come from the first meter profile for each record, so
            // meterProfiles must hold an entry whenever medicalRecords does.
            DataPacket dataPacket = this.meterProfiles.get(0);
            // statusCode selects the target: 1 BG, 2 blood pressure, 7 SpO2, 8 weight, 60 to 66
            // temperature, 90 HCT, 91 HB, 92 ketone, 94 uric acid, 95 cholesterol; other codes
            // fill nothing but are still recorded below.
            switch (stats.statusCode) {
                case 1:
                    this.bgField.setText(formatValue(MeasureType.BG, stats.glucoseValue));
                    this.bgTime = stats.startTime;
                    this.bgDeviceId = stats.noteText;
                    this.bgDeviceType = dataPacket.name;
                    this.bgMeasureType = stats.statusCode;
                    this.bgMeasureKind = (int) stats.averageValue;
                    break;
                case 2:
                    this.sysField.setText(formatValue(MeasureType.BP, stats.glucoseValue));
                    this.diaField.setText(formatValue(MeasureType.BP, stats.lowLimit));
                    // Heart rate comes from highLimit and diastolic from lowLimit; the heart rate
                    // is truncated to whole beats.
                    this.heartBeatField.setText(String.valueOf((int) stats.highLimit));
                    this.bpTime = stats.startTime;
                    this.bpDeviceId = stats.noteText;
                    this.bpDeviceType = dataPacket.name;
                    this.bpMeasureType = stats.statusCode;
                    break;
                case 7:
                    // SpO2 and pulse are truncated to whole numbers: 97.6 shows as 97.
                    this.spo2Field.setText(String.valueOf((int) stats.glucoseValue));
                    this.heartBeat2Field.setText(String.valueOf((int) stats.lowLimit));
                    this.poTime = stats.startTime;
                    this.poDeviceId = stats.noteText;
                    this.poDeviceType = dataPacket.name;
                    this.poMeasureType = stats.statusCode;
                    break;
                case 8:
                    this.weightField.setText(formatValue(MeasureType.BodyWeight, stats.glucoseValue));
                    int height = 0;
                    // Height from a scale record: with mealFlag 1 the tag must hold exactly 15
                    // comma-separated integers and height is the fourth; otherwise height is the
                    // twelfth of any number of integers. A non-integer part throws
                    // NumberFormatException.
                    if (stats.mealFlag == 1) {
                        String[] split = stats.tagText.split(",");
                        if (split.length == 15) {
                            ArrayList<Integer> arrayList = new ArrayList<>();
                            ArrayList<Integer> arrayList2 = new ArrayList<>();
                            int index;
                            for (index = 0; index < 4; index++) {
                                arrayList.add(Integer.valueOf(split[index]));
                            }
                            int count = 0;
                            while (count < 11) {
                                arrayList2.add(Integer.valueOf(split[index]));
                                count++;
                                index++;
                            }
                            // Example: a 15-part tag "1,2,3,168,..." gives 168.
                            height = arrayList.get(3);
                        }
                    } else {
                        String tagText = stats.tagText;
                        if (tagText != null) {
                            String[] split = tagText.split(",");
                            ArrayList<Integer> arrayList3 = new ArrayList<>();
                            for (int index = 0; index < split.length; index++) {
                                arrayList3.add(Integer.valueOf(split[index]));
                            }
                            // Example: a tag of twelve or more integers gives its twelfth as
                            // height; eleven or fewer leave height 0, and nothing is written.
                            if (arrayList3.size() > 11) height = arrayList3.get(11);
                        }
                    }
                    // The scale's height, in centimetres, is shown like a restored height.
                    if (height > 0) {
                        // Written as centimetre text so restoreField shows it in the current unit:
                        // 168 cm in inch mode is round(66.14) = 66 in, shown as 5 ft 6 in.
                        BluetoothHelper.putPreference(getActivity(), "MEASURE_HEIGHT", String.valueOf(height));
                        restoreField(heightField, "MEASURE_HEIGHT", true, -1);
                    }
                    this.wsTime = stats.startTime;
                    this.wsDeviceId = stats.noteText;
                    this.wsDeviceType = dataPacket.name;
                    this.wsMeasureType = stats.statusCode;
                    break;
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                    this.tmField.setText(formatValue(MeasureType.Ear, stats.glucoseValue));
                    this.tmTime = stats.startTime;
                    this.tmDeviceId = stats.noteText;
                    this.tmDeviceType = dataPacket.name;
                    this.tmMeasureType = stats.statusCode;
                    break;
                case 90:
                    this.hctField.setText(formatValue(MeasureType.HEMATOCRIT, stats.glucoseValue));
                    this.hctValue = stats.glucoseValue;
                    this.hctTime = stats.startTime;
                    this.hctDeviceId = stats.noteText;
                    this.hctDeviceType = dataPacket.name;
                    break;
                case 91:
                    this.hbField.setText(formatValue(MeasureType.HB, stats.glucoseValue));
                    this.hbValue = Math.floor(stats.glucoseValue * 10.0) / 10.0;
                    this.hbTime = stats.startTime;
                    this.hbDeviceId = stats.noteText;
                    this.hbDeviceType = dataPacket.name;
                    break;
                case 92:
                    this.ketoneField.setText(formatValue(MeasureType.KT, stats.glucoseValue));
                    this.ketoneValue = stats.glucoseValue;
                    this.ketoneTime = stats.startTime;
                    this.ketoneDeviceId = stats.noteText;
                    this.ketoneDeviceType = dataPacket.name;
                    break;
                case 94:
                    this.uaField.setText(formatValue(MeasureType.UA, stats.glucoseValue));
                    this.uaValue = stats.glucoseValue;
                    this.uaTime = stats.startTime;
                    this.uaDeviceId = stats.noteText;
                    this.uaDeviceType = dataPacket.name;
                    break;
                case 95:
                    this.cholField.setText(formatValue(MeasureType.CHOL, stats.glucoseValue));
                    this.cholValue = stats.glucoseValue;
                    this.cholTime = stats.startTime;
                    this.cholDeviceId = stats.noteText;
                    this.cholDeviceType = dataPacket.name;
                    break;
                default:
                    break;
            }
            // Each record appends its status code, handled or not, to MEASURE_IMPORTED_TYPE: an
            // empty key and records 2 then 8 give "2,8". The list grows across starts until a save
            // or a start without records clears it.
            int type = stats.statusCode;
            str = getStringPref("MEASURE_IMPORTED_TYPE");
            str = !TextUtils.isEmpty(str) ? str + "," + type : String.valueOf(type);
            BluetoothHelper.putPreference(getActivity(), "MEASURE_IMPORTED_TYPE", str);
            boolean z = this.demoMode;

            // Runs once per record: deletes the profile rows whose isdemo matches demoMode, then
            // empties the demo or normal meter profile table.
            TableDao tblRec = this.recordRepository.profileDao;
            HashMap<String, String> map = new HashMap<>();
            map.put("isdemo", z ? "1" : "0");
            tblRec.delete(map);

            ConfigStore tblDevice = this.meterRepository;
            boolean z2 = this.demoMode;
            String table = z2 ? "demo_meter_profile" : "meter_profile";
            tblDevice.meterDao.database.delete(table, null, null);
        }

        // Highlights each group named in the accumulated import codes and tags it with Integer 1,
        // whose text "1" the focus handler compares.
        String importType = getStringPref("MEASURE_IMPORTED_TYPE");
        if (!TextUtils.isEmpty(importType)) {
            String[] allTypes = importType.split(",");
            for (String splitIt : allTypes) {
                // A code may appear more than once after several starts; highlighting a group
                // twice sets the same background and tag.
                int parseInt = Integer.parseInt(splitIt);

                // Before each highlight the focused edit field loses focus and gets its normal
                // background, 01 for nurse and patient ID and 02 for measurements; the test uses
                // the exact AEditText class, so a subclass instance keeps its focus.
                if (requireActivity().getWindow().getCurrentFocus() != null && requireActivity().getWindow().getCurrentFocus().getClass().equals(AEditText.class)) {
                    AEditText be = (AEditText) getActivity().getWindow().getCurrentFocus();
                    if (be.getId() == nurseField.getId() || be.getId() == patientIdField.getId()) {
                        be.setBackgroundResource(R.drawable.block_text_01);
                    } else {
                        be.setBackgroundResource(R.drawable.block_text_02);
                    }
                    be.clearFocus();
                }
                // The nested switches highlight codes 1, 2, 7, 8, 60, 61, 90, 91, 92, 94 and 95;
                // temperature codes 62 to 66 fill tmField above but get no highlight here.
                switch (parseInt) {
                    case 1:
                        bgField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        bgField.setTag(selectedTag);
                        break;
                    case 2:
                        sysField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        diaField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        heartBeatField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        sysField.setTag(selectedTag);
                        diaField.setTag(selectedTag);
                        heartBeatField.setTag(selectedTag);
                        break;
                    case 7:
                        spo2Field.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        heartBeat2Field.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        spo2Field.setTag(selectedTag);
                        heartBeat2Field.setTag(selectedTag);
                        break;
                    case 8:
                        weightField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                        weightField.setTag(selectedTag);
                        break;
                    default:
                        switch (parseInt) {
                            case 60:
                            case 61:
                                tmField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                tmField.setTag(selectedTag);
                                break;
                            default:
                                switch (parseInt) {
                                    case 90:
                                        hctField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                        hctField.setTag(selectedTag);
                                        break;
                                    case 91:
                                        hbField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                        hbField.setTag(selectedTag);
                                        break;
                                    case 92:
                                        ketoneField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                        ketoneField.setTag(selectedTag);
                                        break;
                                    default:
                                        switch (parseInt) {
                                            case 94:
                                                uaField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                                uaField.setTag(selectedTag);
                                                break;
                                            case 95:
                                                cholField.setBackgroundResource(R.drawable.block_text_02_seleceted);
                                                cholField.setTag(selectedTag);
                                                break;
                                        }
                                }
                        }
                }
            }
        }

        // With no records at this start, the stored codes still highlight their groups once above
        // and are then dropped, so a following start without new records shows none.
        if (this.medicalRecords.size() == 0) {
            BluetoothHelper.putPreference(getActivity(), "MEASURE_IMPORTED_TYPE", "");
        }

        this.isActive = true;

        // The unit copies decide which fields get input type 2: feet and inch fields in inch mode,
        // systolic and diastolic in mmHg, BG and cholesterol in mg/dL.
        this.heightUnit2 = this.heightUnit;
        this.pressureUnit2 = this.pressureUnit;
        this.glucoseUnit2 = this.glucoseUnit;
        this.cholUnit = this.cholesterolUnit;

        if (this.heightUnit2 == TDLinkEnum.HeightUnit.inch) {
            this.footField.setInputType(2);
            this.inchField.setInputType(2);
        }

        if (this.pressureUnit2 == TDLinkEnum.PressureUnit.mmHg) {
            this.sysField.setInputType(2);
            this.diaField.setInputType(2);
        }

        if (this.glucoseUnit2 == TDLinkEnum.GlucoseUnit.mgdL) {
            this.bgField.setInputType(2);
        }
        if (this.cholUnit == TDLinkEnum.GlucoseUnit.mgdL) {
            this.cholField.setInputType(2);
        }

        // The login check runs last, after the form is filled.
        ItemListActivity activity = (ItemListActivity) getActivity();
        if (activity != null) {
            activity.showLoginIfNeeded();
        }
    }

    /**
     * Writes every pending value under the keys onStart reads back, so an unsaved form comes back as it
     * was.
     */
    @Override
    public void onStop() {
        super.onStop();
        BluetoothHelper.putPreference(getActivity(), "MEASURE_BP_TIME", Long.valueOf(bpTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_BG_TIME", Long.valueOf(bgTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_WS_TIME", Long.valueOf(wsTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_TM_TIME", Long.valueOf(tmTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PO_TIME", Long.valueOf(poTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_KETONE_TIME", Long.valueOf(ketoneTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HCT_TIME", Long.valueOf(hctTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HB_TIME", Long.valueOf(hbTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_CHOL_TIME", Long.valueOf(cholTime));
        BluetoothHelper.putPreference(getActivity(), "MEASURE_UA_TIME", Long.valueOf(uaTime));

        BluetoothHelper.putPreference(getActivity(), "MEASURE_BP_DEVICE_ID", bpDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_BG_DEVICE_ID", bgDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_WS_DEVICE_ID", wsDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_TM_DEVICE_ID", tmDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PO_DEVICE_ID", poDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_KETONE_DEVICE_ID", ketoneDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HCT_DEVICE_ID", hctDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HB_DEVICE_ID", hbDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_CHOL_DEVICE_ID", cholDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_UA_DEVICE_ID", uaDeviceId);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_BP_DEVICE_TYPE", bpDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_BG_DEVICE_TYPE", bgDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_WS_DEVICE_TYPE", wsDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_TM_DEVICE_TYPE", tmDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PO_DEVICE_TYPE", poDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_KETONE_DEVICE_TYPE", ketoneDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HCT_DEVICE_TYPE", hctDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_HB_DEVICE_TYPE", hbDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_CHOL_DEVICE_TYPE", cholDeviceType);
        BluetoothHelper.putPreference(getActivity(), "MEASURE_UA_DEVICE_TYPE", uaDeviceType);

        BluetoothHelper.putPreference(getActivity(), "BP_MTYPE", Integer.valueOf(bpMeasureType));
        BluetoothHelper.putPreference(getActivity(), "BG_MTYPE", Integer.valueOf(bgMeasureType));
        BluetoothHelper.putPreference(getActivity(), "WS_MTYPE", Integer.valueOf(wsMeasureType));
        BluetoothHelper.putPreference(getActivity(), "TM_MTYPE", Integer.valueOf(tmMeasureType));
        BluetoothHelper.putPreference(getActivity(), "PO_MTYPE", Integer.valueOf(poMeasureType));
        BluetoothHelper.putPreference(getActivity(), "BG_MEASURE_TYPE", Integer.valueOf(bgMeasureKind));

        // saveField writes only non-empty fields, so a field the user emptied keeps its previous
        // key value and comes back on the next onStart.
        saveField(nurseField, "NURSE_ID", false);
        saveField(patientIdField, "PATIENT_ID", false);
        saveField(heightField, "MEASURE_HEIGHT", true);
        saveField(weightField, "MEASURE_WEIGHT", false);
        saveField(respRateField, "MEASURE_RESP_RATE", false);
        saveField(sysField, "MEASURE_SYS", false);
        saveField(diaField, "MEASURE_DIA", false);
        saveField(heartBeatField, "MEASURE_HEART_BEAT", false);
        saveField(bgField, "MEASURE_BG", false);
        saveField(tmField, "MEASURE_TM", false);
        saveField(spo2Field, "MEASURE_SPO2", false);
        saveField(heartBeat2Field, "MEASURE_HEART_BEAT2", false);
        // Ketone, HCT, HB, cholesterol and uric acid are stored as their cached storage values,
        // derived the same way the save listener does while still 0, and restoreField turns them
        // back into display text.
        if (!ValueHelper.isTextEmpty(ketoneField)) {
            if (ketoneValue == 0) {
                double temp = convertToStorageUnit(MeasureType.KT, ketoneUnit == TDLinkEnum.KetoneUnit.mmolL, Double.parseDouble(ketoneField.getText().toString()));
                ketoneValue = temp * 30;
            }
            BluetoothHelper.putPreference(getActivity(), "MEASURE_KETONE", String.valueOf(this.ketoneValue));
        }

        if (!ValueHelper.isTextEmpty(hctField)) {
            if (hctValue == 0) {
                hctValue = Double.parseDouble(hctField.getText().toString());
            }
            BluetoothHelper.putPreference(getActivity(), "MEASURE_HCT", String.valueOf(this.hctValue));
        }

        if (!ValueHelper.isTextEmpty(hbField)) {
            if (hbValue == 0) {
                hbValue = Double.parseDouble(hbField.getText().toString());
            }
            BluetoothHelper.putPreference(getActivity(), "MEASURE_HB", String.valueOf(this.hbValue));
        }

        if (!ValueHelper.isTextEmpty(cholField)) {
            if (this.cholValue == 0) {
                this.cholValue = convertToStorageUnit(MeasureType.CHOL, this.cholesterolUnit == TDLinkEnum.GlucoseUnit.mgdL, Double.parseDouble(this.cholField.getText().toString()));
            }
            BluetoothHelper.putPreference(getActivity(), "MEASURE_CHOL", String.valueOf(this.cholValue));
        }

        if (!ValueHelper.isTextEmpty(uaField)) {
            if (uaValue == 0) {
                uaValue = convertToStorageUnit(MeasureType.UA, this.uricAcidUnit == TDLinkEnum.UAUnit.mgdL, Double.parseDouble(uaField.getText().toString()));
            }
            BluetoothHelper.putPreference(getActivity(), "MEASURE_UA", String.valueOf(this.uaValue));
        }

        // The header texts and the avatar tag let onStart rebuild the header without a new lookup.
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PATIENT_NAME", nameView.getText().toString());
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PATIENT_GENDER", genderView.getText().toString());
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PATIENT_BIRTHDAY", birthdayView.getText().toString());
        BluetoothHelper.putPreference(getActivity(), "MEASURE_PATIENT_AVATAR", String.valueOf(avatarView.getTag()));

        if (ImportActivity.importing) {
        }

        this.isActive = false;
    }

    /**
     * Shows the text one line per dialog: the first line now, the rest from the OK callback.
     * Example: "A\nB\nC" shows A, then B after OK, then C. Each call also resets the progress
     * state and replaces the dialog field.
     */
    public void showMessage(String item) {
        String body = item;
        String rest;
        int pos = item.indexOf("\n");
        if (pos != -1) {
            body = item.substring(0, pos);
            rest = item.substring(pos + 1);
        } else {
            rest = "";
        }
        final String remaining = rest;

        dialog = SaveAndExitDialogFragment.newInstance(body, this.getString(R.string.ok), "", "");
        dialog.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button button) {
                if (remaining.length() > 0) {
                    showMessage(remaining);
                }
            }
        };

        dialog.show(getChildFragmentManager(), "SavedAndExitFragment");
        showProgress(4);
    }

    /**
     * Calls clearFocus only on a field that has focus, so the focus-loss handling runs for that
     * one field, including the patient ID lookup.
     */
    public static void clearEditFocus(DetailMeasureFragment fragment) {

        if (fragment.nurseField.isFocused()) {
            fragment.nurseField.clearFocus();
        }
        if (fragment.patientIdField.isFocused()) {
            fragment.patientIdField.clearFocus();
        }
        if (fragment.heightField.isFocused()) {
            fragment.heightField.clearFocus();
        }
        if (fragment.footField.isFocused()) {
            fragment.footField.clearFocus();
        }
        if (fragment.inchField.isFocused()) {
            fragment.inchField.clearFocus();
        }
        if (fragment.weightField.isFocused()) {
            fragment.weightField.clearFocus();
        }
        if (fragment.respRateField.isFocused()) {
            fragment.respRateField.clearFocus();
        }
        if (fragment.sysField.isFocused()) {
            fragment.sysField.clearFocus();
        }
        if (fragment.diaField.isFocused()) {
            fragment.diaField.clearFocus();
        }
        if (fragment.heartBeatField.isFocused()) {
            fragment.heartBeatField.clearFocus();
        }
        if (fragment.bgField.isFocused()) {
            fragment.bgField.clearFocus();
        }
        if (fragment.tmField.isFocused()) {
            fragment.tmField.clearFocus();
        }
        if (fragment.spo2Field.isFocused()) {
            fragment.spo2Field.clearFocus();
        }
        if (fragment.heartBeat2Field.isFocused()) {
            fragment.heartBeat2Field.clearFocus();
        }
        if (fragment.ketoneField.isFocused()) {
            fragment.ketoneField.clearFocus();
        }
        if (fragment.hctField.isFocused()) {
            fragment.hctField.clearFocus();
        }
        if (fragment.hbField.isFocused()) {
            fragment.hbField.clearFocus();
        }
        if (fragment.cholField.isFocused()) {
            fragment.cholField.clearFocus();
        }
        if (fragment.uaField.isFocused()) {
            fragment.uaField.clearFocus();
        }
    }

    /**
     * Acts only for LeavePageState.Back, returning to ItemListActivity with navigateUpTo; Tab is
     * handled by showLeaveDialog itself.
     */
    public static void onNavigate(DetailMeasureFragment fragment, TDLinkEnum.LeavePageState navigationStyle, int i, Object obj) {
        if (navigationStyle == TDLinkEnum.LeavePageState.Back) {
            fragment.getActivity().navigateUpTo(new Intent(fragment.getActivity(), ItemListActivity.class));
        }
    }

    /**
     * Fills a field from its key when the key exists and is non-empty; otherwise the field keeps
     * its text. Height keys hold centimetres, and type codes 90 to 95 also load a cached storage
     * value.
     */
    public final void restoreField(AEditText editText, String preference, boolean isHeight, int type) {
        if (BluetoothHelper.hasPreference(getActivity(), preference)) {
            String trim = BluetoothHelper.getPreference(getActivity(), preference, "").toString();
            if (!TextUtils.isEmpty(trim)) {
                if (isHeight) {
                    double value = Double.valueOf(trim);
                    ArrayList<String> parts = new ArrayList<>();
                    // Relies on the order of HeightUnit: ordinal 0 formats the number with pattern
                    // "###", ordinal 1 splits it into feet and inches.
                    int ordinal = heightUnit.ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            // Stored centimetres shown as feet and inches
                            HashMap<String, Integer> map = new HashMap<>();
                            // The centimetres are rounded to whole inches before splitting.
                            // Example: 175.3 cm / 2.54 = 69.0, giving 69 in, which is 5 ft 9 in.
                            long totalInches = Math.round(value / 2.54);
                            map.put("FT", (int) (totalInches / 12));
                            map.put("IN", (int) (totalInches % 12));
                            parts.add(String.valueOf(map.get("FT")));
                            parts.add(String.valueOf(map.get("IN")));
                        }
                    } else {
                        parts.add(MathUtils.convertValueToString(value, "###"));
                    }
                    // Two parts go to the feet and inch fields, and the given field is left alone.
                    if (parts.size() == 2) {
                        footField.setText(parts.get(0));
                        inchField.setText(parts.get(1));
                        return;
                    }
                    trim = parts.get(0);
                } else {
                    // Each cached value is set from the stored number before the text is
                    // formatted, so save and onStop reuse it without parsing the display text.
                    // Example: MEASURE_KETONE "36.0" sets ketoneValue to 36.0 and shows
                    // formatValue(KT, 36.0).
                    switch (type) {
                        case 90:
                            hctValue = Double.parseDouble(trim);
                            trim = formatValue(MeasureType.HEMATOCRIT, Double.parseDouble(trim));
                            break;
                        case 91:
                            hbValue = Double.parseDouble(trim);
                            trim = formatValue(MeasureType.HB, Double.parseDouble(trim));
                            break;
                        case 92:
                            ketoneValue = Double.parseDouble(trim);
                            trim = formatValue(MeasureType.KT, Double.parseDouble(trim));
                            break;
                        case 94:
                            uaValue = Double.parseDouble(trim);
                            trim = formatValue(MeasureType.UA, Double.parseDouble(trim));
                            break;
                        case 95:
                            cholValue = Double.parseDouble(trim);
                            trim = formatValue(MeasureType.CHOL, Double.parseDouble(trim));
                            break;
                        default:
                            break;
                    }
                }
                editText.setText(trim);
            }
        }
    }

    /**
     * Binds every view, then sets backgrounds, listeners, the data loader and the focus order.
     * Field values are not set here; they arrive in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_item_detail_measure, viewGroup, false);
        this.heightLayout = (LinearLayout) inflate.findViewById(R.id.ll_height);
        this.inchLayout = (LinearLayout) inflate.findViewById(R.id.ll_height2);
        this.nurseField = (AEditText) inflate.findViewById(R.id.et_nurse);
        this.patientIdField = (AEditText) inflate.findViewById(R.id.et_patient_id);
        this.avatarView = (ImageView) inflate.findViewById(R.id.iv_user);
        this.heightField = (AEditText) inflate.findViewById(R.id.et_height);
        this.footField = (AEditText) inflate.findViewById(R.id.et_foot);
        this.inchField = (AEditText) inflate.findViewById(R.id.et_inch);
        this.weightField = (AEditText) inflate.findViewById(R.id.et_weight);
        this.respRateField = (AEditText) inflate.findViewById(R.id.et_respiratory_rate);
        this.sysField = (AEditText) inflate.findViewById(R.id.et_sys);
        this.diaField = (AEditText) inflate.findViewById(R.id.et_dia);
        this.heartBeatField = (AEditText) inflate.findViewById(R.id.et_heart_beat);
        this.bgField = (AEditText) inflate.findViewById(R.id.et_bg);
        this.tmField = (AEditText) inflate.findViewById(R.id.et_tm);
        this.spo2Field = (AEditText) inflate.findViewById(R.id.et_spo2);
        this.heartBeat2Field = (AEditText) inflate.findViewById(R.id.et_heart_beat2);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_height_unit);
        this.weightUnitView = (TextView) inflate.findViewById(R.id.tv_weight_unit);
        this.bpUnitView = (TextView) inflate.findViewById(R.id.tv_bp_unit);
        this.bgUnitView = (TextView) inflate.findViewById(R.id.tv_bg_unit);
        this.tmUnitView = (TextView) inflate.findViewById(R.id.tv_tm_unit);
        this.ketoneField = (AEditText) inflate.findViewById(R.id.et_ketone);
        this.ketoneUnitView = (TextView) inflate.findViewById(R.id.tv_ketone_unit);
        this.hctField = (AEditText) inflate.findViewById(R.id.et_hct);
        this.hbField = (AEditText) inflate.findViewById(R.id.et_hb);
        this.cholField = (AEditText) inflate.findViewById(R.id.et_chol);
        this.cholUnitView = (TextView) inflate.findViewById(R.id.tv_chol_unit);
        this.uaField = (AEditText) inflate.findViewById(R.id.et_ua);
        this.uaUnitView = (TextView) inflate.findViewById(R.id.tv_ua_unit);
        this.saveButton = (ImageButton) inflate.findViewById(R.id.btn_save);
        this.logoutButton = (Button) inflate.findViewById(R.id.btn_logout);
        this.listButton = (Button) inflate.findViewById(R.id.btn_list);
        this.progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        this.nameView = (TextView) inflate.findViewById(R.id.tv_name);
        this.genderView = (TextView) inflate.findViewById(R.id.tv_gender);
        this.birthdayView = (TextView) inflate.findViewById(R.id.tv_birthday);
        this.heightField.setIsNewPlanPage(true);
        this.footField.setIsNewPlanPage(true);
        this.inchField.setIsNewPlanPage(true);
        this.weightField.setIsNewPlanPage(true);
        this.respRateField.setIsNewPlanPage(true);
        this.sysField.setIsNewPlanPage(true);
        this.diaField.setIsNewPlanPage(true);
        this.heartBeatField.setIsNewPlanPage(true);
        this.bgField.setIsNewPlanPage(true);
        this.tmField.setIsNewPlanPage(true);
        this.spo2Field.setIsNewPlanPage(true);
        this.heartBeat2Field.setIsNewPlanPage(true);
        this.ketoneField.setIsNewPlanPage(true);
        this.hbField.setIsNewPlanPage(true);
        this.cholField.setIsNewPlanPage(true);
        this.uaField.setIsNewPlanPage(true);
        // Nurse and patient use the 01 backgrounds and the measurements use the 02 ones. The focus
        // reset in onStart relies on the same split.
        this.nurseField.selectedBackground = R.drawable.block_text_01_seleceted;
        this.nurseField.normalBackground = R.drawable.block_text_01;
        this.patientIdField.selectedBackground = R.drawable.block_text_01_seleceted;
        this.patientIdField.normalBackground = R.drawable.block_text_01;
        this.heightField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.heightField.normalBackground = R.drawable.block_text_02;
        this.footField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.footField.normalBackground = R.drawable.block_text_02;
        this.inchField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.inchField.normalBackground = R.drawable.block_text_02;
        this.weightField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.weightField.normalBackground = R.drawable.block_text_02;
        this.respRateField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.respRateField.normalBackground = R.drawable.block_text_02;
        this.sysField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.sysField.normalBackground = R.drawable.block_text_02;
        this.diaField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.diaField.normalBackground = R.drawable.block_text_02;
        this.heartBeatField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.heartBeatField.normalBackground = R.drawable.block_text_02;
        this.bgField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.bgField.normalBackground = R.drawable.block_text_02;
        this.tmField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.tmField.normalBackground = R.drawable.block_text_02;
        this.spo2Field.selectedBackground = R.drawable.block_text_02_seleceted;
        this.spo2Field.normalBackground = R.drawable.block_text_02;
        this.heartBeat2Field.selectedBackground = R.drawable.block_text_02_seleceted;
        this.heartBeat2Field.normalBackground = R.drawable.block_text_02;
        this.ketoneField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.ketoneField.normalBackground = R.drawable.block_text_02;
        this.hctField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.hctField.normalBackground = R.drawable.block_text_02;
        this.hbField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.hbField.normalBackground = R.drawable.block_text_02;
        this.cholField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.cholField.normalBackground = R.drawable.block_text_02;
        this.uaField.selectedBackground = R.drawable.block_text_02_seleceted;
        this.uaField.normalBackground = R.drawable.block_text_02;
        this.nurseField.setOnEditTextImeBackListener(this.imeBackListener);
        this.patientIdField.setOnEditTextImeBackListener(this.imeBackListener);
        this.heightField.setOnEditTextImeBackListener(this.imeBackListener);
        this.footField.setOnEditTextImeBackListener(this.imeBackListener);
        this.inchField.setOnEditTextImeBackListener(this.imeBackListener);
        this.weightField.setOnEditTextImeBackListener(this.imeBackListener);
        this.respRateField.setOnEditTextImeBackListener(this.imeBackListener);
        this.sysField.setOnEditTextImeBackListener(this.imeBackListener);
        this.diaField.setOnEditTextImeBackListener(this.imeBackListener);
        this.heartBeatField.setOnEditTextImeBackListener(this.imeBackListener);
        this.bgField.setOnEditTextImeBackListener(this.imeBackListener);
        this.tmField.setOnEditTextImeBackListener(this.imeBackListener);
        this.spo2Field.setOnEditTextImeBackListener(this.imeBackListener);
        this.heartBeat2Field.setOnEditTextImeBackListener(this.imeBackListener);
        this.ketoneField.setOnEditTextImeBackListener(this.imeBackListener);
        this.hctField.setOnEditTextImeBackListener(this.imeBackListener);
        this.hbField.setOnEditTextImeBackListener(this.imeBackListener);
        this.cholField.setOnEditTextImeBackListener(this.imeBackListener);
        this.uaField.setOnEditTextImeBackListener(this.imeBackListener);
        this.saveButton.setOnClickListener(this.saveClickListener);
        this.logoutButton.setOnClickListener(this.logoutClickListener);
        this.listButton.setOnClickListener(this.listClickListener);
        this.nurseField.setIdleListener(this.idleListener);
        this.patientIdField.setIdleListener(this.idleListener);
        // Created only when null, so a recreated view reuses the existing loader.
        if (this.dataLoader == null) {
            this.dataLoader = new CallbackHolder(getActivity(), this.serverCallback);
        }
        // Down-focus order: nurse, patient ID, height; then SpO2, its pulse, systolic, diastolic,
        // heart rate, BG, ketone, HCT, HB, cholesterol and uric acid. Other fields keep the
        // layout's order.
        this.nurseField.setNextFocusDownId(this.patientIdField.getId());
        this.patientIdField.setNextFocusDownId(this.heightField.getId());
        this.spo2Field.setNextFocusDownId(this.heartBeat2Field.getId());
        this.heartBeat2Field.setNextFocusDownId(this.sysField.getId());
        this.sysField.setNextFocusDownId(this.diaField.getId());
        this.diaField.setNextFocusDownId(this.heartBeatField.getId());
        this.heartBeatField.setNextFocusDownId(this.bgField.getId());
        this.bgField.setNextFocusDownId(this.ketoneField.getId());
        this.ketoneField.setNextFocusDownId(this.hctField.getId());
        this.hctField.setNextFocusDownId(this.hbField.getId());
        this.hbField.setNextFocusDownId(this.cholField.getId());
        this.cholField.setNextFocusDownId(this.uaField.getId());
        return inflate;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
    }

    /**
     * Asks before leaving the form. The callback reads the pressed button's tag as an integer; for
     * Tab with tag 0, obj must hold the target as integer text.
     */
    public void showLeaveDialog(final TDLinkEnum.LeavePageState navigationStyle, String message, final Object obj) {
        this.dialog = SaveAndExitDialogFragment.newInstance(message, getString(R.string.cancel), getString(R.string.yes), "");
        // Not cancelable, so only a button closes it.
        this.dialog.setCancelable(false);
        this.dialog.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button button) {
                switch (Integer.valueOf(button.getTag().toString()).intValue()) {
                    case 0:
                        dialogPending = false;
                        // Tag 0 keeps the form; for Tab it reports obj as the target with false to
                        // onMeasureResult.
                        if (navigationStyle == TDLinkEnum.LeavePageState.Tab) {
                            ((ItemListActivity) DetailMeasureFragment.this.getActivity()).onMeasureResult(Integer.valueOf(obj.toString()).intValue(), false);
                            return;
                        }
                        break;
                    case 1:
                        onNavigate(DetailMeasureFragment.this, navigationStyle, R.string.no, obj);
                        dialogPending = false;
                        // Tag 1 discards the form: for Back, onNavigate leaves the page; for Tab,
                        // -1 is reported and state, focus, header and, in custom URL mode, the
                        // nurse ID are cleared before focus returns to the first field.
                        if (navigationStyle == TDLinkEnum.LeavePageState.Tab) {
                            ((ItemListActivity) DetailMeasureFragment.this.getActivity()).onMeasureResult(-1, false);
                            DetailMeasureFragment.clearMeasurementState(DetailMeasureFragment.this);

                            clearEditFocus(DetailMeasureFragment.this);

                            DetailMeasureFragment.this.clearPatientInfo();

                            View viewToFocus;
                            if (DetailMeasureFragment.isCustomTelehealthUrl) {
                                DetailMeasureFragment.this.clearField(DetailMeasureFragment.this.nurseField, "NURSE_ID", false);
                                viewToFocus = nurseField;
                            } else {
                                viewToFocus = patientIdField;
                            }
                            viewToFocus.requestFocus();
                        }
                        break;
                }
            }
        };
        this.dialog.show(getChildFragmentManager(), "SavedAndExitFragment");
    }

    /**
     * Opens the patient list once: while patientListDialog is set, further calls do nothing. The
     * reply JSON is passed as a string argument; a dialog built while the fragment is inactive is
     * kept in the field but not shown.
     */
    public final void showPatientList(JSONObject jSONObject) {
        if (this.patientListDialog == null) {
            PatientListDialogFragment.OnPatientSelectedListener patientSelectedListener = this.patientListListener;
            PatientListDialogFragment listDialog = new PatientListDialogFragment();
            listDialog.listener = patientSelectedListener;
            if (jSONObject != null) {
                Bundle bundle = new Bundle();
                bundle.putString("PatientListDialogFragmentReData", jSONObject.toString());
                listDialog.setArguments(bundle);
            }
            this.patientListDialog = listDialog;
            if (this.isActive) {
                listDialog.show(getChildFragmentManager(), "FRAGMENT_PATIENT_LIST_DIALOG");
            }
        }
    }

    public final void saveField(AEditText editText, String preference, boolean isHeight) {
        // In inch mode height is stored only when both parts are filled, as centimetres: 5 ft 9 in
        // is (5 * 12 + 9) * 2.54 = 175.26 before MathUtils.round with 1 and the float cast, and
        // restoreField rounds it back to 69 in. Either part empty writes nothing.
        if (isHeight && this.heightUnit == TDLinkEnum.HeightUnit.inch) {
            if (!ValueHelper.isTextEmpty(this.footField) && !ValueHelper.isTextEmpty(this.inchField)) {
                // Feet and inches are stored as centimetres
                double centimetres = (float) MathUtils.round((Integer.valueOf(this.footField.getText().toString()).intValue() * 12
                        + Integer.valueOf(this.inchField.getText().toString()).intValue()) * 2.54, 1);
                BluetoothHelper.putPreference(getActivity(), preference, String.valueOf(centimetres));
            }
            return;
        }
        // Other fields, and height in cm mode, are stored as raw text.
        if (!ValueHelper.isTextEmpty(editText)) {
            BluetoothHelper.putPreference(getActivity(), preference, editText.getText().toString());
        }
    }

    public static void setLoading(DetailMeasureFragment fragment, int visibility) {
        fragment.showProgress(visibility);
    }

    /**
     * Empties the key first, then the text; in inch mode a height call clears the feet and inch
     * fields instead of the given one.
     */
    public final void clearField(AEditText editText, String preference, boolean isHeight) {
        BluetoothHelper.putPreference(getActivity(), preference, "");
        if (!isHeight || this.heightUnit != TDLinkEnum.HeightUnit.inch) {
            editText.setText("");
        } else {
            this.footField.setText("");
            this.inchField.setText("");
        }
    }

    /**
     * Clears the stored header and measurement texts only; device times, IDs, types and measure
     * types keep their keys.
     */
    public static void clearSavedFields(Context context) {
        // Outside custom URL mode the nurse field is disabled (see onStart) and could not be retyped, so
        // its key is kept.
        if (isCustomTelehealthUrl) {
            BluetoothHelper.putPreference(context, "NURSE_ID", "");
        }
        BluetoothHelper.putPreference(context, "PATIENT_ID", "");
        BluetoothHelper.putPreference(context, "MEASURE_PATIENT_NAME", "");
        BluetoothHelper.putPreference(context, "MEASURE_PATIENT_GENDER", "");
        BluetoothHelper.putPreference(context, "MEASURE_PATIENT_BIRTHDAY", "");
        BluetoothHelper.putPreference(context, "MEASURE_PATIENT_AVATAR", "");
        BluetoothHelper.putPreference(context, "MEASURE_HEIGHT", "");
        BluetoothHelper.putPreference(context, "MEASURE_WEIGHT", "");
        BluetoothHelper.putPreference(context, "MEASURE_RESP_RATE", "");
        BluetoothHelper.putPreference(context, "MEASURE_SYS", "");
        BluetoothHelper.putPreference(context, "MEASURE_DIA", "");
        BluetoothHelper.putPreference(context, "MEASURE_HEART_BEAT", "");
        BluetoothHelper.putPreference(context, "MEASURE_BG", "");
        BluetoothHelper.putPreference(context, "MEASURE_TM", "");
        BluetoothHelper.putPreference(context, "MEASURE_SPO2", "");
        BluetoothHelper.putPreference(context, "MEASURE_HEART_BEAT2", "");
        BluetoothHelper.putPreference(context, "MEASURE_KETONE", "");
        BluetoothHelper.putPreference(context, "MEASURE_HCT", "");
        BluetoothHelper.putPreference(context, "MEASURE_HB", "");
        BluetoothHelper.putPreference(context, "MEASURE_CHOL", "");
        BluetoothHelper.putPreference(context, "MEASURE_UA", "");
    }

    /**
     * Checks height, weight, respiratory rate, blood pressure, temperature and SpO2 in that order,
     * only for filled groups, adding one line per failing group. Returns "" when nothing fails and
     * trims the trailing newline otherwise. Unparsable text counts as a failure, since each parse
     * is caught.
     */
    public String buildValidationMessage() {
        String alertMessage = "";
        AEditText firstFaultyField = null;
        double doubleValue;
        // In cm mode any parsable non-zero height passes; 0 or text like "abc" fails.
        if (heightUnit == TDLinkEnum.HeightUnit.cm) {
            if (!ValueHelper.isTextEmpty(heightField)) {
                try {
                    if (parseDecimal(heightField.getText().toString()) == 0) {
                        alertMessage = getString(R.string.abnormal_height) + "\n";
                        firstFaultyField = heightField;
                    }
                } catch (NumberFormatException e0) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_height)).append("\n").toString();
                    firstFaultyField = heightField;
                }
            }
        } else {
            // In feet and inch mode only the feet part is checked when it is filled; the inch part
            // is checked only when feet are empty. Both must be whole numbers.
            if (!ValueHelper.isTextEmpty(footField)) {
                try {
                    if (Integer.parseInt(footField.getText().toString()) == 0) {
                        alertMessage = getString(R.string.abnormal_height) + "\n";
                        firstFaultyField = footField;
                    }
                } catch (NumberFormatException e1) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_height)).append("\n").toString();
                    firstFaultyField = footField;
                }
            } else if (!ValueHelper.isTextEmpty(inchField)) {
                try {
                    if (Integer.parseInt(inchField.getText().toString()) == 0) {
                        alertMessage = getString(R.string.abnormal_height) + "\n";
                        firstFaultyField = footField;
                    }
                } catch (NumberFormatException e2) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_height)).append("\n").toString();
                    firstFaultyField = footField;
                }
            }
        }
        // Weight accepts a comma decimal through parseDecimal and fails only on 0 or unparsable
        // text.
        if (!ValueHelper.isTextEmpty(weightField)) {
            try {
                if (parseDecimal(weightField.getText().toString()) == 0) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_weight)).append("\n").toString();
                    if (firstFaultyField == null) {
                        firstFaultyField = weightField;
                    }
                }
            } catch (NumberFormatException e3) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_weight)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = weightField;
                }
            }
        }
        // Respiratory rate must be a non-zero whole number: "16" passes, "16.5" fails.
        if (!ValueHelper.isTextEmpty(respRateField)) {
            try {
                if (Integer.parseInt(respRateField.getText().toString()) == 0) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_resp)).append("\n").toString();
                    if (firstFaultyField == null) {
                        firstFaultyField = respRateField;
                    }
                }
            } catch (NumberFormatException e4) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_resp)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = respRateField;
                }
            }
        }
        // Filling any of systolic, diastolic or heart rate requires all three.
        if (!ValueHelper.isTextEmpty(sysField) || !ValueHelper.isTextEmpty(diaField) || !ValueHelper.isTextEmpty(heartBeatField)) {
            if (ValueHelper.isTextEmpty(sysField)) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = sysField;
                }
            } else if (ValueHelper.isTextEmpty(diaField)) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = diaField;
                }
            } else if (ValueHelper.isTextEmpty(heartBeatField)) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = heartBeatField;
                }
            } else {
                // Parsing stops at the first failure, and each path adds at most one blood
                // pressure line.
                double sysValue = 0;
                double diaValue = 0;
                int pulse = 0;
                boolean failed = false;
                try {
                    sysValue = parseDecimal(sysField.getText().toString());
                } catch (NumberFormatException e8) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                    if (firstFaultyField == null) {
                        firstFaultyField = sysField;
                    }
                    failed = true;
                }
                if (!failed) {
                    try {
                        diaValue = parseDecimal(diaField.getText().toString());
                    } catch (NumberFormatException e9) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                        if (firstFaultyField == null) {
                            firstFaultyField = sysField;
                        }
                        failed = true;
                    }
                }
                if (!failed) {
                    try {
                        pulse = Integer.parseInt(heartBeatField.getText().toString());
                    } catch (NumberFormatException e10) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                        if (firstFaultyField == null) {
                            firstFaultyField = sysField;
                        }
                        failed = true;
                    }
                }
                if (!failed) {
                    if (pulse == 0) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                        if (firstFaultyField == null) {
                            firstFaultyField = heartBeatField;
                        }
                    } else if (pressureUnit == TDLinkEnum.PressureUnit.mmHg) {
                        // In mmHg the truncated values must lie in 1 to 300 and systolic must
                        // exceed diastolic: 120/130 fails, 120/80 passes.
                        if (((int) sysValue) < 1 || ((int) sysValue) > 300) {
                            alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                            if (firstFaultyField == null) {
                                firstFaultyField = sysField;
                            }
                        } else if (((int) diaValue) < 1 || ((int) diaValue) > 300) {
                            alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                            if (firstFaultyField == null) {
                                firstFaultyField = diaField;
                            }
                        } else if (((int) sysValue) == 0 || sysValue <= diaValue) {
                            alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                            if (firstFaultyField == null) {
                                firstFaultyField = sysField;
                            }
                        } else if (((int) diaValue) == 0) {
                            alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                            if (firstFaultyField == null) {
                                firstFaultyField = diaField;
                            }
                        }
                    } else if (((float) sysValue) < 0.1f || ((float) sysValue) > 40f) {
                        // In kPa both values must lie in 0.1 to 40 as floats; this path checks the
                        // ranges only.
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                        if (firstFaultyField == null) {
                            firstFaultyField = sysField;
                        }
                    } else if (((float) diaValue) < 0.1f || ((float) diaValue) > 40f) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_bp)).append("\n").toString();
                        if (firstFaultyField == null) {
                            firstFaultyField = diaField;
                        }
                    }
                }
            }
        }
        ValueHelper.isTextEmpty(bgField);
        // Celsius compares the truncated value with 32 to 42, so 42.9 passes and 31.9 fails;
        // Fahrenheit compares the float with 89.6 to 107.6.
        if (!ValueHelper.isTextEmpty(tmField)) {
            try {
                doubleValue = parseDecimal(tmField.getText().toString());
                if (temperatureUnit == TDLinkEnum.TMUnit.c) {
                    if (((int) doubleValue) < 32 || ((int) doubleValue) > 42) {
                        alertMessage = alertMessage + getString(R.string.abnormal_tm) + "\n";
                        if (firstFaultyField == null) {
                            firstFaultyField = tmField;
                        }
                    }
                } else if (((float) doubleValue) < 89.6f || ((float) doubleValue) > 107.6f) {
                    alertMessage = alertMessage + getString(R.string.abnormal_tm) + "\n";
                    if (firstFaultyField == null) {
                        firstFaultyField = tmField;
                    }
                }
            } catch (NumberFormatException e33) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_tm)).append("\n").toString();
                if (firstFaultyField == null) {
                    firstFaultyField = tmField;
                }
            }
        }
        // SpO2 and its pulse are required together; the pulse must be a non-zero whole number and
        // the truncated SpO2 within 70 to 100, so 69.9 fails.
        if (!ValueHelper.isTextEmpty(spo2Field) || !ValueHelper.isTextEmpty(heartBeat2Field)) {
            if (ValueHelper.isTextEmpty(spo2Field)) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
            } else if (ValueHelper.isTextEmpty(heartBeat2Field)) {
                alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
            } else {
                double spo2Value = 0;
                int pulse2 = 0;
                boolean failed2 = false;
                try {
                    spo2Value = Double.parseDouble(spo2Field.getText().toString());
                } catch (NumberFormatException e38) {
                    alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
                    if (firstFaultyField == null) {
                        firstFaultyField = spo2Field;
                        failed2 = true;
                    }
                }
                if (!failed2) {
                    try {
                        pulse2 = Integer.parseInt(heartBeat2Field.getText().toString());
                    } catch (NumberFormatException e39) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
                        failed2 = true;
                    }
                }
                if (!failed2) {
                    if (pulse2 == 0) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
                    } else if (((int) spo2Value) < 70 || ((int) spo2Value) > 100) {
                        alertMessage = (new StringBuilder()).append(alertMessage).append(getString(R.string.abnormal_sp)).append("\n").toString();
                    }
                }
            }
        }
        // Removes only the last newline, so showMessage gets no empty final line.
        if (alertMessage.endsWith("\n")) {
            alertMessage = alertMessage.substring(0, alertMessage.length() - 1);
        }
        return alertMessage;
    }

    /**
     * Clears only the shown name, gender, birthday and avatar; the patient ID field keeps its
     * text. The empty tag makes onStop store no picture.
     */
    public void clearPatientInfo() {
        this.nameView.setText("");
        this.genderView.setText("");
        this.birthdayView.setText("");
        this.avatarView.setTag("");
        this.avatarView.setImageResource(R.drawable.ic_user);
    }

    /**
     * Reports unsaved input when the patient ID or any measurement field is filled. With all of
     * them empty, an empty nurse field gives false, and a filled one gives true only in custom URL
     * mode when it differs from lastNurseId. Example: custom mode, lastNurseId "N1", nurse "N2",
     * nothing else filled gives true.
     */
    public boolean hasUnsavedData() {
        boolean result = true;
        if (ValueHelper.isTextEmpty(patientIdField) && ValueHelper.isTextEmpty(footField) && ValueHelper.isTextEmpty(inchField) && ValueHelper.isTextEmpty(heightField) && ValueHelper.isTextEmpty(weightField) &&
                ValueHelper.isTextEmpty(respRateField) && ValueHelper.isTextEmpty(sysField) && ValueHelper.isTextEmpty(diaField) &&
                ValueHelper.isTextEmpty(heartBeatField) && ValueHelper.isTextEmpty(bgField) && ValueHelper.isTextEmpty(tmField) &&
                ValueHelper.isTextEmpty(spo2Field) && ValueHelper.isTextEmpty(spo2Field) && ValueHelper.isTextEmpty(heartBeat2Field) && ValueHelper.isTextEmpty(ketoneField) &&
                ValueHelper.isTextEmpty(hctField) && ValueHelper.isTextEmpty(hbField) && ValueHelper.isTextEmpty(cholField) &&
                ValueHelper.isTextEmpty(uaField)) {
            if (ValueHelper.isTextEmpty(patientIdField) && ValueHelper.isTextEmpty(nurseField)) {
                result = false;
            } else if (ValueHelper.isTextEmpty(patientIdField)) {
                // The inner test repeats the outer one, so this branch runs whenever the nurse
                // field is filled.
                result = !lastNurseId.equals(nurseField.getText().toString()) && isCustomTelehealthUrl;
            }
        }

        return result;
    }

    /**
     * Like hasUnsavedData but compares the nurse field with the stored NURSE_ID rather than
     * lastNurseId and ignores the URL mode; a matching nurse is left out of the loop by shortening
     * its length by one.
     */
    public boolean isFinished() {
        AEditText[] aEditTexts = new AEditText[]{this.patientIdField, this.footField, this.inchField, this.heightField, this.weightField, this.respRateField, this.tmField, this.spo2Field, this.heartBeat2Field, this.sysField, this.diaField, this.bgField, this.heartBeatField, this.ketoneField, this.hctField, this.hbField, this.cholField, this.uaField, this.nurseField};
        int length = aEditTexts.length;
        // The nurse field, last in the array, only counts when it differs from the saved one
        if (getStringPref("NURSE_ID").equals(nurseField.getText().toString())) {
            // Works because nurseField is the last array entry.
            length--;
        }

        for (int i = 0; i < length; i++) {
            if (!ValueHelper.isTextEmpty(aEditTexts[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts a comma as the decimal mark: "36,5" gives 36.5. A value with both marks, such as
     * "1,234.5", becomes "1.234.5" and throws NumberFormatException.
     */
    public final double parseDecimal(String value) {
        return Double.parseDouble(value.replace(",", "."));
    }

    /**
     * Returns 0 for a missing key or one whose text is not an integer.
     */
    public final int getIntPref(String pref) {
        int v = 0;
        if (BluetoothHelper.hasPreference(getActivity(), pref)) {
            try {
                v = Integer.valueOf(BluetoothHelper.getPreference(getActivity(), pref, Integer.valueOf(0)).toString()).intValue();
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    /**
     * Returns 0 for a missing key; unlike getIntPref, a non-numeric stored value throws.
     */
    public final long getLongPref(String pref) {
        long v = 0;
        if (BluetoothHelper.hasPreference(getActivity(), pref)) {
            v = Long.valueOf(BluetoothHelper.getPreference(getActivity(), pref, Long.valueOf(0)).toString()).longValue();
        }
        return v;
    }

    /**
     * Returns "" for a missing key, so callers compare and show the result without null checks.
     */
    public final String getStringPref(String pref) {
        String v = "";
        if (BluetoothHelper.hasPreference(getActivity(), pref)) {
            v = BluetoothHelper.getPreference(getActivity(), pref, "").toString();
        }
        return v;
    }

    /**
     * Window flag 16 is set when the argument equals View.VISIBLE and cleared when it equals
     * View.INVISIBLE; any other value only changes the progress bar's visibility.
     */
    public final void showProgress(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                requireActivity().getWindow().setFlags(16, 16);
                break;
            case View.INVISIBLE:
                requireActivity().getWindow().clearFlags(16);
                break;
        }
        this.progressBar.setVisibility(visibility);
    }

    /**
     * Non-empty text is Base64-decoded with default flags into the picture; empty text restores
     * the default icon. data must not be null.
     */
    public final void setAvatar(String data) {
        if (data.length() > 0) {
            byte[] decodedBytes = Base64.decode(data, 0);
            this.avatarView.setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));
            // The tag keeps the Base64 text, so onStop can store it and onStart can rebuild the picture from
            // it.
            this.avatarView.setTag(data);
            return;
        }
        this.avatarView.setImageResource(R.drawable.ic_user);
        this.avatarView.setTag("");
    }

    /**
     * Maps the expected patient keys to another schema when the first entry's PID is missing or
     * empty: PID to id, PName to vorname, PBirthday to bday, PAvatar unchanged, and PSex to "",
     * meaning no gender key. An empty array throws inside, is caught, and the key comes back
     * unchanged.
     */
    public String resolveJsonKey(String key, JSONArray array) {
        String newKey = key;
        try {
            if (array.getJSONObject(0).optString("PID").isEmpty()) {
                switch (key) {
                    case "PID":
                        newKey = "id";
                        break;
                    case "PName":
                        newKey = "vorname";
                        break;
                    case "PSex":
                        newKey = "";
                        break;
                    case "PBirthday":
                        newKey = "bday";
                        break;
                    case "PAvatar":
                        newKey = "PAvatar";
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newKey;
    }

    /**
     * Turns "0" and "1" into the localized labels; any other code gives "". code must not be null,
     * since a switch on a null String throws.
     */
    public final String genderLabel(String code) {
        int genderRes;
        String result = "";
        switch (code) {
            case "0":
                genderRes = R.string.male;
                break;
            case "1":
                genderRes = R.string.female;
                break;
            default:
                return result;
        }

        return getString(genderRes);
    }

    /**
     * Finds one patient in the stored list by ID and fills the header from that entry.
     */
    public final void loadCuraSoftPatient(String pid) {
        String data = BluetoothHelper.getPreference(getActivity(), "CURASOFT_PATIENTS", "").toString();

        try {
            // Parse the patient info
            String json = String.format("{\"CaseData\": %s}", data);
            // The stored text becomes the CaseData value, so it must be a JSON array to be
            // searched; a JSON object yields no array and only the progress state is reset, and
            // text that is not JSON throws.
            JSONObject jo = new JSONObject(json);
            JSONArray array = jo.optJSONArray("CaseData");
            if (array != null) {
                String patientKey = resolveJsonKey("PID", array);

                JSONObject patientJSON = null;
                for (int i = 0; i < array.length(); i += 1) {
                    String patientId;
                    JSONObject temp = array.getJSONObject(i);
                    patientId = temp.getString(patientKey);
                    // IDs match without regard to case and the first match wins; the field is then
                    // set to the stored spelling, so "p01" becomes "P01".
                    if (pid.equalsIgnoreCase(patientId)) {
                        patientJSON = temp;
                        break;
                    }
                }

                if (patientJSON != null) {
                    patientIdField.setText(patientJSON.getString(resolveJsonKey("PID", array)));

                    String nameKey = resolveJsonKey("PName", array);
                    String name = patientJSON.getString(nameKey);
                    // Under the other schema the shown name joins vorname and name with a space.
                    if (nameKey.equals("vorname")) {
                        name = String.format("%s %s", name, patientJSON.getString("name"));
                    }
                    nameView.setText(name);

                    String genderKey = resolveJsonKey("PSex", array);
                    String gender = "";
                    // With no gender key the gender text stays empty.
                    if (!genderKey.isEmpty()) {
                        gender = patientJSON.getString(genderKey);
                        gender = genderLabel(gender);
                    }
                    genderView.setText(gender);

                    String birthdayKey = resolveJsonKey("PBirthday", array);
                    String birthday = patientJSON.getString(birthdayKey);
                    birthdayView.setText(birthday);

                    // No avatar is read from the stored list, so setAvatar shows the default icon.
                    String avatar = "";
                    setAvatar(avatar);
                } else { // patient not found
                    // An unknown ID is shown in parentheses after the unknown-patient text, and
                    // the header is cleared.
                    showMessage(String.format("%s(%s)", getString(R.string.unknow_patient), patientIdField.getText().toString()));
                    clearPatientInfo();
                }
            }
            showProgress(4);
        } catch (JSONException e1) {
            // A JSON failure is rethrown unchecked, skipping the progress reset above.
            throw new RuntimeException(e1);
        }
    }
}
