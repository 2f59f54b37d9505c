/*
 * Shows one stored measurement record in a dialog that cannot be cancelled, and reports whether
 * the user chose to remove it or to close it. onCreate opens the writable database through the
 * helper, reads the demo-mode preference and the locale, and gets the record store. onStart then
 * reads the five unit preferences and loads the row whose id came in the arguments. It fills the
 * header and one section per measurement type, formatting values through formatMeasureValue,
 * formatMeterName and setDateText, and hides sections without a reading while showing placeholder
 * layouts in their place. Button clicks go to removeListener, which the caller sets.
 */
package app.dialogs.patient;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyrobex.tdlink.cs.R;

import app.net.tls.TeleHealthDbHelper;
import app.db.dao.MedicalRecordDao;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.telehealth.upload.MedicalRecordStore;
import com.cyrobex.tdlink.cs.interfaces.OnDialogFragmentResult;
import app.upload.model.MeterRecord;
import app.util.BluetoothHelper;
import com.cyrobex.tdlink.cs.util.DateUtils;
import com.cyrobex.tdlink.cs.util.MathUtils;
import com.cyrobex.tdlink.cs.util.MedicalRecordUtils;
import device.model.MeasureType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Expects an arguments bundle holding the record id and its list position; the views are bound in
 * onCreateView and filled in onStart, so the fill code relies on onCreateView having run first.
 */
public class MeasureRemoveFragment extends BaseDialogFragment {

    public ConstraintLayout rootLayout;
    public View dummyView;
    public TextView idText;
    public TextView nurseText;
    public TextView timeText;
    public TextView uploadStatusText;
    public TextView pidText;
    public TextView heightText;
    public TextView heightUnitText;
    public TextView weightText;
    public TextView weightUnitText;
    public TextView respRateText;
    public TextView bpTimeText;
    public TextView bpMeterText;
    public TextView bpResultText;
    public TextView bgTimeText;
    public TextView bgMeterText;
    public TextView bgResultText;
    public TextView wsTimeText;
    public TextView wsMeterText;
    public TextView wsResultText;
    public TextView tmTimeText;
    public TextView tmMeterText;
    public TextView tmResultText;
    public TextView poTimeText;
    public TextView poMeterText;
    public TextView poResultText;
    public ImageButton removeButton;
    public ImageButton closeButton;
    public LinearLayout bpLayout;
    public LinearLayout bgLayout;
    public LinearLayout wsLayout;
    public LinearLayout tmLayout;
    public LinearLayout poLayout;
    public LinearLayout dummyLayout1;
    public LinearLayout dummyLayout2;
    public LinearLayout dummyLayout3;
    public LinearLayout dummyLayout4;

    public Locale locale;
    public MedicalRecordStore repository;
    public TeleHealthDbHelper dbHelper;
    public SQLiteDatabase database;
    /**
     * Database _id of the record, read from the arguments in onStart and passed back as text
     * through removeListener.
     */
    public int measureId;
    /**
     * Zero-based position of the record in the caller's list; it is shown one-based, so position 0
     * displays as 1.
     */
    public int position;
    /**
     * Read from the DEMO_MODE preference in onCreate; it selects isdemo = 1 or 0 in the load
     * query, so a demo record is found only while demo mode is on.
     */
    public boolean demoMode;
    /**
     * Row loaded in onStart; every view filled in onStart reads from it.
     */
    public MeterRecord record;

    /**
     * Display units, read from preferences at each onStart; a stored "0" picks the first unit of
     * each pair and any other value picks the second. formatMeasureValue reads these fields, so it
     * gives the chosen units only after onStart has set them.
     */
    public TDLinkEnum.HeightUnit heightUnit;
    public TDLinkEnum.PressureUnit pressureUnit;
    public TDLinkEnum.GlucoseUnit glucoseUnit;
    public TDLinkEnum.WeightUnit weightUnit;
    public TDLinkEnum.TMUnit temperatureUnit;

    /**
     * Set by the caller; when it is null, clicks on either button do nothing.
     */
    public OnDialogFragmentResult removeListener;

    @Override
    public void onStart() {
        super.onStart();
        // Preferences are read again on every start, so a unit change made elsewhere shows the
        // next time the dialog starts.
        heightUnit = BluetoothHelper.getPreference(getActivity(), "HEIGHT_UNIT", "0").equals("0") ? TDLinkEnum.HeightUnit.cm : TDLinkEnum.HeightUnit.inch;
        pressureUnit = BluetoothHelper.getPreference(getActivity(), "PRESSURE_UNIT", "0").equals("0") ? TDLinkEnum.PressureUnit.mmHg : TDLinkEnum.PressureUnit.Kpa;
        glucoseUnit = BluetoothHelper.getPreference(getActivity(), "GLUCOSE_UNIT", "0").equals("0") ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        weightUnit = BluetoothHelper.getPreference(getActivity(), "WEIGHT_UNIT", "0").equals("0") ? TDLinkEnum.WeightUnit.kg : TDLinkEnum.WeightUnit.lb;
        temperatureUnit = BluetoothHelper.getPreference(getActivity(), "TM_UNIT", "0").equals("0") ? TDLinkEnum.TMUnit.c : TDLinkEnum.TMUnit.f;

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent id or position reads as 0.
            measureId = bundle.getInt("MeasureRemoveFragmentMeasureId");
            position = bundle.getInt("MeasureRemoveFragmentPosition");

            // load the selected record
            MedicalRecordDao dao = repository.recordDao;
            String id = String.valueOf(measureId);
            ArrayList<String> args = new ArrayList<>();
            // The column list comes from the DAO itself and is joined into the SELECT clause.
            String columns = dao.joinColumns(dao.getColumnNames());
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT " + columns);
            sql.append(" FROM all_medical_record");
            // WHERE 1 = 1 lets every later filter begin with AND, whatever filters follow.
            sql.append(" WHERE 1 = 1 ");
            sql.append(" AND isdemo = ? ");
            args.add(demoMode ? "1" : "0");
            // String.valueOf of an int is never empty, so the _id filter is always appended; both
            // filters are bound as ? arguments in the order they were added.
            if (!TextUtils.isEmpty(id)) {
                sql.append(" AND _id = ? ");
                args.add(id);
            }
            Cursor cursor = dao.rawQuery(sql.toString(), args);
            // Moves to the first matching row before toRecord reads it; the cursor is closed right
            // after conversion, so only the MeterRecord is kept.
            cursor.moveToFirst();
            MeterRecord loaded = dao.toRecord(cursor);
            cursor.close();
            record = loaded;
        }

        idText.setText(String.valueOf(position + 1));
        setDateText(timeText, record.stampB);
        nurseText.setText(record.textL);
        // A countS of 0 marks the record as not uploaded; any other value shows the uploaded text
        // and color.
        uploadStatusText.setText(record.countS == 0 ? R.string.not_upload : R.string.uploaded);
        uploadStatusText.setTextColor(record.countS == 0 ? getResources().getColor(R.color.not_uploaded) : getResources().getColor(R.color.uploaded));
        pidText.setText(record.textM);

        // A height of 0 or less counts as missing and shows dashes laid out for the chosen unit.
        if (record.measureN > 0) {
            String heightValue;
            switch (heightUnit) {
                case cm:
                    heightValue = MathUtils.convertValueToString(record.measureN, "#0.0");
                    break;
                case inch:
                    // centimetres shown as feet and inches
                    double feet = record.measureN / 12.0 / 2.54;
                    heightValue = (int) Math.floor(feet) + " " + getString(R.string.ft)
                            + (int) Math.floor((feet - Math.floor(feet)) * 12.0) + " " + getString(R.string.in);
                    break;
                default:
                    heightValue = "";
                    break;
            }
            heightText.setText(heightValue);
        } else {
            if (heightUnit == TDLinkEnum.HeightUnit.cm) {
                heightText.setText("-- ");
            } else {
                heightText.setText("-- " + getString(R.string.ft) + "-- " + getString(R.string.in));
            }
        }
        // The separate unit label shows only for centimetres, because the feet-and-inches text
        // carries its own units; INVISIBLE keeps the label's space in the layout.
        heightUnitText.setVisibility(heightUnit == TDLinkEnum.HeightUnit.cm ? View.VISIBLE : View.INVISIBLE);

        // The same amounta value also decides whether the weight-scale section further down is
        // shown.
        if (record.amounta > 0) {
            weightText.setText(formatMeasureValue(MeasureType.BodyWeight, record.amounta));
        } else {
            weightText.setText("-- ");
        }
        weightUnitText.setText(weightUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);

        if (record.stampO > 0) {
            // The value is truncated to an int, so 16.9 shows as 16.
            respRateText.setText(String.valueOf((int) record.stampO));
        } else {
            respRateText.setText("-- ");
        }

        // Counts the measurement sections that stay visible; the placeholder layouts below use it
        // to fill the unused slots.
        int measureItemCount = 0;
        // The blood pressure section appears only when measureP is positive; measureQ and the
        // pulse in measureR are shown without checks of their own, and the pulse is truncated to
        // an int.
        if (record.measureP > 0) {
            measureItemCount++;
            setDateText(bpTimeText, record.stampC);
            // Meter names are upper-cased before formatMeterName, so a manual entry written in any
            // letter case prints as blank.
            bpMeterText.setText(formatMeterName(String.valueOf(record.textA).toUpperCase()));
            String bpValue = getString(R.string.bp) + ": " + formatMeasureValue(MeasureType.BP, record.measureP)
                    + "/" + formatMeasureValue(MeasureType.BP, record.measureQ)
                    + " " + getString(pressureUnit == TDLinkEnum.PressureUnit.mmHg ? R.string.mmhg : R.string.kpa)
                    + ", \n" + getString(R.string.pulse) + ": ";
            bpValue = bpValue + (int) record.measureR + " " + getString(R.string.beats_min);
            bpResultText.setText(bpValue);
        } else {
            bpLayout.setVisibility(View.GONE);
        }

        if (record.measureU > 0) {
            measureItemCount++;
            setDateText(bgTimeText, record.stampD);
            bgMeterText.setText(formatMeterName(String.valueOf(record.textB).toUpperCase()));
            String bgValue = getString(R.string.bg) + ": " + formatMeasureValue(MeasureType.BG, record.measureU)
                    + " " + getString(glucoseUnit == TDLinkEnum.GlucoseUnit.mgdL ? R.string.mg_dl : R.string.mmol_l);
            bgResultText.setText(bgValue);
        } else {
            bgLayout.setVisibility(View.GONE);
        }

        if (record.amounta > 0) {
            measureItemCount++;
            setDateText(wsTimeText, record.stampE);
            wsMeterText.setText(formatMeterName(String.valueOf(record.textC).toUpperCase()));
            String wsValue = getString(R.string.weight) + ": " + formatMeasureValue(MeasureType.BodyWeight, record.amounta)
                    + " " + getString(weightUnit == TDLinkEnum.WeightUnit.kg ? R.string.kg : R.string.lb);
            wsResultText.setText(wsValue);
        } else {
            wsLayout.setVisibility(View.GONE);
        }

        if (record.amountf > 0) {
            measureItemCount++;
            setDateText(tmTimeText, record.stampF);
            tmMeterText.setText(formatMeterName(String.valueOf(record.textD).toUpperCase()));
            String tmValue = getString(R.string.tm) + ": " + formatMeasureValue(MeasureType.Ear, record.amountf)
                    + " " + getString(temperatureUnit == TDLinkEnum.TMUnit.c ? R.string.temperature_unit : R.string.temperature_unit2);
            tmResultText.setText(tmValue);
        } else {
            tmLayout.setVisibility(View.GONE);
        }

        if (record.amountk > 0) {
            measureItemCount++;
            setDateText(poTimeText, record.stampG);
            poMeterText.setText(formatMeterName(String.valueOf(record.textE).toUpperCase()));
            // The percent string follows the value directly with no space; the pulse comes from
            // amountl and is truncated to an int.
            String poValue = getString(R.string.sp) + ": " + formatMeasureValue(MeasureType.SpO2, record.amountk)
                    + getString(R.string.percent) + ", " + getString(R.string.pulse) + ": ";
            poValue = poValue + (int) record.amountl + " " + getString(R.string.beats_min);
            poResultText.setText(poValue);
        } else {
            poLayout.setVisibility(View.GONE);
        }

        // Each missing section reveals one more placeholder. With 2 sections visible, 2 < 4 and 2
        // < 3 hold, so dummyLayout1 and dummyLayout2 show; with none visible, all four show. These
        // checks only set VISIBLE and never hide a placeholder.
        if (measureItemCount < 4) {
            dummyLayout1.setVisibility(View.VISIBLE);
        }

        if (measureItemCount < 3) {
            dummyLayout2.setVisibility(View.VISIBLE);
        }

        if (measureItemCount < 2) {
            dummyLayout3.setVisibility(View.VISIBLE);
        }

        if (measureItemCount < 1) {
            dummyLayout4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a raw stored value into display text in the unit chosen in onStart, picking the branch
     * by the ordinal of type. An ordinal with no case returns an empty string.
     */
    public final String formatMeasureValue(MeasureType type, double value) {
        String formattedValue = "";

        switch (type.ordinal()) {
            case 0:
                // glucose, with out-of-range readings shown as high / low
                if (value > 600) {
                    formattedValue = getString(R.string.record_high);
                } else if (value < 20) {
                    formattedValue = getString(R.string.record_low);
                } else {
                    switch (glucoseUnit) {
                        case mgdL:
                            formattedValue = MathUtils.convertValueToString(value, "###");
                            break;
                        case mmolL:
                            value = MedicalRecordUtils.convertMgdlToMmol(value);
                            formattedValue = MathUtils.convertValueToString(value, "#0.0");
                            break;
                    }
                }
                break;
            case 1:
                // blood pressure
                switch (pressureUnit) {
                    case mmHg:
                        formattedValue = MathUtils.convertValueToString(value, "###");
                        break;
                    case Kpa:
                        value = MedicalRecordUtils.convertMmhgToKpa(value);
                        formattedValue = MathUtils.convertValueToString(value, "#0.0");
                        break;
                }
                break;
            case 2:
            // Ordinals 2 and 3 share the temperature formatting; only Fahrenheit converts the
            // value, and both units print one decimal.
            case 3:
                // temperature
                switch (temperatureUnit) {
                    case c:
                        formattedValue = MathUtils.convertValueToString(value, "#0.0");
                        break;
                    case f:
                        value = MedicalRecordUtils.convertCToF(value);
                        formattedValue = MathUtils.convertValueToString(value, "#0.0");
                        break;
                }
                break;
            case 9:
                // Truncates to a whole number with no unit conversion.
                formattedValue = String.valueOf((int) value);
                break;
            case 10:
                // body weight
                switch (weightUnit) {
                    case kg:
                        // Kilograms use the pattern ##0.0, while pounds use #0.0 after conversion.
                        formattedValue = MathUtils.convertValueToString(value, "##0.0");
                        break;
                    case lb:
                        value = MedicalRecordUtils.convertKgToLb(value);
                        formattedValue = MathUtils.convertValueToString(value, "#0.0");
                        break;
                }
                break;
        }

        return formattedValue;
    }

    /**
     * Only the exact text MANUAL is blanked, which is why callers upper-case names first; every
     * other name passes through unchanged.
     */
    public final String formatMeterName(String name) {
        String formattedName = name;
        if (formattedName.equals("MANUAL")) {
            formattedName = "";
        }
        return formattedName;
    }

    /**
     * time is in epoch milliseconds; the Calendar only turns it into a Date for DateUtils, which
     * formats it with the locale captured in onCreate.
     */
    public final void setDateText(TextView textView, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        textView.setText(DateUtils.getDateString(getActivity(), locale, cal.getTime(), true, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so a back press or a touch outside does not close the dialog.
        setCancelable(false);
        dbHelper = TeleHealthDbHelper.getInstance(getActivity());
        // The writable database is handed to MedicalRecordStore, and onStart reads through the
        // store's recordDao, so this setup must finish before onStart.
        database = dbHelper.getWritableDatabase();
        // The preference is turned into a string and parsed, so any value other than "true"
        // (ignoring case) counts as off.
        demoMode = Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "DEMO_MODE", false).toString());
        locale = getResources().getConfiguration().locale;
        repository = MedicalRecordStore.getInstance(database, demoMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.remove_measure, container, false);
        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.root_layout);
        dummyView = rootView.findViewById(R.id.v_dummy);
        idText = (TextView) rootView.findViewById(R.id.tv_id);
        nurseText = (TextView) rootView.findViewById(R.id.tv_nurse);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        uploadStatusText = (TextView) rootView.findViewById(R.id.tv_upload_status);
        pidText = (TextView) rootView.findViewById(R.id.tv_pid);
        heightText = (TextView) rootView.findViewById(R.id.tv_height);
        heightUnitText = (TextView) rootView.findViewById(R.id.tv_height_unit);
        weightText = (TextView) rootView.findViewById(R.id.tv_weight);
        weightUnitText = (TextView) rootView.findViewById(R.id.tv_weight_unit);
        respRateText = (TextView) rootView.findViewById(R.id.tv_resp_rate);
        bpTimeText = (TextView) rootView.findViewById(R.id.tv_bp_time);
        bpMeterText = (TextView) rootView.findViewById(R.id.tv_bp_meter);
        bpResultText = (TextView) rootView.findViewById(R.id.tv_bp_result);
        bgTimeText = (TextView) rootView.findViewById(R.id.tv_bg_time);
        bgMeterText = (TextView) rootView.findViewById(R.id.tv_bg_meter);
        bgResultText = (TextView) rootView.findViewById(R.id.tv_bg_result);
        wsTimeText = (TextView) rootView.findViewById(R.id.tv_ws_time);
        wsMeterText = (TextView) rootView.findViewById(R.id.tv_ws_meter);
        wsResultText = (TextView) rootView.findViewById(R.id.tv_ws_result);
        tmTimeText = (TextView) rootView.findViewById(R.id.tv_tm_time);
        tmMeterText = (TextView) rootView.findViewById(R.id.tv_tm_meter);
        tmResultText = (TextView) rootView.findViewById(R.id.tv_tm_result);
        poTimeText = (TextView) rootView.findViewById(R.id.tv_po_time);
        poMeterText = (TextView) rootView.findViewById(R.id.tv_po_meter);
        poResultText = (TextView) rootView.findViewById(R.id.tv_po_result);
        removeButton = (ImageButton) rootView.findViewById(R.id.btn_remove);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        bpLayout = (LinearLayout) rootView.findViewById(R.id.ll_bp);
        bgLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg);
        wsLayout = (LinearLayout) rootView.findViewById(R.id.ll_ws);
        tmLayout = (LinearLayout) rootView.findViewById(R.id.ll_tm);
        poLayout = (LinearLayout) rootView.findViewById(R.id.ll_po);

        dummyLayout1 = rootView.findViewById(R.id.ll_dummy1);
        dummyLayout2 = rootView.findViewById(R.id.ll_dummy2);
        dummyLayout3 = rootView.findViewById(R.id.ll_dummy3);
        dummyLayout4 = rootView.findViewById(R.id.ll_dummy4);
        LinearLayout dummyLayout5 = rootView.findViewById(R.id.ll_dummy5);

        // The root takes focus so that its key listener receives key events while the dialog is
        // shown.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        rootLayout.setOnKeyListener(keyListener);

        closeButton.setOnClickListener(clickListener);
        removeButton.setOnClickListener(clickListener);

        // dummyView is hidden when the device has an on-screen navigation bar. The system bool
        // config_showNavigationBar decides this when it exists. getIdentifier returns 0 when it
        // does not, and the device then counts as having a navigation bar only if it has neither a
        // permanent menu key nor a hardware back key.
        if (dummyView != null) {
            Context ctx = getActivity();
            Resources res = ctx.getResources();
            int resourceId = res.getIdentifier("config_showNavigationBar", "bool",
                    "android");
            boolean hasSoftNavbar;

            if (resourceId > 0) {
                hasSoftNavbar = res.getBoolean(resourceId);
            } else {
                ViewConfiguration vc = ViewConfiguration.get(ctx);
                hasSoftNavbar = !vc.hasPermanentMenuKey()
                        && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            }

            if (hasSoftNavbar) {
                dummyView.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Both buttons share this listener, and the second argument is true only for the remove
     * button. The id and the displayed time, nurse and upload-status strings are passed back, so
     * they carry what onStart wrote into the views.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (removeListener != null) {
                removeListener.onResult(getDialog(), view.getId() == R.id.btn_remove,
                        String.valueOf(measureId), timeText.getText().toString(),
                        nurseText.getText().toString(), uploadStatusText.getText().toString());
            }
        }
    };

    // consumes every key except home and power
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return false;

                case KeyEvent.KEYCODE_POWER:
                    return false;

                default:
                    return true;
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }
}
