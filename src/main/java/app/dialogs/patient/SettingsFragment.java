/*
 * Implements a settings screen that keeps every editable value as a string in the `settings` map
 * and compares it against the `savedSettings` snapshot to detect unsaved changes. onCreate must
 * run first, because it builds the ConfigStore used by onCreateView and by save. onCreateView
 * loads preferences into `settings`, paints each toggle pair by calling `unitToggleListener`
 * directly, and then takes the baseline snapshot. Toggles, the two wheel pickers and the URL
 * field's IME-back handler only edit `settings`. The save listener validates those values, writes
 * them to preferences through BluetoothHelper and to the ConfigStore, and then re-snapshots.
 * tryNavigate and showConfirmDialog decide whether the user may leave the screen by calling
 * isModified.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ImportMeterRecordService;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.DbConst;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.widget.actionsheet.AutoLogoutTimeoutWheelButton;
import com.cyrobex.tdlink.cs.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import app.meter.dialog.MeterPairingDialog;
import app.meter.pairing.MeterSettingFragment;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.upload.model.PendingUpload;
import app.util.BluetoothHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Nearly all fields are public and assigned in onCreateView. The listener fields dereference those
 * views and `settings`, so none of them may fire before onCreateView has returned.
 */
public class SettingsFragment extends Fragment {
    public View groupIdView;
    public AEditText groupIdEdit;
    public ImageButton saveButton;
    /**
     * Set back to false by both buttons of the confirm dialog in showConfirmDialog.
     */
    public boolean exitPending;
    /**
     * Obtained in onCreate. Its writable database is handed to ConfigStore.getInstance together
     * with the demo-mode flag.
     */
    public TeleHealthDbHelper dbHelper;
    public SQLiteDatabase database;
    public Button uploadYesButton;
    public Button uploadNoButton;
    public Button delAfterImportYesButton;
    public Button delAfterImportNoButton;
    public Button delAfterUploadYesButton;
    public Button delAfterUploadNoButton;
    public Button heightYesButton;
    public Button heightNoButton;
    public Button weightYesButton;
    public Button weightNoButton;
    public Button bpYesButton;
    public Button bpNoButton;
    public Button bgYesButton;
    public Button bgNoButton;
    public Button tmYesButton;
    public Button tmNoButton;
    public Button ketoneYesButton;
    public Button ketoneNoButton;
    public Button cholYesButton;
    public Button cholNoButton;
    public Button uaYesButton;
    public Button uaNoButton;
    public Button meterButton;
    public LinearLayout autoUploadLayout;
    public Button importButton;
    public TextView logoutUrlLabel;

    /**
     * Lists the view ids of the upload, delete, height, weight, pressure, glucose and tm toggles,
     * plus the meter, import and save controls. The list includes et_groupid, which is the group
     * id edit field rather than a button, and it leaves out the ketone, cholesterol and ua pairs.
     */
    public static final int[] buttonIds = { R.id.btn_upload_yes, R.id.btn_upload_no, R.id.et_groupid, R.id.btn_del_after_import_yes, R.id.btn_del_after_import_no,
            R.id.btn_delete_after_upload_yes, R.id.btn_delete_after_upload_no, R.id.btn_height_yes, R.id.btn_height_no, R.id.btn_weight_yes, R.id.btn_weight_no,
            R.id.btn_bp_yes, R.id.btn_bp_no, R.id.btn_bg_yes, R.id.btn_bg_no, R.id.btn_tm_yes, R.id.btn_tm_no, R.id.btn_meter, R.id.btn_import, R.id.btn_save };

    public TeleHealthWheelButton telehealthUrlButton;
    public AutoLogoutTimeoutWheelButton autoLogoutButton;

    /**
     * Holds the working values the user is editing. Toggle keys hold "0" for the Yes side and "1"
     * for the No side. AUTO_LOGOUT_TIMEOUT holds the wheel index as text. The URL, site name and
     * group id are held as text.
     */
    public HashMap<String, String> settings;
    /**
     * Holds the baseline against which isModified compares. snapshotSettings always replaces this
     * map with a new one, so changes made to `settings` later never leak into the baseline.
     */
    public HashMap<String, String> savedSettings;
    /**
     * Receives a subset of the values on save, through saveConfig. In onCreateView it also
     * supplies the list of selectable sites.
     */
    public ConfigStore settingsRepository;
    /**
     * Holds the most recently shown confirm or validation dialog. A new dialog replaces it on each
     * showConfirmDialog call.
     */
    public SaveAndExitDialogFragment savedExitDialog;

    /**
     * Assigned by openMeterDialog just before the dialog is shown.
     */
    public MeterSettingFragment meterDialog;

    /**
     * Created anew on each click of the import button. It is stored here so that onStop can
     * dismiss it.
     */
    public MeterPairingDialog progressDialog;
    /**
     * Holds the selectable sites. In each entry, `title` is the display name shown on the URL
     * button and `text` is the URL stored in settings; the two lookups in this class map between
     * them in opposite directions.
     */
    public List<PendingUpload> telehealthSites;

    /**
     * The group id typed into the field does not reach `settings` through this watcher. It is
     * copied from the field text in isModified and read directly by the save listener.
     */
    public TextWatcher groupIdWatcher =new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            BluetoothHelper.getPreference(getActivity(),"GROUP_ID","").toString();
        }
    };

    /**
     * Acts only on the Back state, by navigating up to ItemListActivity. For the Tab state, the
     * tab change is reported through onMeasureResult in showConfirmDialog, not here.
     */
    public final void handleNavigation(TDLinkEnum.LeavePageState style) {
        if (style == TDLinkEnum.LeavePageState.Back) {
            getActivity().navigateUpTo(new Intent(getActivity(), ItemListActivity.class));
        }
    }
    /**
     * When the group id field loses focus, focus moves to the save button, which is also the
     * field's next-focus-down target. IME back only clears focus and writes nothing to `settings`;
     * isModified picks up the text later.
     */
    public AEditText.OnEditTextImeBackListener groupIdImeListener = new AEditText.OnEditTextImeBackListener() {
        @Override
        public void onFocusChanged(AEditText editText, boolean hasFocus, int id,Rect previouslyFocusedRect) {
            if (!hasFocus) {
                editText.clearFocus();
                saveButton.requestFocus();
            }
        }
        @Override
        public void onImeBack(AEditText editText,String text) {
            editText.clearFocus();
        }
    };

    /**
     * Reveals the group id row only when it is INVISIBLE, which is the state the site picker
     * leaves it in. A row that onCreateView set to GONE for a non-custom URL is not matched, so it
     * stays hidden.
     */
    public View.OnClickListener autoUploadClickListener = new View.OnClickListener() { //업로드 텔레 헬스 펼치기
        public void onClick(View view) {
            if(view.getId()==R.id.ll_auto_upload) {
                if (groupIdView.getVisibility()==View.INVISIBLE) {
                    groupIdView.setVisibility(View.VISIBLE);
                    groupIdEdit.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Handles every Yes/No pair. The Yes button writes "0" and the No button writes "1" under that
     * pair's key, and the chosen button gets the toggle drawable with white text while its partner
     * gets toggle2 with black text. onCreateView and onImeBack also call this listener directly to
     * repaint a pair. For example, a stored WEIGHT_UNIT of "1" leads to onClick(weightNoButton),
     * which writes "1" again and paints No as selected.
     */
    public View.OnClickListener unitToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ketone_yes: //yes 버튼
                    settings.put("KETONE_UNIT", "0"); //단위
                    ketoneYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    ketoneNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    ketoneYesButton.setTextColor(Color.WHITE);
                    ketoneNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_ketone_no:
                    settings.put("KETONE_UNIT", "1");
                    ketoneNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    ketoneYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    ketoneNoButton.setTextColor(Color.WHITE);
                    ketoneYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_chol_yes:
                    settings.put("CHOL_UNIT", "0");
                    cholYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    cholNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    cholYesButton.setTextColor(Color.WHITE);
                    cholNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_chol_no:
                    settings.put("CHOL_UNIT", "1");
                    cholNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    cholYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    cholNoButton.setTextColor(Color.WHITE);
                    cholYesButton.setTextColor(Color.BLACK);

                    break;
                case R.id.btn_ua_yes:
                    settings.put("UA_UNIT", "0");
                    uaYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    uaNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    uaYesButton.setTextColor(Color.WHITE);
                    uaNoButton.setTextColor(Color.BLACK);

                    break;
                case R.id.btn_ua_no:
                    settings.put("UA_UNIT", "1");
                    uaNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    uaYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    uaNoButton.setTextColor(Color.WHITE);
                    uaYesButton.setTextColor(Color.BLACK);

                    break;
                // The meter button only opens the meter dialog and writes nothing to `settings`.
                case R.id.btn_meter:
                    openMeterDialog(SettingsFragment.this);

                    break;

                // AUTO_UPLOAD uses the same encoding as the unit pairs: "0" means upload is on.
                // The save validation tests for "0" together with an empty URL.
                case R.id.btn_upload_yes:
                    settings.put("AUTO_UPLOAD", "0");
                    uploadYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    uploadNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    uploadYesButton.setTextColor(Color.WHITE);
                    uploadNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_upload_no:
                    settings.put("AUTO_UPLOAD", "1");
                    uploadNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    uploadYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    //업로드 off시 url 화면 초기화
                    if(TextUtils.isEmpty(telehealthUrlButton.getText().toString())){
                        telehealthUrlButton.setBackgroundResource(R.drawable.block_text_01);
                    }
                    uploadNoButton.setTextColor(Color.WHITE);
                    uploadYesButton.setTextColor(Color.BLACK);

                    break;
                case R.id.btn_height_yes:
                    settings.put("HEIGHT_UNIT", "0");
                    heightYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    heightNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    heightYesButton.setTextColor(Color.WHITE);
                    heightNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_height_no:
                    settings.put("HEIGHT_UNIT", "1");
                    heightNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    heightYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    heightNoButton.setTextColor(Color.WHITE);
                    heightYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_weight_yes:
                    settings.put("WEIGHT_UNIT", "0");
                    weightYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    weightNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    weightYesButton.setTextColor(Color.WHITE);
                    weightNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_weight_no:
                    settings.put("WEIGHT_UNIT", "1");
                    weightNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    weightYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    weightNoButton.setTextColor(Color.WHITE);
                    weightYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bp_yes:
                    settings.put("PRESSURE_UNIT", "0");
                    bpYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    bpNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    bpYesButton.setTextColor(Color.WHITE);
                    bpNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bp_no:
                    settings.put("PRESSURE_UNIT", "1");
                    bpNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    bpYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    bpNoButton.setTextColor(Color.WHITE);
                    bpYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bg_yes:
                    settings.put("GLUCOSE_UNIT", "0");
                    bgYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    bgNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    bgYesButton.setTextColor(Color.WHITE);
                    bgNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bg_no:
                    settings.put("GLUCOSE_UNIT", "1");
                    bgNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    bgYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    bgNoButton.setTextColor(Color.WHITE);
                    bgYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_tm_yes:
                    settings.put("TM_UNIT", "0");
                    tmYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    tmNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    tmYesButton.setTextColor(Color.WHITE);
                    tmNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_tm_no:
                    settings.put("TM_UNIT", "1");
                    tmNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    tmYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    tmNoButton.setTextColor(Color.WHITE);
                    tmYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_delete_after_upload_yes: //delete after upload yes
                    settings.put("DEL_AFTER_UPLOAD", "0");
                    delAfterUploadYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    delAfterUploadNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    delAfterUploadYesButton.setTextColor(Color.WHITE);
                    delAfterUploadNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_delete_after_upload_no:
                    settings.put("DEL_AFTER_UPLOAD", "1");
                    delAfterUploadNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    delAfterUploadYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    delAfterUploadNoButton.setTextColor(Color.WHITE);
                    delAfterUploadYesButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_del_after_import_yes:
                    settings.put("DEL_AFTER_IMPORT", "0");
                    delAfterImportYesButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    delAfterImportNoButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    delAfterImportYesButton.setTextColor(Color.WHITE);
                    delAfterImportNoButton.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_del_after_import_no:
                    settings.put("DEL_AFTER_IMPORT", "1");
                    delAfterImportNoButton.setBackgroundResource(R.drawable.drawable_button_toggle);
                    delAfterImportYesButton.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    delAfterImportNoButton.setTextColor(Color.WHITE);
                    delAfterImportYesButton.setTextColor(Color.BLACK);
                    break;
            }
        }
    };

    /**
     * Resets ImportMeterRecordService.lastState to 0 before the pairing dialog appears.
     */
    public View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImportMeterRecordService.lastState=0;
            progressDialog=new MeterPairingDialog(getActivity());
            // requestWindowFeature has to come before show, because window features cannot be
            // changed once the dialog's content is installed.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.show();
        }
    };



    /**
     * Runs validation, the preference writes and the repository write only when isModified reports
     * a change. The "saved" notice, the logout-timer reset and the urlCustomOff navigation run on
     * every click that passes validation, including clicks with nothing to save.
     */
    public View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // switched from a custom URL back to a listed site
            boolean urlCustomOff = savedSettings.get("IS_CUSTOM_TELEHEALTH_URL").equals("1")
                    && settings.get("IS_CUSTOM_TELEHEALTH_URL").equals("0");
            // urlCustomOff has to be computed before this call. isModified can commit a
            // focused URL through onImeBack, which sets the custom flag to 1. The snapshots below
            // also overwrite savedSettings, so reading the flag later would miss the switch.
            if (isModified()) { //저장되있는 값 변경 유/무
                int message = 0;
                String url = settings.get("TELEHEALTH_URL");

                boolean isCustomUrl = settings.get("IS_CUSTOM_TELEHEALTH_URL").equals("1");

                // This check reads the button's visible text rather than settings. In listed-site
                // mode that text is the site title.
                if (settings.get("AUTO_UPLOAD").equals("0") && TextUtils.isEmpty(telehealthUrlButton.getText().toString())) {
                    message = -1;
                } else if (isCustomUrl && !TextUtils.isEmpty(telehealthUrlButton.getText().toString()) && TextUtils.isEmpty(groupIdEdit.getText().toString())) {
                    message = -2;
                } else if (!TextUtils.isEmpty(url) && !url.contains("http://") && !url.contains("https://")) {
                    message = -3;
                }

                // Each failure shows a one-button dialog (object -1) and returns before anything
                // is written. `settings` keeps the edits that isModified just synced, and
                // `savedSettings` is left unchanged.
                if (message == -1) {
                    showConfirmDialog(null, getString(R.string.upload_message_url_is_empty), -1);
                    return;
                } else if (message == -2) {
                    showConfirmDialog(null, getString(R.string.group_id_enter), -1);
                    return;
                } else if (message == -3) {
                    showConfirmDialog(null, getString(R.string.url_error), -1);
                    return;
                }

                // Read from the field itself. isModified has already copied the same text into
                // settings.
                String groupId = groupIdEdit.getText().toString();


                // a new URL or site name resets the last upload time
                if (!settings.get("TELEHEALTH_URL").toString().equals(savedSettings.get("TELEHEALTH_URL").toString())) {
                    BluetoothHelper.putPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
                    BluetoothHelper.putPreference(getActivity(), "TELEHEALTH_URL", settings.get("TELEHEALTH_URL").toString());
                }


                // Checked separately from the URL. Switching between two listed sites that share a
                // URL still resets LAST_UPLOAD_TIME when the site name differs.
                if (!settings.get("TELEHEALTH_SITE_NAME").toString().equals(savedSettings.get("TELEHEALTH_SITE_NAME").toString())) {
                    BluetoothHelper.putPreference(getActivity(), "LAST_UPLOAD_TIME", 0L);
                    BluetoothHelper.putPreference(getActivity(), "TELEHEALTH_SITE_NAME", settings.get("TELEHEALTH_SITE_NAME").toString());
                }


                // IS_CUSTOM_TELEHEALTH_URL is stored as a boolean and the other keys as strings,
                // matching how onCreateView reads them back with Boolean.valueOf and toString.
                BluetoothHelper.putPreference(getActivity(), "AUTO_UPLOAD", settings.get("AUTO_UPLOAD"));
                BluetoothHelper.putPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", settings.get("IS_CUSTOM_TELEHEALTH_URL").toString().equals("1"));
                BluetoothHelper.putPreference(getActivity(), "AUTO_LOGOUT_TIMEOUT", settings.get("AUTO_LOGOUT_TIMEOUT"));
                BluetoothHelper.putPreference(getActivity(), "DEL_AFTER_IMPORT", settings.get("DEL_AFTER_IMPORT"));
                BluetoothHelper.putPreference(getActivity(), "DEL_AFTER_UPLOAD", settings.get("DEL_AFTER_UPLOAD"));
                BluetoothHelper.putPreference(getActivity(), "HEIGHT_UNIT", settings.get("HEIGHT_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "WEIGHT_UNIT", settings.get("WEIGHT_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "PRESSURE_UNIT", settings.get("PRESSURE_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "GLUCOSE_UNIT", settings.get("GLUCOSE_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "TM_UNIT", settings.get("TM_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "KETONE_UNIT", settings.get("KETONE_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "CHOL_UNIT", settings.get("CHOL_UNIT"));
                BluetoothHelper.putPreference(getActivity(), "UA_UNIT", settings.get("UA_UNIT"));

                // GROUP_ID is written on every save that reaches this point, even when it has not
                // changed.
                BluetoothHelper.putPreference(getActivity(), "GROUP_ID",groupId);


                // Makes the values just written the new baseline, so an immediate tryNavigate
                // finds no changes.
                snapshotSettings();

                // The repository copy leaves out TELEHEALTH_SITE_NAME and
                // IS_CUSTOM_TELEHEALTH_URL. Those two are kept in preferences only.
                HashMap<String, String> settingsMap = new HashMap<>();
                settingsMap.put("TELEHEALTH_URL", settings.get("TELEHEALTH_URL").toString());
                settingsMap.put("AUTO_LOGOUT_TIMEOUT", settings.get("AUTO_LOGOUT_TIMEOUT"));
                settingsMap.put("AUTO_UPLOAD", settings.get("AUTO_UPLOAD"));
                settingsMap.put("DEL_AFTER_IMPORT", settings.get("DEL_AFTER_IMPORT"));
                settingsMap.put("DEL_AFTER_UPLOAD", settings.get("DEL_AFTER_UPLOAD"));
                settingsMap.put("HEIGHT_UNIT", settings.get("HEIGHT_UNIT"));
                settingsMap.put("WEIGHT_UNIT", settings.get("WEIGHT_UNIT"));
                settingsMap.put("PRESSURE_UNIT", settings.get("PRESSURE_UNIT"));
                settingsMap.put("GLUCOSE_UNIT", settings.get("GLUCOSE_UNIT"));
                settingsMap.put("TM_UNIT", settings.get("TM_UNIT"));
                settingsMap.put("KETONE_UNIT", settings.get("KETONE_UNIT"));
                settingsMap.put("CHOL_UNIT", settings.get("CHOL_UNIT"));
                settingsMap.put("UA_UNIT", settings.get("UA_UNIT"));
                settingsMap.put("GROUP_ID", groupId);

                settingsRepository.saveConfig(settingsMap); //변경된 세팅 값 save

                // Re-baselines after the repository write. `settings` is not changed between the
                // two snapshot calls.
                snapshotSettings();
            }

            // Shown even when isModified returned false, after which the activity's logout timer
            // is reset.
            MeasureSavedFragment.newInstance(2000, "").show(getChildFragmentManager(), "MeasureSavedFragment"); //완료
            ((ItemListActivity)requireActivity()).resetLogoutTimer();
            //Navigate
            if (urlCustomOff) {
                ((ItemListActivity)requireActivity()).onTabSelected(0);
                ((ItemListActivity)requireActivity()).onMeasureResult(0, false);
                ((ItemListActivity)requireActivity()).showLoginIfNeeded();
            }
        }
    };


    /**
     * Handles two cases. A listed site sets the URL, clears the custom flag and hides the group
     * id. The "other" entry turns the button into an editable URL field and shows the group id.
     */
    public TeleHealthWheelButton.OnResultListener telehealthResultListener = new TeleHealthWheelButton.OnResultListener() {
        @Override
        public void onSelected(final TeleHealthWheelButton v, String result) {
            String selectedText=result;
            if (v != null && selectedText != null) {

                // Compared against the localized other_option string, so the choice is detected by
                // its visible label.
                if (!selectedText.equals(getActivity().getResources().getString(R.string.other_option))) {
                    String url=selectedText;
                    telehealthUrlButton.setText(url);
                    // map the selected site title to its URL
                    for(PendingUpload site:telehealthSites){
                        url=url.toLowerCase(Locale.US);
                        String title=site.title.toLowerCase(Locale.US);
                        if(url.equals(title)) {
                            url=site.text;
                            break;
                        }
                    }

                    settings.put("TELEHEALTH_URL",url);
                    settings.put("IS_CUSTOM_TELEHEALTH_URL", "0");

                    // The site name comes from the button text matched against the known names,
                    // falling back to a URL lookup. If both return "", the site name is stored as
                    // "", which isModified compares with Objects.equals.
                    String siteName = canonicalSiteName(v.getText().toString());
                    if(TextUtils.isEmpty(siteName)) {
                        siteName = siteNameForUrl(url);
                    }

                    settings.put("TELEHEALTH_SITE_NAME", siteName);
                    // Uses INVISIBLE rather than GONE, so autoUploadClickListener can bring the
                    // row back.
                    groupIdView.setVisibility(View.INVISIBLE);
                    groupIdEdit.setVisibility(View.INVISIBLE);


                } else {
                    // Makes the URL button editable. onImeBack sets it back to non-focusable once
                    // editing ends.
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    if (settings.get("IS_CUSTOM_TELEHEALTH_URL").equals("0")) {
                        v.setText(""); //초기화
                        v.setText("http://");
                    }
                    // simulate a tap so the URL field opens for editing
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                                telehealthUrlButton.dispatchTouchEvent(motionEvent);
                                motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                                telehealthUrlButton.dispatchTouchEvent(motionEvent);
                            } catch (Exception e) {
                            }

                        }
                    }, 200);
                    groupIdView.setVisibility(View.VISIBLE);
                    groupIdEdit.setVisibility(View.VISIBLE);

                }
            }
        }
        @Override
        public void onOpen(TeleHealthWheelButton teleHealthWheelButton){
            // Seeds the wheel with the button's current text, so the picker opens on the value now
            // shown.
            telehealthUrlButton.setValue(telehealthUrlButton.getText().toString());
        }
    };



    /**
     * This returns the DbConst spelling of a case-insensitive match. For example, "site a"
     * returns the listed "Site A" entry. It returns "" for null, empty or unmatched input.
     */
    static String canonicalSiteName(final String name) {
        if (!TextUtils.isEmpty(name)) {
            // Scans in array order, so if two entries differ only in case, the earlier spelling is
            // returned.
            for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
                if (name.equalsIgnoreCase(DbConst.TELE_HEALTH_SITE_NAMES[i])) {
                    return DbConst.TELE_HEALTH_SITE_NAMES[i];

                }
            }
        }
        return "";
    }

    /**
     * Stores the wheel index rather than the label text, and `selectedText` serves only as a null
     * guard. For example, which = 2 stores "2" and shows the timeout_two_hrs label, which
     * onCreateView rebuilds from the same index.
     */
    public final AutoLogoutTimeoutWheelButton.OnResultListener autoLogoutResultListener =  new AutoLogoutTimeoutWheelButton.OnResultListener() {
        public void onSelected(AutoLogoutTimeoutWheelButton v, String selectedText, int which) {
            if (v != null && selectedText != null) {
                String selectedTimeout = timeoutLabel(which);
                autoLogoutButton.setText(selectedTimeout);
                settings.put("AUTO_LOGOUT_TIMEOUT", "" + which);
            }
        }
        @Override
        public void onOpen(AutoLogoutTimeoutWheelButton autoLogoutTimeoutWheelButton){
            // Same seeding as the URL picker: the wheel opens on the label now shown.
            autoLogoutButton.setValue(autoLogoutButton.getText().toString());
        }
    };

    public AEditText.OnEditTextImeBackListener telehealthImeListener = new AEditText.OnEditTextImeBackListener() {
        @Override
        public void onFocusChanged(AEditText editText, boolean hasFocus, int id, Rect previouslyFocusedRect) {
            // The cursor is visible only while the field has focus. Losing focus hands it to the
            // save button.
            if (hasFocus) {
                telehealthUrlButton.setCursorVisible(true);
            } else {
                telehealthUrlButton.setCursorVisible(false);
                saveButton.requestFocus();
            }
        }
        @Override
        public void onImeBack(AEditText editText, String text) {
            // Reverses the focusable settings made when "other" was chosen and hides the keypad
            // through GuiUtils. Only after that is the text committed to settings.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            GuiUtils.setKeypadVisibility(getActivity(), editText, 4);

            String url = editText.getText().toString();
            settings.put("TELEHEALTH_URL", url);
            // The custom flag becomes "1" even when the typed text equals a listed URL. In that
            // case only the site name is recovered: a text equal to TELE_HEALTH_URLS[i] gets
            // TELE_HEALTH_SITE_NAMES[i].
            settings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            String siteName = canonicalSiteName(url);
            if(TextUtils.isEmpty(siteName)) {
                siteName = siteNameForUrl(url);
            }
            settings.put("TELEHEALTH_SITE_NAME", siteName);
            // an empty custom URL turns auto upload off
            if(url.length() <= 0) {
                // The onClick that follows writes the same "1" and repaints the upload pair as
                // off.
                settings.put("AUTO_UPLOAD", "1");
                unitToggleListener.onClick(uploadNoButton);
            }
        }
    };

    /**
     * This relies on TELE_HEALTH_URLS[i] and TELE_HEALTH_SITE_NAMES[i] describing the same site. TELE_HEALTH_SITE_NAMES must be
     * at least as long as TELE_HEALTH_URLS, or a match near the end indexes past it. It returns "" for
     * null, empty or unknown input.
     */
    private static String siteNameForUrl(String name) {
        //We expect a siteName but we actually pass a URL whose siteName is unknown -> map to valid name if possible
        if (!TextUtils.isEmpty(name)) {
            // The comparison ignores case, so a URL typed in upper case still resolves to its site
            // name.
            for (int i = 0; i < DbConst.TELE_HEALTH_URLS.length; i++) {
                if (name.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[i])) {
                    return DbConst.TELE_HEALTH_SITE_NAMES[i];
                }
            }
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DEMO_MODE may be stored as a boolean or a string, so it is read through toString and
        // Boolean.valueOf. Anything other than "true", ignoring case, counts as false.
        boolean demo = Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "DEMO_MODE", false).toString());

        dbHelper = TeleHealthDbHelper.getInstance(getActivity());
        database = dbHelper.getWritableDatabase();
        // The repository is chosen by the demo flag and must exist before onCreateView, which
        // calls getSupportedLanguages on it.
        settingsRepository = ConfigStore.getInstance(database, demo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order here matters: bind views, wire listeners, normalize the stored URL, fill
        // `settings` from preferences, repaint the toggles, set the texts, and only then take the
        // baseline snapshot.
        View rootLayout = inflater.inflate(R.layout.fragment_item_detail_setting, container, false);

        logoutUrlLabel = (TextView) rootLayout.findViewById(R.id.tv_url_logout);
        telehealthUrlButton = (TeleHealthWheelButton) rootLayout.findViewById(R.id.list_telehealth_url);
        autoLogoutButton = (AutoLogoutTimeoutWheelButton) rootLayout.findViewById(R.id.list_auto_logout_timeout);
        uploadYesButton = (Button) rootLayout.findViewById(R.id.btn_upload_yes);
        uploadNoButton = (Button) rootLayout.findViewById(R.id.btn_upload_no);
        delAfterImportYesButton = (Button) rootLayout.findViewById(R.id.btn_del_after_import_yes);
        delAfterImportNoButton = (Button) rootLayout.findViewById(R.id.btn_del_after_import_no);
        delAfterUploadYesButton = (Button) rootLayout.findViewById(R.id.btn_delete_after_upload_yes);
        delAfterUploadNoButton = (Button) rootLayout.findViewById(R.id.btn_delete_after_upload_no);
        heightYesButton = (Button) rootLayout.findViewById(R.id.btn_height_yes);
        heightNoButton = (Button) rootLayout.findViewById(R.id.btn_height_no);
        weightYesButton = (Button) rootLayout.findViewById(R.id.btn_weight_yes);
        weightNoButton = (Button) rootLayout.findViewById(R.id.btn_weight_no);
        bpYesButton = (Button) rootLayout.findViewById(R.id.btn_bp_yes);
        bpNoButton = (Button) rootLayout.findViewById(R.id.btn_bp_no);
        bgYesButton = (Button) rootLayout.findViewById(R.id.btn_bg_yes);
        bgNoButton = (Button) rootLayout.findViewById(R.id.btn_bg_no);
        tmYesButton = (Button) rootLayout.findViewById(R.id.btn_tm_yes);
        tmNoButton = (Button) rootLayout.findViewById(R.id.btn_tm_no);
        ketoneYesButton = (Button) rootLayout.findViewById(R.id.btn_ketone_yes);
        ketoneNoButton = (Button) rootLayout.findViewById(R.id.btn_ketone_no);
        cholYesButton = (Button) rootLayout.findViewById(R.id.btn_chol_yes);
        cholNoButton = (Button) rootLayout.findViewById(R.id.btn_chol_no);
        uaYesButton = (Button) rootLayout.findViewById(R.id.btn_ua_yes);
        uaNoButton = (Button) rootLayout.findViewById(R.id.btn_ua_no);
        meterButton = (Button) rootLayout.findViewById(R.id.btn_meter);

        saveButton = (ImageButton) rootLayout.findViewById(R.id.btn_save);

        importButton = (Button)rootLayout.findViewById(R.id.btn_import);
        autoUploadLayout =(LinearLayout)rootLayout.findViewById(R.id.ll_auto_upload);
        groupIdView = rootLayout.findViewById(R.id.v_groupid);
        groupIdEdit = (AEditText) rootLayout.findViewById(R.id.et_groupid);

        // All toggle pairs and the meter button share unitToggleListener, which dispatches on the
        // clicked view's id.
        telehealthUrlButton.setOnResultListener(telehealthResultListener);
        telehealthUrlButton.setOnEditTextImeBackListener(telehealthImeListener);
        autoLogoutButton.setOnResultListener(autoLogoutResultListener);
        uploadYesButton.setOnClickListener(unitToggleListener); //업로드 여부
        uploadNoButton.setOnClickListener(unitToggleListener);
        delAfterImportYesButton.setOnClickListener(unitToggleListener);
        delAfterImportNoButton.setOnClickListener(unitToggleListener);
        delAfterUploadYesButton.setOnClickListener(unitToggleListener);
        delAfterUploadNoButton.setOnClickListener(unitToggleListener);
        heightYesButton.setOnClickListener(unitToggleListener);
        heightNoButton.setOnClickListener(unitToggleListener);
        weightYesButton.setOnClickListener(unitToggleListener);
        weightNoButton.setOnClickListener(unitToggleListener);
        bpYesButton.setOnClickListener(unitToggleListener);
        bpNoButton.setOnClickListener(unitToggleListener);
        bgYesButton.setOnClickListener(unitToggleListener);
        bgNoButton.setOnClickListener(unitToggleListener);
        tmYesButton.setOnClickListener(unitToggleListener);
        tmNoButton.setOnClickListener(unitToggleListener);
        ketoneYesButton.setOnClickListener(unitToggleListener);
        ketoneNoButton.setOnClickListener(unitToggleListener);
        cholYesButton.setOnClickListener(unitToggleListener);
        cholNoButton.setOnClickListener(unitToggleListener);
        uaYesButton.setOnClickListener(unitToggleListener);
        uaNoButton.setOnClickListener(unitToggleListener);
        meterButton.setOnClickListener(unitToggleListener);

        saveButton.setOnClickListener(saveClickListener); //save 버튼
        importButton.setOnClickListener(importClickListener); //import
        autoUploadLayout.setOnClickListener(autoUploadClickListener); //업로드 열기
        // Tapping the group id row uses the same reveal logic as tapping the auto-upload row.
        groupIdView.setOnClickListener(autoUploadClickListener);
        groupIdEdit.setOnEditTextImeBackListener(groupIdImeListener);
        groupIdEdit.addTextChangedListener(groupIdWatcher);

        String teleHealthUrl = BluetoothHelper.getPreference((Context)getActivity(),"TELEHEALTH_URL","").toString();

        // switch a stored URL to the known gateway URL when only the protocol differs
        if(!TextUtils.isEmpty(teleHealthUrl)) {
            try {
                String protocol = new URL(teleHealthUrl).getProtocol(); //프로토콜
                String user = new URL(teleHealthUrl).getHost()+ new URL(teleHealthUrl).getPath();
                for (String url : DbConst.TELE_HEALTH_URLS) {
                    String gatewayUrlProtocol = new URL(url).getProtocol();
                    String gatewayUrlHost = new URL(url).getHost()+ new URL(url).getPath();
                    if (user.equals(gatewayUrlHost) && !protocol.equals(gatewayUrlProtocol)) {
                        BluetoothHelper.putPreference(getActivity(), "TELEHEALTH_URL", url);
                        break;
                    }
                }
            } catch(MalformedURLException e) {}
        }

        teleHealthUrl = (String) BluetoothHelper.getPreference((Context)getActivity(),"TELEHEALTH_URL","");

        // Must be loaded before any site is picked, because telehealthResultListener iterates this
        // list.
        telehealthSites = settingsRepository.getSupportedLanguages(getActivity());
        settings = new HashMap<>();

        // Read again after the protocol rewrite above, so `settings` starts from the rewritten
        // URL.
        String telehealthUrl = BluetoothHelper.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String teleHealthSiteName = BluetoothHelper.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        // Stored as a boolean, and it defaults to false when the key is missing.
        boolean customTelehealthURL = Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL",false).toString());
        String autoLogoutTimeout = BluetoothHelper.getPreference(getActivity(), "AUTO_LOGOUT_TIMEOUT", "0").toString();
        // Defaults: upload, delete-after-import and delete-after-upload start on their "1" (No)
        // side, every unit starts on "0", and the timeout index starts at "0".
        String autoUpload = BluetoothHelper.getPreference(getActivity(), "AUTO_UPLOAD", "1").toString();
        String delAfterImport = BluetoothHelper.getPreference(getActivity(), "DEL_AFTER_IMPORT", "1").toString();
        String delAfterUpload = BluetoothHelper.getPreference(getActivity(), "DEL_AFTER_UPLOAD", "1").toString();
        String heightUnit = BluetoothHelper.getPreference(getActivity(), "HEIGHT_UNIT", "0").toString();
        String weightUnit = BluetoothHelper.getPreference(getActivity(), "WEIGHT_UNIT", "0").toString();
        String pressureUnit = BluetoothHelper.getPreference(getActivity(), "PRESSURE_UNIT", "0").toString();
        String glucoseUnit = BluetoothHelper.getPreference(getActivity(), "GLUCOSE_UNIT", "0").toString();
        String tmUnit = BluetoothHelper.getPreference(getActivity(), "TM_UNIT", "0").toString();
        String ketoneUnit = BluetoothHelper.getPreference(getActivity(), "KETONE_UNIT", "0").toString();
        String cholUnit = BluetoothHelper.getPreference(getActivity(), "CHOL_UNIT", "0").toString();
        String uaUnit = BluetoothHelper.getPreference(getActivity(), "UA_UNIT", "0").toString();

        // Chinese locales default to a preset site
        Locale locale = getResources().getConfiguration().locale;
        if(!customTelehealthURL && TextUtils.isEmpty(telehealthUrl)) {
            if(locale.toString().equals("zh_CN") || locale.toString().equals("zh_TW")) {
                // Index 9 is used in both arrays. This relies on TELE_HEALTH_URLS and TELE_HEALTH_SITE_NAMES sharing
                // indices for the same site.
                telehealthUrl = DbConst.TELE_HEALTH_URLS[9];
                teleHealthSiteName = DbConst.TELE_HEALTH_SITE_NAMES[9];
                // Written to preferences at once. Because `settings` is filled from these locals
                // and snapshotted afterwards, the preset is already in the baseline and isModified
                // does not count it as a change.
                BluetoothHelper.putPreference(getActivity(), "TELEHEALTH_URL", telehealthUrl);
                BluetoothHelper.putPreference(getActivity(), "TELEHEALTH_SITE_NAME", teleHealthSiteName);
            }
        }

        settings.put("TELEHEALTH_URL", telehealthUrl);
        settings.put("TELEHEALTH_SITE_NAME", teleHealthSiteName);
        settings.put("IS_CUSTOM_TELEHEALTH_URL", customTelehealthURL ? "1" : "0");
        settings.put("AUTO_LOGOUT_TIMEOUT", autoLogoutTimeout);
        settings.put("AUTO_UPLOAD", autoUpload);
        settings.put("DEL_AFTER_IMPORT", delAfterImport);
        settings.put("DEL_AFTER_UPLOAD", delAfterUpload);
        settings.put("HEIGHT_UNIT", heightUnit);
        settings.put("WEIGHT_UNIT", weightUnit);
        settings.put("PRESSURE_UNIT", pressureUnit);
        settings.put("GLUCOSE_UNIT", glucoseUnit);
        settings.put("TM_UNIT", tmUnit);
        settings.put("KETONE_UNIT", ketoneUnit);
        settings.put("CHOL_UNIT", cholUnit);
        settings.put("UA_UNIT", uaUnit);

        // Any stored value other than "0" selects the No side. For example, a stored "2" paints No
        // and overwrites settings with "1"; the preference keeps "2" until the next save.
        unitToggleListener.onClick(autoUpload.equals("0") ? uploadYesButton : uploadNoButton);
        unitToggleListener.onClick(delAfterImport.equals("0") ? delAfterImportYesButton : delAfterImportNoButton);
        unitToggleListener.onClick(delAfterUpload.equals("0") ? delAfterUploadYesButton : delAfterUploadNoButton);
        unitToggleListener.onClick(heightUnit.equals("0") ? heightYesButton : heightNoButton);
        unitToggleListener.onClick(weightUnit.equals("0") ? weightYesButton : weightNoButton);
        unitToggleListener.onClick(pressureUnit.equals("0") ? bpYesButton : bpNoButton);
        unitToggleListener.onClick(glucoseUnit.equals("0") ? bgYesButton : bgNoButton);
        unitToggleListener.onClick(tmUnit.equals("0") ? tmYesButton : tmNoButton);
        unitToggleListener.onClick(ketoneUnit.equals("0") ? ketoneYesButton : ketoneNoButton);
        unitToggleListener.onClick(cholUnit.equals("0") ? cholYesButton : cholNoButton);
        unitToggleListener.onClick(uaUnit.equals("0") ? uaYesButton : uaNoButton);


        // parseInt throws if the stored timeout is not numeric. Index 1, 2 or 3 gets its own
        // label, and every other number, 0 included, gets the thirty-minute label.
        autoLogoutButton.setText(timeoutLabel(Integer.parseInt(autoLogoutTimeout)));


        // In custom mode the raw URL is shown. Otherwise the stored site name is shown, or,
        // failing that, the title of the site whose URL matches. If neither is found, the button
        // keeps its empty text.
        if(customTelehealthURL) {
            if(!TextUtils.isEmpty(telehealthUrl)) {
                telehealthUrlButton.setText(telehealthUrl);
            }

        } else {
            if (TextUtils.isEmpty(teleHealthSiteName)) {
                for (PendingUpload site : telehealthSites) {
                    String searchText=telehealthUrl.toLowerCase(Locale.US);
                    String title=site.text.toLowerCase(Locale.US);
                    if(searchText.equals(title)) {
                        telehealthUrlButton.setText(site.title);
                        break;
                    }
                }
            } else {
                telehealthUrlButton.setText(teleHealthSiteName);
            }
        }
        //groupidedit setting
        if (!BluetoothHelper.hasPreference(getActivity(), "GROUP_ID")) {
            BluetoothHelper.putPreference(getActivity(),"GROUP_ID","");
        }
        String groupidInfo = BluetoothHelper.getPreference(getActivity(),"GROUP_ID","").toString();
        settings.put("GROUP_ID" , groupidInfo);

        groupIdEdit.setText(groupidInfo);
        // These drawables are used by the custom edit text for its focused and normal looks.
        groupIdEdit.selectedBackground=R.drawable.block_text_02_seleceted;
        groupIdEdit.normalBackground=R.drawable.block_text_02;

        telehealthUrlButton.selectedBackground = R.drawable.block_text_01_seleceted;
        telehealthUrlButton.normalBackground = R.drawable.block_text_01;


        // The baseline must be taken after GROUP_ID is put into settings. Taken earlier,
        // savedSettings would hold null for it and the group id comparison in isModified
        // would throw.
        snapshotSettings();

        // URL_FAILED is consumed once: it is cleared and the URL field is highlighted with the
        // selected background.
        if (BluetoothHelper.hasPreference(getActivity(), "URL_FAILED") && Boolean.valueOf(BluetoothHelper.getPreference(getActivity(), "URL_FAILED",false).toString())){
            BluetoothHelper.putPreference(getActivity(), "URL_FAILED", false);
            telehealthUrlButton.setBackgroundResource(R.drawable.block_text_01_seleceted);
        }

        // The row swaps between the URL field (custom mode) and the timeout picker (listed mode),
        // and its label changes with it. The group id is shown only in custom mode.
        if (Objects.equals(settings.get("IS_CUSTOM_TELEHEALTH_URL"), "1")) {
            logoutUrlLabel.setText(R.string.upload_url);
            telehealthUrlButton.setVisibility(View.VISIBLE);
            autoLogoutButton.setVisibility(View.GONE);
            groupIdView.setVisibility(View.VISIBLE);
            groupIdEdit.setVisibility(View.VISIBLE);
            if (Objects.equals(settings.get("TELEHEALTH_URL"), "")) {
                telehealthUrlButton.setText("https://");
                BluetoothHelper.putPreference(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false);
            }

        } else {
            logoutUrlLabel.setText(R.string.auto_logout_timeout);
            telehealthUrlButton.setVisibility(View.GONE);
            autoLogoutButton.setVisibility(View.VISIBLE);
            groupIdView.setVisibility(View.GONE);
            groupIdEdit.setVisibility(View.GONE);

        }

        // Keyboard navigation down from the group id lands on the save button, the same target the
        // focus listeners use.
        groupIdEdit.setNextFocusDownId(saveButton.getId());


        return rootLayout;
    }

    /**
     * Copies 16 keys into a fresh map. The values are immutable strings, so later settings.put
     * calls never change the baseline. When `settings` is null, the baseline becomes null.
     */
    public final void snapshotSettings() {
        if (settings != null) {
            savedSettings = new HashMap<>();

            savedSettings.put("TELEHEALTH_URL", settings.get("TELEHEALTH_URL"));
            savedSettings.put("TELEHEALTH_SITE_NAME", settings.get("TELEHEALTH_SITE_NAME"));
            savedSettings.put("AUTO_LOGOUT_TIMEOUT", settings.get("AUTO_LOGOUT_TIMEOUT"));
            savedSettings.put("AUTO_UPLOAD", settings.get("AUTO_UPLOAD"));
            savedSettings.put("IS_CUSTOM_TELEHEALTH_URL", settings.get("IS_CUSTOM_TELEHEALTH_URL"));
            savedSettings.put("DEL_AFTER_IMPORT", settings.get("DEL_AFTER_IMPORT"));
            savedSettings.put("DEL_AFTER_UPLOAD", settings.get("DEL_AFTER_UPLOAD"));
            savedSettings.put("HEIGHT_UNIT", settings.get("HEIGHT_UNIT"));
            savedSettings.put("WEIGHT_UNIT", settings.get("WEIGHT_UNIT"));
            savedSettings.put("PRESSURE_UNIT", settings.get("PRESSURE_UNIT"));
            savedSettings.put("GLUCOSE_UNIT", settings.get("GLUCOSE_UNIT"));
            savedSettings.put("TM_UNIT", settings.get("TM_UNIT"));
            savedSettings.put("KETONE_UNIT", settings.get("KETONE_UNIT"));
            savedSettings.put("CHOL_UNIT", settings.get("CHOL_UNIT"));
            savedSettings.put("UA_UNIT", settings.get("UA_UNIT"));
            savedSettings.put("GROUP_ID", settings.get("GROUP_ID"));
        } else {
            savedSettings = null;
        }
    }

    /**
     * This method has side effects: it commits a focused URL, syncs the custom URL and the group
     * id from their fields into settings, and may clear group id focus. It then compares keys in a
     * fixed order and returns at the first difference. Every baseline key except
     * TELEHEALTH_SITE_NAME is compared with equals on the baseline value, so each one must be
     * non-null.
     */
    public boolean isModified() {
        // commit a URL that is still being edited
        if(telehealthUrlButton != null && telehealthUrlButton.isFocused()) {
            telehealthImeListener.onImeBack(telehealthUrlButton, telehealthUrlButton.getText().toString());
        }

        // Only in custom mode does the button text become TELEHEALTH_URL. In listed mode the
        // button shows a site title, and copying it would replace the URL with that title.
        if (settings.get("IS_CUSTOM_TELEHEALTH_URL").equals("1")) { //커스텀 url (true)
            if (!settings.get("TELEHEALTH_URL").equals(telehealthUrlButton.getText().toString())) { //값 변경 유무

                settings.put("TELEHEALTH_URL", telehealthUrlButton.getText().toString());
            }
        }
        if (!settings.get("GROUP_ID").equals(groupIdEdit.getText().toString())) {
            settings.put("GROUP_ID", groupIdEdit.getText().toString());
        }

        if (settings != null) {
            if (!savedSettings.get("TELEHEALTH_URL").equals(settings.get("TELEHEALTH_URL"))) {
                return true;
            } else if (!Objects.equals(savedSettings.get("TELEHEALTH_SITE_NAME"), settings.get("TELEHEALTH_SITE_NAME"))) {
                return true;
            } else if (!savedSettings.get("AUTO_LOGOUT_TIMEOUT").equals(settings.get("AUTO_LOGOUT_TIMEOUT"))) {
                return true;
            } else if (!savedSettings.get("AUTO_UPLOAD").equals(settings.get("AUTO_UPLOAD"))) {
                return true;
            } else if (!savedSettings.get("IS_CUSTOM_TELEHEALTH_URL").equals(settings.get("IS_CUSTOM_TELEHEALTH_URL"))) {
                return true;
            } else if (!savedSettings.get("DEL_AFTER_IMPORT").equals(settings.get("DEL_AFTER_IMPORT"))) {
                return true;
            } else if (!savedSettings.get("DEL_AFTER_UPLOAD").equals(settings.get("DEL_AFTER_UPLOAD"))) {
                return true;
            } else if (!savedSettings.get("HEIGHT_UNIT").equals(settings.get("HEIGHT_UNIT"))) {
                return true;
            } else if (!savedSettings.get("WEIGHT_UNIT").equals(settings.get("WEIGHT_UNIT"))) {
                return true;
            } else if (!savedSettings.get("PRESSURE_UNIT").equals(settings.get("PRESSURE_UNIT"))) {
                return true;
            } else if (!savedSettings.get("GLUCOSE_UNIT").equals(settings.get("GLUCOSE_UNIT"))) {
                return true;
            } else if (!savedSettings.get("TM_UNIT").equals(settings.get("TM_UNIT"))) {
                return true;
            } else if (!savedSettings.get("KETONE_UNIT").equals(settings.get("KETONE_UNIT"))) {
                return true;
            } else if (!savedSettings.get("CHOL_UNIT").equals(settings.get("CHOL_UNIT"))) {
                return true;
            } else if (!savedSettings.get("UA_UNIT").equals(settings.get("UA_UNIT"))) {
                return true;
            }
            // Reached only when every other key matches. Focus is cleared so the field's current
            // text is the final value compared.
            if(groupIdEdit!=null &&groupIdEdit.isFocused()) {
                groupIdEdit.clearFocus();
                settings.put("GROUP_ID", groupIdEdit.getText().toString());
            }
            if (!savedSettings.get("GROUP_ID").equals(settings.get("GROUP_ID"))) {
                return true;
            }
        } else if (savedSettings != null) {
            return true;
        }

        return false;
    }

    /**
     * `object` is parsed as an integer. -1 marks a validation message, which gets a single OK
     * button and no second label. Any other value gets Cancel and Yes. The button tag decides the
     * case: 0 for the first button and 1 for the second.
     */
    public void showConfirmDialog(final TDLinkEnum.LeavePageState style, final String msg, final Object object) {
        savedExitDialog = SaveAndExitDialogFragment.newInstance(
                msg, getString(Integer.valueOf(object.toString()) != -1 ? R.string.cancel : R.string.ok), Integer.valueOf(object.toString()) != -1 ? getString(R.string.yes) : "", "");
        savedExitDialog.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button button) {
                int which =    Integer.valueOf(button.getTag().toString());
                switch (which) {
                    case 0:
                        exitPending=false;
                        // validation message: move focus to the field to fix
                        if(Integer.valueOf(object.toString()) == -1) {
                            if(msg.contains(getString(R.string.group_id_enter))) {
                                groupIdEdit.requestFocus();
                            } else if(msg.contains(getString(R.string.upload_message_url_is_empty)) || msg.contains(getString(R.string.url_error))) {
                                telehealthUrlButton.setFocusableInTouchMode(true);
                                telehealthUrlButton.requestFocus();
                            }
                            return;
                        }
                        // Cancelling a tab change reports the requested tab value back without the
                        // flag. For example, tryNavigate(Tab, 3) followed by Cancel calls
                        // onMeasureResult(3, false).
                        if (style == TDLinkEnum.LeavePageState.Tab) {
                            ((ItemListActivity) getActivity()).onMeasureResult(Integer.valueOf(object.toString()), false);
                        }
                        break;
                    case 1: //확인 키
                        // Confirming makes the current unsaved values the new baseline without
                        // writing them to preferences, then navigates. For a tab change it reports
                        // -1.
                        refreshSnapshot();
                        handleNavigation(style);
                        exitPending=false;
                        if (style == TDLinkEnum.LeavePageState.Tab) {
                            ((ItemListActivity) getActivity()).onMeasureResult(-1, false);
                        }
                        break;
                }
            }
        };
        savedExitDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
    }
    /**
     * Returns false when a dialog was shown, in which case the dialog callback finishes or cancels
     * the navigation. Returns true after handleNavigation, which acts only for Back.
     */
    public boolean tryNavigate(final TDLinkEnum.LeavePageState style, Object data) {
        if (isModified()) {
            // Show the confirm dialog
            showConfirmDialog(style, getString(R.string.leave_without_saving), data);
            return false;
        } else {
            handleNavigation(style);
            return true;
        }
    }

    private void refreshSnapshot() {
        snapshotSettings();
    }
    /**
     * Maps the wheel index stored as AUTO_LOGOUT_TIMEOUT to its label. Any index outside 1 to 3, 0
     * included, gives the thirty-minute label.
     */
    public final String timeoutLabel(int which) {
        switch (which) {

            case 1: return getResources().getString(R.string.timeout_one_hr);
            case 2: return getResources().getString(R.string.timeout_two_hrs);
            case 3: return getResources().getString(R.string.timeout_never);
            default: return getResources().getString(R.string.timeout_thirty_min);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the URL wheel, the import dialog and the timeout wheel when the fragment
        // stops. The URL wheel may get dismiss called twice, because the null-guarded block below
        // handles it again.
        Dialog queueListDialog = telehealthUrlButton.wheelDialog;
        if(queueListDialog !=null) queueListDialog.dismiss();
        if(progressDialog != null) progressDialog.dismiss();

        if(telehealthUrlButton!=null && telehealthUrlButton.wheelDialog!=null){
            telehealthUrlButton.wheelDialog.dismiss();
        }

        if(autoLogoutButton!=null && autoLogoutButton.wheelDialog!=null){
            autoLogoutButton.wheelDialog.dismiss();
        }

        boolean importing = ImportActivity.importing;
    }
    @Override
    public void onStart() {
        super.onStart();

             // Disables the meter button on devices without Bluetooth LE. Focus then goes to the
             // save button, so neither editable field starts focused.
             if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
                    meterButton.setEnabled(false);
                }

        saveButton.setFocusableInTouchMode(true);
        saveButton.requestFocus();
    }
    /**
     * Passes the activity to the dialog through its field before show. The dialog is stored in
     * meterDialog and shown on the fragment's own manager rather than the child manager the
     * confirm dialogs use.
     */
    public static void openMeterDialog(SettingsFragment settingsFragment) {
             FragmentActivity activity=settingsFragment.getActivity();

             MeterSettingFragment dialogFragment =new MeterSettingFragment();
             dialogFragment.activity=activity;
             settingsFragment.meterDialog=dialogFragment;
             dialogFragment.show(settingsFragment.getFragmentManager(),"MeterPreferenceDialog");
        }
    }
