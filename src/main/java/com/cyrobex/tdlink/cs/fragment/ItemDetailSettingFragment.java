/*
 * Edits and stores the app's upload settings: the telehealth server (a built-in site or a typed
 * URL), the group ID, the auto-upload and delete-after toggles, and the units for height, weight,
 * blood pressure, glucose and temperature. onCreate opens the database and builds the
 * SettingService. onCreateView binds views and listeners, rewrites a stored URL's protocol to
 * match a built-in URL, loads the site list, then has initValue fill mMap from shared preferences
 * and backupData copy it into mMap's baseline, mBackupMap. Taps and text edits change only mMap;
 * isModify compares it with mBackupMap. Save checks canSave and then calls saveValue, which writes
 * preferences and the service and takes a new baseline, while onBackPressed uses the same
 * comparison to ask before leaving.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ImportMeterRecordService;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.DbConst;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.cs.preference.MeterPreferenceDialog;
import com.cyrobex.tdlink.cs.service.SettingService;
import com.cyrobex.tdlink.cs.util.DbHelper;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.cyrobex.tdlink.cs.view.ListViewDialog;
import com.cyrobex.tdlink.cs.widget.actionsheet.TeleHealthWheelButton;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosted by ItemListActivity: the alert dialog casts getActivity() to it for tab handling, and
 * leaving by the back key navigates up to it.
 */
public class ItemDetailSettingFragment extends Fragment
{
    public static final String ARG_ITEM_ID = "item_id";
    public static final String TAG = "ItemDetailSettingFragment";
    private TeleHealthWheelButton mTeleHealth;
    /**
     * Each Yes/No pair works as a two-state toggle: the chosen button gets drawable_button_toggle
     * and white text, its partner gets drawable_button_toggle2 and black text, and mMap stores "0"
     * for Yes or "1" for No.
     */
    private Button mUploadYes;
    private Button mUploadNo;
    private Button mDelAfterImportYes;
    private Button mDelAfterImportNo;
    private Button mDelAfterUploadYes;
    private Button mDelAfterUploadNo;
    private Button mHeightYes;
    private Button mHeightNo;
    private Button mWeightYes;
    private Button mWeightNo;
    private Button mBPYes;
    private Button mBPNo;
    private Button mBGYes;
    private Button mBGNo;
    private Button mTMYes;
    private Button mTMNo;
    private Button mBtnMeter;
    private ImageButton mSave;
    /**
     * Working copy of the settings, keyed by the shared-preference names, with every value held as
     * a String ("0"/"1" for toggles and for the custom-URL flag).
     */
    private HashMap<String, String> mMap;
    /**
     * Snapshot of mMap taken after loading and after each save; any key whose value differs from
     * mMap counts as an unsaved change in isModify.
     */
    private HashMap<String, String> mBackupMap;
    private DbHelper mDbHelper;
    private Button mImport;
    private SettingService mSettingService;
    /**
     * Opened in setInstance and handed to SettingService, which reads the site list and receives
     * saved settings through it.
     */
    private SQLiteDatabase mDb;
    private LinearLayout mLLAutoUpload;
    /**
     * Container for the group ID field; it is made visible together with mGroupID when the
     * auto-upload row is tapped while it is INVISIBLE.
     */
    private View mViewGroupID;
    private AEditText mGroupID;
    /**
     * Server sites loaded in onCreateView; onResult maps a chosen site name to its URL and
     * initValue maps a stored URL back to a name through this list.
     */
    private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;
    /**
     * A new import dialog is created on each import tap; it is kept here so onStop can dismiss it.
     */
    private ListViewDialog listviewDialog;
    /**
     * Public so the host can reach it; onBarcodeResult forwards scan results to whichever meter
     * dialog was created last.
     */
    public MeterPreferenceDialog meterDialog;
    private SavedAndExitFragment alertDialog;
    public static final int[] focusCtrls = {
            R.id.btn_upload_yes, R.id.btn_upload_no,
            R.id.et_groupid, R.id.btn_del_after_import_yes,
            R.id.btn_del_after_import_no, R.id.btn_delete_after_upload_yes,
            R.id.btn_delete_after_upload_no, R.id.btn_height_yes,
            R.id.btn_height_no, R.id.btn_weight_yes, R.id.btn_weight_no,
            R.id.btn_bp_yes, R.id.btn_bp_no, R.id.btn_bg_yes,
            R.id.btn_bg_no, R.id.btn_tm_yes, R.id.btn_tm_no,
            R.id.btn_meter, R.id.btn_import, R.id.btn_save
    };
    /**
     * True while the save/leave alert dialog is showing.
     */
    public boolean mAfterShowAlertDialogFlag;


    /**
     * Builds a new meter dialog on each tap and keeps the reference in meterDialog, so barcode
     * results go to the dialog that is showing now.
     */
    private void ShowMeterDialog()
    {
        meterDialog = MeterPreferenceDialog.newInstance(getActivity());
        meterDialog.show(getFragmentManager(), MeterPreferenceDialog.TAG);
    }

    private int canSave()
    {
    	int rtnCode = 0;
    	
        // The scheme check reads the URL from mMap, not from the field; the save handler calls
        // isModify first, and that call copies typed custom text into mMap so this check sees it.
        String host = mMap.get("TELEHEALTH_URL");
        if (mMap.get("AUTO_UPLOAD").equals("0")
                && TextUtils.isEmpty(mTeleHealth.getText().toString()))
        	rtnCode = -1;
        else if (!TextUtils.isEmpty(mTeleHealth.getText().toString()) && TextUtils.isEmpty(mGroupID.getText().toString()))
        	rtnCode = -2;
        else if(!TextUtils.isEmpty(host) && !host.contains("http://") && !host.contains("https://"))
        	rtnCode = -3;
        
        return rtnCode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs here, before onCreateView, because onCreateView needs mSettingService to load the
        // site list.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_item_detail_setting,
                container, false);
        // findViews must run before setListeners and initValue, since both dereference the view
        // fields it fills.
        findViews(rootView);
        setListeners();
        // Reads the stored server URL with an empty default, so a first run skips the protocol
        // rewrite below.
        String url = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "TELEHEALTH_URL", "").toString();
        if (!TextUtils.isEmpty(url))
        {
            try
            {
                // Switch a stored known URL to the protocol of the matching built-in URL
                String currentProtrol = new URL(url).getProtocol();
                String currentHost = new URL(url).getHost()
                        + new URL(url).getPath();
                for (String hostUrl : DbConst.TELE_HEALTH_URLS)
                {
                    String teleHealthProtrol = new URL(hostUrl).getProtocol();
                    String host = new URL(hostUrl).getHost()
                            + new URL(hostUrl).getPath();
                    if (currentHost.equals(host)
                            && !currentProtrol.equals(teleHealthProtrol))
                    {
                        SharePreferencesUtils.setValueToSharedPreferences(
                                getActivity(), "TELEHEALTH_URL",
                                hostUrl);
                        // Stops at the first built-in URL that matches, so at most one rewrite
                        // happens.
                        break;
                    }
                }
            }
            catch (MalformedURLException e)
            {
            }
        }
        String siteName = (String) SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "TELEHEALTH_URL", "");
        // Must be loaded before initValue, which searches this list when no site name is stored.
        mTeleHealthSystemUrls = mSettingService
                .findCyroBexTeleHealthServiceList(getActivity());
        // initValue fills mMap and then backupData copies it, so right after loading the baseline
        // equals the loaded values and isModify finds nothing changed.
        initValue();
        backupData();
        // URL_FAILED is set outside this class; when it is true it is cleared here, so the
        // highlight on the server field shows only once.
        if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(),
                "URL_FAILED"))
        {
            // The stored value is turned into text and parsed with Boolean.valueOf, so this works
            // whether it was saved as a Boolean or as a String.
            Boolean isFailed = Boolean.valueOf(SharePreferencesUtils
                    .getValueFromSharedPreferences(getActivity(),
                            "URL_FAILED", Boolean.valueOf(false))
                    .toString());
            if (isFailed)
            {
                SharePreferencesUtils.setValueToSharedPreferences(
                        getActivity(), "URL_FAILED", false);
                mTeleHealth
                        .setBackgroundResource(R.drawable.block_text_01_seleceted);
            }
        }
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The meter button depends on Bluetooth LE, so it is disabled on devices without that
        // feature.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE))
        {
            mBtnMeter.setEnabled(false);
        }
        // Gives focus to the save button, so neither the server field nor the group ID field holds
        // focus when the page appears.
        mSave.setFocusableInTouchMode(true);
        mSave.requestFocus();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes the wheel and import dialogs when the page stops, so they do not outlive the page
        // that opened them.
        mTeleHealth.DismissDialog();
        if (listviewDialog != null)
        {
            listviewDialog.dismiss();
        }
        if (mTeleHealth != null)
        {
            mTeleHealth.DismissDialog();
        }
        boolean b = ImportActivity.sStartImport;
    }

    private void setInstance()
    {
        // DEMO_MODE defaults to false; the value is read as text and parsed, then passed with the
        // open database to SettingService.
        boolean isNeedDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "DEMO_MODE", Boolean.valueOf(false)).toString());
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        mSettingService = SettingService.newInstance(mDb, isNeedDemo);
    }

    /**
     * Each cast must match the widget type in fragment_item_detail_setting; a mismatch throws
     * ClassCastException when the view is created.
     */
    private void findViews(View rootView)
    {
        mTeleHealth = (TeleHealthWheelButton) rootView
                .findViewById(R.id.list_telehealth_url);
        mUploadYes = (Button) rootView.findViewById(R.id.btn_upload_yes);
        mUploadNo = (Button) rootView.findViewById(R.id.btn_upload_no);
        mDelAfterImportYes = (Button) rootView
                .findViewById(R.id.btn_del_after_import_yes);
        mDelAfterImportNo = (Button) rootView
                .findViewById(R.id.btn_del_after_import_no);
        mDelAfterUploadYes = (Button) rootView
                .findViewById(R.id.btn_delete_after_upload_yes);
        mDelAfterUploadNo = (Button) rootView
                .findViewById(R.id.btn_delete_after_upload_no);
        mHeightYes = (Button) rootView.findViewById(R.id.btn_height_yes);
        mHeightNo = (Button) rootView.findViewById(R.id.btn_height_no);
        mWeightYes = (Button) rootView.findViewById(R.id.btn_weight_yes);
        mWeightNo = (Button) rootView.findViewById(R.id.btn_weight_no);
        mBPYes = (Button) rootView.findViewById(R.id.btn_bp_yes);
        mBPNo = (Button) rootView.findViewById(R.id.btn_bp_no);
        mBGYes = (Button) rootView.findViewById(R.id.btn_bg_yes);
        mBGNo = (Button) rootView.findViewById(R.id.btn_bg_no);
        mTMYes = (Button) rootView.findViewById(R.id.btn_tm_yes);
        mTMNo = (Button) rootView.findViewById(R.id.btn_tm_no);
        mBtnMeter = (Button) rootView.findViewById(R.id.btn_meter);
        mSave = (ImageButton) rootView.findViewById(R.id.btn_save);
        mImport = (Button) rootView.findViewById(R.id.btn_import);
        mLLAutoUpload = (LinearLayout) rootView
                .findViewById(R.id.ll_auto_upload);
        mViewGroupID = rootView.findViewById(R.id.v_groupid);
        mGroupID = (AEditText) rootView.findViewById(R.id.et_groupid);
    }

    /**
     * All the Yes/No buttons and the meter button share mOnClickListener, which tells them apart
     * by view id; the auto-upload row and the group ID container share mGroupIDOnClickListener.
     */
    private void setListeners()
    {
        mTeleHealth.setOnResultListener(mTeleHealthOnResultListener);
        mTeleHealth.setOnEditTextImeBackListener(mTeleHealthAEditTextListener);
        mUploadYes.setOnClickListener(mOnClickListener);
        mUploadNo.setOnClickListener(mOnClickListener);
        mDelAfterImportYes.setOnClickListener(mOnClickListener);
        mDelAfterImportNo.setOnClickListener(mOnClickListener);
        mDelAfterUploadYes.setOnClickListener(mOnClickListener);
        mDelAfterUploadNo.setOnClickListener(mOnClickListener);
        mHeightYes.setOnClickListener(mOnClickListener);
        mHeightNo.setOnClickListener(mOnClickListener);
        mWeightYes.setOnClickListener(mOnClickListener);
        mWeightNo.setOnClickListener(mOnClickListener);
        mBPYes.setOnClickListener(mOnClickListener);
        mBPNo.setOnClickListener(mOnClickListener);
        mBGYes.setOnClickListener(mOnClickListener);
        mBGNo.setOnClickListener(mOnClickListener);
        mTMYes.setOnClickListener(mOnClickListener);
        mTMNo.setOnClickListener(mOnClickListener);
        mBtnMeter.setOnClickListener(mOnClickListener);
        mSave.setOnClickListener(mSaveOnClickListener);
        mImport.setOnClickListener(mImportOnClickListener);
        mLLAutoUpload.setOnClickListener(mGroupIDOnClickListener);
        mViewGroupID.setOnClickListener(mGroupIDOnClickListener);
        mGroupID.setOnEditTextImeBackListener(mGroupIDListener);
        mGroupID.addTextChangedListener(mTextWatch);
    }

    private TextWatcher mTextWatch = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String groupId = SharePreferencesUtils
                    .getValueFromSharedPreferences(getActivity(),
                            "GROUP_ID", "").toString();
        }
    };
    private AEditText.AEditTextListener mGroupIDListener = new AEditText.AEditTextListener()
    {

        @Override
        public void onImeBack(AEditText ctrl, String text)
        {
        }

        @Override
        public void onFocusChanged(AEditText ctrl, boolean hasFocus,
                                   int direction, Rect previouslyFocusedRect)
        {
        }
    };
    private View.OnClickListener mGroupIDOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only a tap on the auto-upload row while the container is INVISIBLE reveals it; a
            // container set to GONE stays hidden, and a tap on the container itself has no effect.
            if (v.getId() == R.id.ll_auto_upload
                    && mViewGroupID.getVisibility() == View.INVISIBLE)
            {
                mViewGroupID.setVisibility(View.VISIBLE);
                mGroupID.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Called for real taps and also directly by initValue and the server field's IME-back handler,
     * which pass a button so the values and the button styles stay in step.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_meter:
                    // The meter button only opens its dialog; it changes nothing in mMap, so it
                    // never marks the page as modified.
                    ShowMeterDialog();
                    break;
                // The same mapping holds for every pair below: the Yes button stores "0" and the
                // No button stores "1".
                case R.id.btn_tm_yes:
                    mMap.put("TM_UNIT", "0");
                    mTMYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mTMNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mTMYes.setTextColor(Color.WHITE);
                    mTMNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_tm_no:
                    mMap.put("TM_UNIT", "1");
                    mTMNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mTMYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mTMNo.setTextColor(Color.WHITE);
                    mTMYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bg_yes:
                    mMap.put("GLUCOSE_UNIT", "0");
                    mBGYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mBGNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mBGYes.setTextColor(Color.WHITE);
                    mBGNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bg_no:
                    mMap.put("GLUCOSE_UNIT", "1");
                    mBGNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mBGYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mBGNo.setTextColor(Color.WHITE);
                    mBGYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bp_yes:
                    mMap.put("PRESSURE_UNIT", "0");
                    mBPYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mBPNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mBPYes.setTextColor(Color.WHITE);
                    mBPNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_bp_no:
                    mMap.put("PRESSURE_UNIT", "1");
                    mBPNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mBPYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mBPNo.setTextColor(Color.WHITE);
                    mBPYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_weight_yes:
                    mMap.put("WEIGHT_UNIT", "0");
                    mWeightYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mWeightNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mWeightYes.setTextColor(Color.WHITE);
                    mWeightNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_weight_no:
                    mMap.put("WEIGHT_UNIT", "1");
                    mWeightNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mWeightYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mWeightNo.setTextColor(Color.WHITE);
                    mWeightYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_height_yes:
                    mMap.put("HEIGHT_UNIT", "0");
                    mHeightYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mHeightNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mHeightYes.setTextColor(Color.WHITE);
                    mHeightNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_height_no:
                    mMap.put("HEIGHT_UNIT", "1");
                    mHeightNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mHeightYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mHeightNo.setTextColor(Color.WHITE);
                    mHeightYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_delete_after_upload_yes:
                    mMap.put("DEL_AFTER_UPLOAD", "0");
                    mDelAfterUploadYes
                            .setBackgroundResource(R.drawable.drawable_button_toggle);
                    mDelAfterUploadNo
                            .setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mDelAfterUploadYes.setTextColor(Color.WHITE);
                    mDelAfterUploadNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_delete_after_upload_no:
                    mMap.put("DEL_AFTER_UPLOAD", "1");
                    mDelAfterUploadNo
                            .setBackgroundResource(R.drawable.drawable_button_toggle);
                    mDelAfterUploadYes
                            .setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mDelAfterUploadNo.setTextColor(Color.WHITE);
                    mDelAfterUploadYes.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_del_after_import_yes:
                    mMap.put("DEL_AFTER_IMPORT", "0");
                    mDelAfterImportYes
                            .setBackgroundResource(R.drawable.drawable_button_toggle);
                    mDelAfterImportNo
                            .setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mDelAfterImportYes.setTextColor(Color.WHITE);
                    mDelAfterImportNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_del_after_import_no:
                    mMap.put("DEL_AFTER_IMPORT", "1");
                    mDelAfterImportNo
                            .setBackgroundResource(R.drawable.drawable_button_toggle);
                    mDelAfterImportYes
                            .setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mDelAfterImportNo.setTextColor(Color.WHITE);
                    mDelAfterImportYes.setTextColor(Color.BLACK);
                    break;
                // AUTO_UPLOAD "0" means upload is on, which is the state canSave rejects with -1
                // when no server is entered.
                case R.id.btn_upload_yes:
                    mMap.put("AUTO_UPLOAD", "0");
                    mUploadYes.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mUploadNo.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    mUploadYes.setTextColor(Color.WHITE);
                    mUploadNo.setTextColor(Color.BLACK);
                    break;
                case R.id.btn_upload_no:
                    mMap.put("AUTO_UPLOAD", "1");
                    mUploadNo.setBackgroundResource(R.drawable.drawable_button_toggle);
                    mUploadYes.setBackgroundResource(R.drawable.drawable_button_toggle2);
                    // Turning auto upload off while the server field is empty swaps back to the
                    // normal background, clearing the highlight set after a failed URL or a
                    // cancelled save error.
                    if (TextUtils.isEmpty(mTeleHealth.getText().toString()))
                    {
                        mTeleHealth
                                .setBackgroundResource(R.drawable.block_text_01);
                    }
                    mUploadNo.setTextColor(Color.WHITE);
                    mUploadYes.setTextColor(Color.BLACK);
                    break;
                default:
                    break;
            }
            HashMap<String, String> b = mBackupMap;
        }
    };
    private View.OnClickListener mImportOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Resets the import service's sLastState to 0 before each new import dialog opens.
            ImportMeterRecordService.sLastState = 0;
            listviewDialog = new ListViewDialog(getActivity());
            // Must come before show(), because a dialog's window features cannot be changed once
            // its content is set.
            listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            listviewDialog.show();
        }
    };
    private View.OnClickListener mSaveOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // isModify runs first because it also copies the typed server URL and group ID into
            // mMap; canSave then checks those current values.
            if (isModify())
            {
            	int canSaveCode = canSave();
            	
                if (canSaveCode == -1)
                {
                    // Passing -1 as the last argument makes showAlertDialog show a message with a
                    // single OK button instead of the leave prompt.
                    showAlertDialog(null, getString(R.string.upload_message_url_is_empty), -1);
                    return;
                }
                else if (canSaveCode == -2) {
                	showAlertDialog(null, getString(R.string.group_id_enter), -1);
                    return;
				}
                else if (canSaveCode == -3) {
                	showAlertDialog(null, getString(R.string.url_error), -1);
                    return;
				}
                else
                {
                    // saveValue already takes a new baseline; the backupData call after it copies
                    // the same map again, so isModify reports no changes after a save.
                    saveValue();
                    backupData();
                    if (!TextUtils.isEmpty(mTeleHealth.getText().toString()))
                    {
                        // A successful save with a server entered clears any highlight left on the
                        // server field.
                        mTeleHealth.setBackgroundResource(R.drawable.block_text_01);
                    }
                    
                }
            }
            
            // The saved confirmation appears after every tap that does not fail validation, even
            // when nothing had changed.
            MeasureSavedFragment measureSavedFragment = MeasureSavedFragment.newInstance(2000, "");
            measureSavedFragment.show(getChildFragmentManager(), "MeasureSavedFragment");
        }
    };

    /**
     * Handles choices from the server wheel: a listed site stores its URL in mMap, while the
     * localized "other" entry turns the field into a text box for a custom URL.
     */
    private TeleHealthWheelButton.ResultListener mTeleHealthOnResultListener = new TeleHealthWheelButton.ResultListener()
    {

        @Override
        public void onResult(TeleHealthWheelButton teleHealthWheelButton,
                             String currentValue)
        {
            // A null button or value ends the call without changing anything.
            if (teleHealthWheelButton == null || currentValue == null)
            {
                return;
            }
            // The "other" entry is found by comparing against the localized string, so the
            // comparison follows the device language.
            String otherOption = ItemDetailSettingFragment.this.getActivity()
                    .getResources().getString(R.string.other_option);
            if (!currentValue.equals(otherOption))
            {
                mTeleHealth.setText(currentValue);
                String url = currentValue;
                // The selection is matched against site names ignoring case. With an empty list,
                // url keeps the selected text in its original case; with a list but no match, it
                // ends as the lowercased selection; with a match it becomes that site's URL.
                for (TeleHealthSystemUrl siteUrl : mTeleHealthSystemUrls)
                {
                    url = currentValue.toLowerCase(Locale.US);
                    if (url.equals(
                            siteUrl.getSiteName().toLowerCase(Locale.US)))
                    {
                        url = siteUrl.getUrl();
                        break;
                    }
                }
                mMap.put("TELEHEALTH_URL", url);
                // Picking from the wheel always clears the custom-URL flag.
                mMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");
                // First looks for the shown text among the built-in site names to get their
                // spelling, then falls back to looking up the URL; both return "" when nothing
                // matches.
                String siteName = getSiteShortName(teleHealthWheelButton.getText()
                        .toString());
                siteName = TextUtils.isEmpty(siteName) ? getSiteName(url) : siteName;
                mMap.put("TELEHEALTH_SITE_NAME", siteName);
            }
            else
            {
                // "Other" option: let the user type a custom URL
                teleHealthWheelButton.setFocusable(true);
                teleHealthWheelButton.setFocusableInTouchMode(true);
                if (mMap.get("IS_CUSTOM_TELEHEALTH_URL").equals(
                        "0"))
                {
                    teleHealthWheelButton.setText("");
                    teleHealthWheelButton.setText("http://");
                }
                // After 200 ms, sends a synthetic down/up pair at (0,0) to the field so it gets a
                // tap as if the user had touched it; by then the focusable flags set above are in
                // place. Any exception is dropped.
                Handler t = new Handler();
                t.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mTeleHealth
                                    .dispatchTouchEvent(MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                            mTeleHealth
                                    .dispatchTouchEvent(MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }, 200L);
            }
        }

        @Override
        public void onUpdateCurrentValue(TeleHealthWheelButton teleHealthWheelButton)
        {
            // Copies the field's current text into the wheel's value.
            mTeleHealth.setValue(mTeleHealth.getText().toString());
        }
    };

    /**
     * The host forwards activity results here; they are dropped if no meter dialog has been
     * created yet.
     */
    public void onBarcodeResult(int requestCode, int resultCode, Intent data)
    {
        if (meterDialog != null)
        {
            meterDialog.onBarcodeResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks to save unsaved changes before leaving the page.
     *
     * @return true if the page can be left, otherwise false.
     */
    public boolean onBackPressed(final TDLinkEnum.LeavePageState leavePageState, final Object backKeyOrTabSelected)
    {

        // isModify may itself write field text into mMap before comparing. With no changes, a Back
        // leave navigates up at once and true is returned; with changes, false is returned and the
        // dialog decides.
        final boolean isLeave = !isModify();
        if (!isLeave)
        {
            showAlertDialog(leavePageState, getString(R.string.leave_without_saving), backKeyOrTabSelected);
        }
        else
        {
            afterShowAlertDialog(leavePageState, R.string.no, backKeyOrTabSelected);
        }
        return isLeave;
    }

    public void showAlertDialog(final TDLinkEnum.LeavePageState leavePageState, String updateStringId, final Object backKeyOrTabSelected)
    {

        // backKeyOrTabSelected must print as an integer, or Integer.valueOf throws. -1 marks a
        // plain message from the save button (one OK button, empty second label); any other value
        // gives the leave prompt with Cancel and Yes.
        alertDialog = SavedAndExitFragment.newInstance(updateStringId,
                getString(Integer.valueOf(backKeyOrTabSelected.toString()) != -1 ? R.string.cancel : R.string.ok),
                (Integer.valueOf(backKeyOrTabSelected.toString()) != -1 ? getString(R.string.yes) : ""), "");
        alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult()
        {
            @Override
            public void onResult(Dialog dlg, Button button)
            {
                // The dialog's buttons carry tags 0 and 1; any other tag matches no case and
                // leaves mAfterShowAlertDialogFlag set.
                int btn = Integer.valueOf(button.getTag().toString());
                switch (btn)
                {
                    // Cancel or OK: after a save error the server field gets the highlight
                    // background; when leaving by tab, the tab index goes back to the activity's
                    // cancelItemSelected.
                    case 0:
                        mAfterShowAlertDialogFlag = false;
                        if (Integer.valueOf(backKeyOrTabSelected.toString()) == -1)
                        {
                            mTeleHealth.setBackgroundResource(R.drawable.block_text_01_seleceted);
                        }
                        else
                        {
                            if (leavePageState == TDLinkEnum.LeavePageState.Tab)
                            {
                                ((ItemListActivity) getActivity()).cancelItemSelected(Integer.valueOf(backKeyOrTabSelected.toString()), false);
                            }
                        }
                        break;
                    // Yes to leave: backupData makes the edited mMap the new baseline, so isModify
                    // stops reporting changes, but nothing is written to preferences; then a Back
                    // leave navigates up and a Tab leave calls cancelItemSelected with -1.
                    case 1:
                        backupData();
                        afterShowAlertDialog(leavePageState, R.string.no, backKeyOrTabSelected);
                        mAfterShowAlertDialogFlag = false;
                        if (leavePageState == TDLinkEnum.LeavePageState.Tab)
                        {
                            ((ItemListActivity) getActivity()).cancelItemSelected(-1, false);
                        }
                        break;
                }
            }
        });
        // Set before the dialog shows, and cleared when the user picks either tagged button.
        mAfterShowAlertDialogFlag = true;
        alertDialog.show(getChildFragmentManager(), "SavedAndExitFragment");
    }

    private void afterShowAlertDialog(final TDLinkEnum.LeavePageState leavePageState, int clickBtn, final Object backKeyOrTabSelected)
    {

        // Only the Back state acts here: it navigates up to ItemListActivity, while every other
        // state returns without doing anything.
        if (leavePageState == TDLinkEnum.LeavePageState.Back)
        {
            NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(),
                    ItemListActivity.class));
        }
    }

    /**
     * Defaults when a key is missing: AUTO_UPLOAD, DEL_AFTER_IMPORT and DEL_AFTER_UPLOAD fall back
     * to "1" (No), and the five unit keys fall back to "0" (Yes).
     */
    private void initValue()
    {
        mMap = new HashMap<String, String>();
        String host = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "TELEHEALTH_URL", "").toString();
        String siteName = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "TELEHEALTH_SITE_NAME", "").toString();
        // The custom-URL flag is stored as a boolean but kept in mMap as "1" or "0", and saveValue
        // turns it back into a boolean.
        boolean isCustomURL = Boolean.valueOf(SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity()
                        , "IS_CUSTOM_TELEHEALTH_URL",
                        Boolean.valueOf(false)).toString());
        String autoUpload = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "AUTO_UPLOAD", "1").toString();
        String delAfterImport = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "DEL_AFTER_IMPORT", "1").toString();
        String delAfterUpload = SharePreferencesUtils
                .getValueFromSharedPreferences(getActivity(),
                        "DEL_AFTER_UPLOAD", "1").toString();
        String height = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "HEIGHT_UNIT", "0").toString();
        String weight = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "WEIGHT_UNIT", "0").toString();
        String pressure = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "PRESSURE_UNIT", "0").toString();
        String glucose = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "GLUCOSE_UNIT", "0").toString();
        String temperature = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "TM_UNIT", "0").toString();
        // The locale default applies only when no URL is stored and the URL is not a custom one.
        if (!isCustomURL && TextUtils.isEmpty(host))
        {
            // Chinese locales default to the built-in site at index 6
            Locale locale = getResources().getConfiguration().locale;
            if (locale.toString().equals("zh_CN")
                    || locale.toString().equals("zh_TW"))
            {
                host = DbConst.TELE_HEALTH_URLS[6];
                siteName = DbConst.TELE_HEALTH_SITE_NAMES[6];
                // Written to preferences right away, so later loads find a stored URL and skip
                // this branch.
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL", host);
                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_SITE_NAME", siteName);
            }
        }
        mMap.put("TELEHEALTH_URL", host);
        mMap.put("TELEHEALTH_SITE_NAME", siteName);
        mMap.put("IS_CUSTOM_TELEHEALTH_URL", isCustomURL ? "1" : "0");
        mMap.put("AUTO_UPLOAD", autoUpload);
        mMap.put("DEL_AFTER_IMPORT", delAfterImport);
        mMap.put("DEL_AFTER_UPLOAD", delAfterUpload);
        mMap.put("HEIGHT_UNIT", height);
        mMap.put("WEIGHT_UNIT", weight);
        mMap.put("PRESSURE_UNIT", pressure);
        mMap.put("GLUCOSE_UNIT", glucose);
        mMap.put("TM_UNIT", temperature);
        // Each stored value is replayed as a tap on the matching button, which sets the button
        // styles and writes the same value into mMap again; this must follow the puts above.
        mOnClickListener.onClick(autoUpload.equals("0") ? mUploadYes
                : mUploadNo);
        mOnClickListener.onClick(delAfterImport.equals("0") ? mDelAfterImportYes
                : mDelAfterImportNo);
        mOnClickListener.onClick(delAfterUpload.equals("0") ? mDelAfterUploadYes
                : mDelAfterUploadNo);
        mOnClickListener.onClick(height.equals("0") ? mHeightYes : mHeightNo);
        mOnClickListener.onClick(weight.equals("0") ? mWeightYes : mWeightNo);
        mOnClickListener
                .onClick(pressure.equals("0") ? mBPYes : mBPNo);
        mOnClickListener
                .onClick(glucose.equals("0") ? mBGYes : mBGNo);
        mOnClickListener.onClick(temperature.equals("0") ? mTMYes : mTMNo);
        // A custom URL is shown as typed; for a listed site the stored name is shown, or else a
        // name found by matching the URL in the site list ignoring case.
        if (isCustomURL)
        {
            if (!TextUtils.isEmpty(host))
            {
                mTeleHealth.setText(host);
            }
        }
        else
        {
            String text = null;
            if (TextUtils.isEmpty(siteName))
            {
                for (int i = 0; i < mTeleHealthSystemUrls.size(); i++)
                {
                    TeleHealthSystemUrl siteUrl = mTeleHealthSystemUrls.get(i);
                    if (host.toLowerCase(Locale.US).equals(
                            siteUrl.getUrl().toLowerCase(Locale.US)))
                    {
                        text = siteUrl.getSiteName();
                        break;
                    }
                }
            }
            else
            {
                text = siteName;
            }
            // With no stored name and no matching URL, the field text is left as it was.
            if (text != null)
            {
                mTeleHealth.setText(text);
            }
        }
        String val = "";
        {
            // Writes an empty GROUP_ID if the key is missing, so the key exists before it is read.
            if (SharePreferencesUtils.checkSharedPreferencesKey(getActivity(), "GROUP_ID") == false)
                SharePreferencesUtils.setValueToSharedPreferences(
                        getActivity(), "GROUP_ID", "");
            val = SharePreferencesUtils.getValueFromSharedPreferences(
                    getActivity(), "GROUP_ID", "").toString();
        }
        // GROUP_ID goes into mMap here, before backupData runs in onCreateView, so the baseline
        // includes it.
        mMap.put("GROUP_ID", val);
        mGroupID.setText(val);
    }

    private AEditText.AEditTextListener mTeleHealthAEditTextListener = new AEditText.AEditTextListener()
    {
        // Runs when the keyboard is dismissed from the server field, and also from isModify while
        // that field has focus. It makes the field non-focusable again, hides the keypad and
        // stores the text as a custom URL.
        @Override
        public void onImeBack(AEditText ctrl, String str)
        {
            ctrl.setFocusable(false);
            ctrl.setFocusableInTouchMode(false);
            GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);
            String url = ctrl.getText().toString();
            mMap.put("TELEHEALTH_URL", url);
            mMap.put("IS_CUSTOM_TELEHEALTH_URL", "1");
            // A typed URL seldom equals a site name, so the name usually comes from getSiteName;
            // typing a built-in URL exactly, in any case, gives that site's name even though the
            // flag says custom.
            String siteName = getSiteShortName(url);
            siteName = TextUtils.isEmpty(siteName) ? getSiteName(url) : siteName;
            mMap.put("TELEHEALTH_SITE_NAME", siteName);
            // Clearing the field turns auto upload off and restyles the No button, so canSave will
            // not then fail with -1.
            if (url.length() <= 0)
            {
                mMap.put("AUTO_UPLOAD", "1");
                mOnClickListener.onClick(mUploadNo);
            }
        }

        @Override
        public void onFocusChanged(AEditText ctrl, boolean hasFocus,
                                   int direction, Rect previouslyFocusedRect)
        {
        }
    };

    /**
     * Needs mBackupMap to hold TELEHEALTH_URL and TELEHEALTH_SITE_NAME, since both are
     * dereferenced. The URL and the site name are written only when they differ from the baseline,
     * and each such write resets LAST_UPLOAD_TIME to 0; the other keys are written every time.
     */
    private void saveValue()
    {
        String groupId = mGroupID.getText().toString();
        if (!mMap.get("TELEHEALTH_URL")
                .toString()
                .equals(mBackupMap.get("TELEHEALTH_URL")
                        .toString()))
        {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", 0L);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL",
                    mMap.get("TELEHEALTH_URL").toString());
        }
        if (!mMap.get("TELEHEALTH_SITE_NAME").toString().equals(mBackupMap
                .get("TELEHEALTH_SITE_NAME").toString()))
        {
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(),
                    "LAST_UPLOAD_TIME", 0L);
            SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_SITE_NAME",
                    mMap.get("TELEHEALTH_SITE_NAME").toString());
        }
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AUTO_UPLOAD",
                mMap.get("AUTO_UPLOAD"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "IS_CUSTOM_TELEHEALTH_URL",
                mMap.get(
                        "IS_CUSTOM_TELEHEALTH_URL")
                        .toString()
                        .equals("1"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEL_AFTER_IMPORT",
                mMap.get("DEL_AFTER_IMPORT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "DEL_AFTER_UPLOAD",
                mMap.get("DEL_AFTER_UPLOAD"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "HEIGHT_UNIT",
                mMap.get("HEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "WEIGHT_UNIT",
                mMap.get("WEIGHT_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "PRESSURE_UNIT",
                mMap.get("PRESSURE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GLUCOSE_UNIT",
                mMap.get("GLUCOSE_UNIT"));
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TM_UNIT",
                mMap.get("TM_UNIT"));
        // The group ID is taken from the field text, not from mMap.
        SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "GROUP_ID",
                groupId);

        // Takes the new baseline, then sends the service ten keys; the site name and the
        // custom-URL flag are stored only in preferences.
        backupData();
        HashMap<String, String> map = new HashMap<>();
        map.put("TELEHEALTH_URL",
                mMap.get("TELEHEALTH_URL").toString());
        map.put("AUTO_UPLOAD", mMap.get("AUTO_UPLOAD"));
        map.put("DEL_AFTER_IMPORT",
                mMap.get("DEL_AFTER_IMPORT"));
        map.put("DEL_AFTER_UPLOAD",
                mMap.get("DEL_AFTER_UPLOAD"));
        map.put("HEIGHT_UNIT", mMap.get("HEIGHT_UNIT"));
        map.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT"));
        map.put("PRESSURE_UNIT",
                mMap.get("PRESSURE_UNIT"));
        map.put("GLUCOSE_UNIT", mMap.get("GLUCOSE_UNIT"));
        map.put("TM_UNIT", mMap.get("TM_UNIT"));
        map.put("GROUP_ID", groupId);
        mSettingService.updateSettingConfig(map);
    }

    /**
     * Copies twelve keys into a new map, so later puts into mMap leave the snapshot unchanged; a
     * null mMap gives a null baseline.
     */
    private void backupData()
    {
        if (mMap != null)
        {
            mBackupMap = new HashMap<String, String>();
            mBackupMap.put("TELEHEALTH_URL", mMap.get("TELEHEALTH_URL"));
            mBackupMap.put("TELEHEALTH_SITE_NAME", mMap.get("TELEHEALTH_SITE_NAME"));
            mBackupMap.put("AUTO_UPLOAD", mMap.get("AUTO_UPLOAD"));
            mBackupMap.put("IS_CUSTOM_TELEHEALTH_URL",
                    mMap.get("IS_CUSTOM_TELEHEALTH_URL"));
            mBackupMap.put("DEL_AFTER_IMPORT",
                    mMap.get("DEL_AFTER_IMPORT"));
            mBackupMap.put("DEL_AFTER_UPLOAD",
                    mMap.get("DEL_AFTER_UPLOAD"));
            mBackupMap.put("HEIGHT_UNIT", mMap.get("HEIGHT_UNIT"));
            mBackupMap.put("WEIGHT_UNIT", mMap.get("WEIGHT_UNIT"));
            mBackupMap.put("PRESSURE_UNIT", mMap.get("PRESSURE_UNIT"));
            mBackupMap.put("GLUCOSE_UNIT", mMap.get("GLUCOSE_UNIT"));
            mBackupMap.put("TM_UNIT", mMap.get("TM_UNIT"));
            mBackupMap.put("GROUP_ID", mMap.get("GROUP_ID"));
        }
        else
        {
            mBackupMap = null;
        }
    }

    /**
     * Does more than compare: it first writes field text into mMap (a focused server field through
     * onImeBack, a custom URL, the group ID). It then checks keys in a fixed order and returns
     * true at the first difference. Example: with only HEIGHT_UNIT changed from "0" to "1", it
     * returns true at the height check.
     */
    public boolean isModify()
    {
        // Going through onImeBack also hides the keypad and makes the field non-focusable, just as
        // pressing back on the keyboard would.
        if (mTeleHealth != null && mTeleHealth.isFocused()) {
            mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
        }
        // For a custom URL the field text is the value itself, so any edit is copied into mMap
        // even if the field no longer has focus.
        if (mMap.get("IS_CUSTOM_TELEHEALTH_URL").equals("1") && !mMap.get("TELEHEALTH_URL").equals(mTeleHealth.getText().toString())) {
            mMap.put("TELEHEALTH_URL", mTeleHealth.getText().toString());
        }
        if (!mMap.get("GROUP_ID").equals(mGroupID.getText().toString())){
            mMap.put("GROUP_ID", mGroupID.getText().toString());
        }
        if (mMap != null)
        {
            if (!mBackupMap.get("TELEHEALTH_URL").equals(
                    mMap.get("TELEHEALTH_URL")))
            {
                return true;
            }
            // TextUtils.equals accepts null on either side; the other checks call equals on
            // baseline values, so those entries must not be null.
            if (!TextUtils.equals(mBackupMap.get("TELEHEALTH_SITE_NAME"), mMap
                    .get("TELEHEALTH_SITE_NAME")))
            {
                return true;
            }
            if (!mBackupMap.get("AUTO_UPLOAD").equals(
                    mMap.get("AUTO_UPLOAD")))
            {
                return true;
            }
            if (!mBackupMap.get("IS_CUSTOM_TELEHEALTH_URL").equals(
                    mMap.get("IS_CUSTOM_TELEHEALTH_URL")))
            {
                return true;
            }

            if (!mBackupMap.get("DEL_AFTER_IMPORT").equals(
                    mMap.get("DEL_AFTER_IMPORT")))
            {
                return true;
            }
            if (!mBackupMap.get("DEL_AFTER_UPLOAD").equals(
                    mMap.get("DEL_AFTER_UPLOAD")))
            {
                return true;
            }
            if (!mBackupMap.get("HEIGHT_UNIT").equals(mMap.get("HEIGHT_UNIT")))
            {
                return true;
            }
            if (!mBackupMap.get("WEIGHT_UNIT").equals(mMap.get("WEIGHT_UNIT")))
            {
                return true;
            }
            if (!mBackupMap.get("PRESSURE_UNIT").equals(mMap.get("PRESSURE_UNIT")))
            {
                return true;
            }
            if (!mBackupMap.get("GLUCOSE_UNIT").equals(mMap.get("GLUCOSE_UNIT")))
            {
                return true;
            }
            if (!mBackupMap.get("TM_UNIT").equals(mMap.get("TM_UNIT")))
            {
                return true;
            }
            //GROUP.ID
            if (mGroupID != null && mGroupID.isFocused()) {
                // Clearing focus ends the edit before the typed group ID is copied into mMap for
                // the last comparison.
                mGroupID.clearFocus();
                mMap.put("GROUP_ID",mGroupID.getText().toString());
            }
            if (!mBackupMap.get("GROUP_ID").equals(mMap.get("GROUP_ID"))) {
            	return true;
			}
        }
        else if (mBackupMap != null)
        {
            // With no working map but an existing baseline, the state counts as modified.
            return true;
        }
        return false;

    }

    private boolean isValidURL(String url)
    {
        // Null or empty input returns false; anything else must fully match Android's
        // Patterns.WEB_URL.
        if (url == null || url.length() == 0)
        {
            return false;
        }
        if (!Patterns.WEB_URL.matcher(url).matches())
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the built-in spelling of a site name that matches ignoring case, e.g. "SITE" against
     * an entry "Site" returns "Site"; empty input or no match returns "".
     */
    private String getSiteShortName(String siteName)
    {
        if (!TextUtils.isEmpty(siteName))
        {
            for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++)
            {
                String name = DbConst.TELE_HEALTH_SITE_NAMES[i];
                if (siteName.equalsIgnoreCase(name))
                {
                    return DbConst.TELE_HEALTH_SITE_NAMES[i];
                }
            }
        }
        return "";
    }

    /**
     * Treats TELE_HEALTH_URLS and TELE_HEALTH_SITE_NAMES as parallel arrays: the index of the URL
     * that matches ignoring case picks the name at the same index, so the names array must be at
     * least as long. initValue relies on the same pairing at index 6.
     */
    private String getSiteName(String siteUrl)
    {
        if (!TextUtils.isEmpty(siteUrl))
        {
            for (int i = 0; i < DbConst.TELE_HEALTH_URLS.length; i++)
            {
                String url = DbConst.TELE_HEALTH_URLS[i];
                if (siteUrl.equalsIgnoreCase(url))
                {
                    return DbConst.TELE_HEALTH_SITE_NAMES[i];
                }
            }
        }
        return "";
    }
}
