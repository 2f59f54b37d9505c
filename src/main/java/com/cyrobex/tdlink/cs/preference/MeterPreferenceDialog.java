/*
 * Manages a list of up to ten paired BLE meters, held in shared preferences under indexed name and
 * address keys, inside a full-screen dialog. On create it loads those slots into two maps and a
 * count, then snapshots them so isModify can detect unsaved edits. The user adds meters by picking
 * one from a BLE scan shown in a child SearchMeterDialog, or from a scanned 12-character code
 * turned into a colon-separated address; rows can be renamed, deleted or cleared in memory. The
 * maps are written back to preferences and the setting service only when the user confirms saving
 * on leaving. The search button's tag ("0" idle, "1" scanning) records scan state, and most
 * actions stop a running scan first; the host must be an ItemListActivity, whose listening service
 * is paused while this dialog is started.
 */
package com.cyrobex.tdlink.cs.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.MonitorMeterConnectionService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import com.cyrobex.tdlink.cs.fragment.FullScreenDialogFragmentBase;
import com.cyrobex.tdlink.cs.interfaces.OnSearchBLEClickListener;
import com.cyrobex.tdlink.cs.service.SettingService;
import com.cyrobex.tdlink.cs.util.DbHelper;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.cyrobex.tdlink.cs.view.SearchMeterDialog;
import com.cyrobex.tdlink.cs.widget.edittext.AEditText;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.interfaces.BleUtilsListener;
import com.velveria.pclinklibrary.util.BleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MeterPreferenceDialog extends FullScreenDialogFragmentBase implements OnSearchBLEClickListener {
    public static String TAG = "MeterPreferenceDialog";

    private Activity        mActivity;
    private DbHelper        mDbHelper;
    protected SettingService mSettingService;
    private SQLiteDatabase  mDb;

    private Button          mBack;
    private ProgressBar     mProgress;
    private Button          mSearch;
    private Button          mScan;
    private Button          mClear;
    private ListView        mListView = null;
    private RelativeLayout  mRoot;

    /**
     * Live paired-meter state: after initValue each map holds keys suffixed 0 to 9, with "" for
     * unused slots; the count is one past the highest slot whose name is non-empty, so it can
     * include blank gaps.
     */
    private int             mPairedMeterCount;
    private Map<String, String> mPairedMeterNames;
    private Map<String, String> mPairedMeterAddrs;

    /**
     * Snapshot written by backupData and compared against the live state by isModify.
     */
    private int             mBackupPairedMeterCount;
    private Map<String, String> mBackupPairedMeterNames;
    private Map<String, String> mBackupPairedMeterAddrs;

    /**
     * Devices found during the current scan, handed to the child picker dialog; already paired
     * addresses and duplicates are kept out by the scan callback.
     */
    private List<BluetoothDevice> mSearchedDevices;
    private SearchMeterDialog mSearchMeterDialog;

    private static final long SCAN_PERIOD = 10000L; // Stops scanning after 10 seconds
    private boolean mScanning;
    private ListAdapter mListAdapter;

    /**
     * True while the leave-confirmation alert is open; set in showAlertDialog and cleared by each
     * of its three buttons.
     */
    public boolean mAfterShowAlertDialogFlag;

    /**
     * Order in which the D-pad keys move focus between the bottom buttons through GuiUtils.
     */
    public static final int[] focusCtrls={R.id.btn_search,R.id.btn_scan,R.id.btn_clear,R.id.btn_back};

    /**
     * Only unregisters itself once the list view has been laid out with a positive height.
     */
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener  = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            if (mListView != null && mListView.getHeight() > 0 ) {
                mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    /**
     * Called when the picker dialog has built its view, so devices collected before that moment
     * are pushed to it again.
     */
    private SearchMeterDialog.OnCreateViewFinished mOnCreateViewFinished = new SearchMeterDialog.OnCreateViewFinished(){
        @Override
        public void OnFinished() {
            if (mSearchMeterDialog != null) {
                mSearchMeterDialog.updateSearchedDevices(mSearchedDevices);
            }
        }
    };

    private BleUtilsListener mBleUtilsListener = new BleUtilsListener() {
        @Override
        public void onScanned(BluetoothDevice device, int rssi) {
            // Accepts a device only when its name is non-empty and, lower-cased with Locale.US so
            // the result does not depend on the phone's locale, contains one of a fixed set of
            // substrings.
            boolean isContainsGlucoDP = device != null
                    && !TextUtils.isEmpty(device.getName())
                    && (device.getName().toLowerCase(Locale.US).contains("diamond")
                    || device.getName().toLowerCase(Locale.US).contains("fora")
                    || device.getName().toLowerCase(Locale.US).contains("test-")
                    || device.getName().toLowerCase(Locale.US).contains("tng")
                    || device.getName().toLowerCase(Locale.US).contains("uright")
                    || device.getName().toLowerCase(Locale.US).contains("velveria"));

            // A matching device is listed once, and not at all if its address is already a value
            // in the paired map; each new device reopens or refreshes the picker with the whole
            // list.
            if (isContainsGlucoDP
                    && !mPairedMeterAddrs.containsValue(device.getAddress())
                    && !mSearchedDevices.contains(device)) {
                mSearchedDevices.add(device);
                showSearchMeterDialog();
            }
        }

        @Override
        public void onLost(BluetoothDevice device) {
            // Mirrors onScanned: a device that drops out of range is removed and the picker is
            // refreshed.
            if (!TextUtils.isEmpty(device.getName()) && mSearchedDevices.contains(device)) {
                mSearchedDevices.remove(device);
                showSearchMeterDialog();
            }
        }
    };
    /**
     * Field initializers run in textual order, so the listener above is already assigned when
     * BleUtils is built here, and both exist before the constructor body calls initScanner.
     */
    private final BluetoothAdapter mAdapter = BluetoothUtil.getBluetoothAdapter();
    private BleUtils mBleUtils = new BleUtils(mAdapter, mBleUtilsListener);

    public MeterPreferenceDialog() {
        if(mBleUtils != null) {
            mBleUtils.initScanner();
        }
    }

    /**
     * Appends a scanned device into the slot at the current count, storing its advertised name and
     * address; with a count of 2 it writes the keys ending in _2 and the count becomes 3. No
     * duplicate check is made because the scan filter already drops paired addresses.
     */
    private void addDevice(BluetoothDevice device) {
        if (device != null) {
            String strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(mPairedMeterCount);
            String strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(mPairedMeterCount);
            String strName = device.getName();
            String strAddr = device.getAddress();

            mPairedMeterNames.put(strMeterNameKey, strName);
            mPairedMeterAddrs.put(strMeterAddrKey, strAddr);
            mPairedMeterCount++;
            updatePairedDevices();
        }
    }

    /**
     * Appends a raw address, using the address itself as the display name since nothing else is
     * known; returns false for empty input or an address that is already paired, and true once the
     * slot is filled and the list refreshed.
     */
    private boolean addDevice(String strAddr) {
        boolean ret = false;

        if (!TextUtils.isEmpty(strAddr)) {
            String strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(mPairedMeterCount);
            String strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(mPairedMeterCount);

            if (!mPairedMeterAddrs.containsValue(strAddr)) {
                mPairedMeterNames.put(strMeterNameKey, strAddr);
                mPairedMeterAddrs.put(strMeterAddrKey, strAddr);
                mPairedMeterCount++;
                updatePairedDevices();
                ret = true;
            }
        }

        return  ret;
    }

    /**
     * Keeps the activity given by the caller; onCreateView falls back to getActivity when the
     * fragment was built through the no-argument constructor instead.
     */
    public static MeterPreferenceDialog newInstance(Activity activity) {
        MeterPreferenceDialog fragment = new MeterPreferenceDialog();
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setInstance opens the database before anything saves, findViews must run
        // before setListeners and initValue touch the views, and backupData must follow initValue
        // so the snapshot equals the loaded state and isModify starts out false.
        super.onCreateView(inflater, container, savedInstanceState);
        if (mActivity == null) mActivity = getActivity();
        View rootView = inflater.inflate(R.layout.setting_meter, container, false);

        setInstance();
        findViews(rootView);
        setListeners();

        setCancelable(false);

        mProgress.setIndeterminate(false);
        mProgress.setProgressDrawable(mActivity.getResources().getDrawable(R.anim.progress));
        mProgress.setIndeterminateDrawable(mActivity.getResources().getDrawable(R.anim.progress));
        mProgress.setMinimumHeight(20);
        
        initValue();

        backupData();

        mSearch.setFocusableInTouchMode(true);
        mSearch.requestFocus();
        // Acts only on key release, because ACTION_DOWN returns false early, so each press is
        // handled once; Back is routed through the back button so it stops a running scan or
        // raises the unsaved-changes prompt.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    return false;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mBack.performClick();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        GuiUtils.prevCtrl(getDialog(), getView(), focusCtrls);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        GuiUtils.nextCtrl(getDialog(), getView(), focusCtrls);
                        return true;
                }
                return false;
            }
        });

        // Reads the stored slots directly; when none has a name, a simulated click starts a scan
        // through the same path as a user tap on search.
        if(getPairedDeviceCount(getActivity()) == 0){
            mSearch.performClick();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        // The host's listen mode is paused for as long as this dialog is started, and onStop
        // switches it back on.
        super.onStart();
        //disable listenMode when in pref
        if (((ItemListActivity) mActivity).mMonitorMeterConnectionService != null) {
            ((ItemListActivity) mActivity).mMonitorMeterConnectionService.pauseListenMode();
        }

        // The scan button is hidden only for the exact US and Canada English locales; a locale
        // such as fr_CA or en_GB does not equal either and keeps it visible.
        Locale defaultLocale = getResources().getConfiguration().locale;
        if (defaultLocale.equals(Locale.US) || defaultLocale.equals(Locale.CANADA)) {
            mScan.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the leave-confirmation alert when an import has started.
        if (ImportActivity.sStartImport && this.alertDialog != null) {
            this.alertDialog.dismiss();
        }

        // Dismissing with state loss allowed avoids a failure when onStop runs after the fragment
        // state has been saved.
        if (mSearchMeterDialog != null) {
            mSearchMeterDialog.dismissAllowingStateLoss();
            mSearchMeterDialog = null;
        }

        // Stops a scan that is still running so it does not continue after the dialog stops.
        if (mSearch.getTag().toString().equals("1")) {
            processScanDeviceTimeout();
        }

        //resume listenMode and reload paired meter
        if (((ItemListActivity) mActivity).mMonitorMeterConnectionService != null) {
            // The static pause flag is cleared before switching back so the service resumes
            // listening and reloads the paired list, picking up anything saved here.
            MonitorMeterConnectionService.boolPauseListenMode = false;
            ((ItemListActivity) mActivity).mMonitorMeterConnectionService.switchToListenMode();
            ((ItemListActivity) mActivity).mMonitorMeterConnectionService.updatePairedList();
        }
    }


    /**
     * Callback from the picker when the user selects a device: the picker is closed, the device is
     * appended to the paired list, and a running scan is stopped.
     */
    @Override
    public void OnSearchBLEClicked(BluetoothDevice device) {

        if (mSearchMeterDialog != null) {
            mSearchMeterDialog.dismissAllowingStateLoss();
            mSearchMeterDialog = null;
        }

        addDevice(device);

        if (mSearch.getTag().toString().equals("1")) {
            processScanDeviceTimeout();
        }

    }

    /**
     * The demo flag is read back through its string form with false as default, and the setting
     * service is built over the opened database.
     */
    private void setInstance() {
        mDbHelper = DbHelper.getDbHelper(mActivity);
        mDb =  mDbHelper.openDb();

        boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", Boolean.valueOf(false)).toString());
        mSettingService = new SettingService(mDb, isDemo);
    }

    /**
     * Leaves at once when nothing changed; otherwise asks whether to save first, and the alert's
     * buttons decide what happens next.
     */
    public  void onBackPressed(TDLinkEnum.LeavePageState leavePageState, Object adapter) {
        if (isModify()) {
            showAlertDialog(leavePageState, mActivity.getString(R.string.saveandleave),adapter);
        } else {
            afterShowAlertDialog(leavePageState, R.string.no, adapter);
        }
    }

    private void findViews(View rootView) {
        mBack = (Button) rootView.findViewById(R.id.btn_back);
        mProgress = (ProgressBar)rootView.findViewById(R.id.pb_search);
        mSearch = (Button) rootView.findViewById(R.id.btn_search);
        mScan = (Button) rootView.findViewById(R.id.btn_scan);
        mClear = (Button) rootView.findViewById(R.id.btn_clear);
        mListView = (ListView) rootView.findViewById(R.id.lv_content);
        mRoot = (RelativeLayout) rootView.findViewById(R.id.root);
    }

    private void setListeners() {
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        mBack.setOnClickListener(mBackOnClickListener);
        mSearch.setOnClickListener(mSearchOnClickListener);
        mScan.setOnClickListener(mScanOnClickListener);
        mClear.setOnClickListener(mClearOnClickListener);
    }

    /**
     * Loads ten slots from preferences; a slot whose name key is missing gets "" in both maps, so
     * each map ends with ten entries. With names stored in slots 0 and 2 and slot 1 empty, the
     * count becomes 3, not 2.
     */
    private void initValue(){
        String strName, strAddr;
        mPairedMeterCount = 0;

        mSearchedDevices = new ArrayList<BluetoothDevice>();
        mPairedMeterNames = new HashMap<String, String>();
        mPairedMeterAddrs = new HashMap<String, String>();

        for (int i = 0; i < 10; i++) {
            String strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            strName = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, strMeterNameKey, "").toString();
            strAddr = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, strMeterAddrKey, "").toString();
            boolean boolIsKeyExist = SharePreferencesUtils.checkSharedPreferencesKey(mActivity, strMeterNameKey);

            if (boolIsKeyExist){
                mPairedMeterNames.put(strMeterNameKey, strName);
                mPairedMeterAddrs.put(strMeterAddrKey, strAddr);
                if (!TextUtils.isEmpty(strName)) {
                    mPairedMeterCount = i + 1;
                }
            } else {
                mPairedMeterNames.put(strMeterNameKey, "");
                mPairedMeterAddrs.put(strMeterAddrKey, "");
            }
        }

        updatePairedDevices();
    }

    /**
     * The adapter is created once and bound to the list; later calls copy the current maps and
     * count into it and redraw.
     */
    private void updatePairedDevices(){
        if (mListAdapter == null) {
            mListAdapter =  new ListAdapter(mActivity, mPairedMeterNames, mPairedMeterAddrs, mPairedMeterCount);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.update(mPairedMeterNames, mPairedMeterAddrs, mPairedMeterCount);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts non-empty stored names across all ten slots, ignoring position, so it can differ from
     * the in-memory count: with names in slots 0 and 2 it returns 2 where initValue yields 3.
     */
    public static int getPairedDeviceCount(Context context){
        int cnt = 0;
        String strMeterNameKey, strName;

        for (int i = 0; i < 10; i++) {
            strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            strName = SharePreferencesUtils.getValueFromSharedPreferences(context, strMeterNameKey, "").toString();

            if (!TextUtils.isEmpty(strName)) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Writes every slot in the maps to preferences, blanks included, so each key exists
     * afterwards, and sends the same pairs to the setting service; the count is recomputed as one
     * past the last non-empty name, and the backup is refreshed so isModify then returns false.
     */
    private void saveValue() {
        Map<String, String> config = new HashMap<String, String>();
        String strMeterNameKey, strMeterAddrKey;
        String strName, strAddr;
        for (int i = 0 ; i < mPairedMeterNames.size(); i++) {
            strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            strName = mPairedMeterNames.get(strMeterNameKey);
            strAddr = mPairedMeterAddrs.get(strMeterAddrKey);

            if (!TextUtils.isEmpty(strName)) {
                mPairedMeterCount = i+1;
            }

            SharePreferencesUtils.setValueToSharedPreferences(mActivity, strMeterNameKey , strName);
            SharePreferencesUtils.setValueToSharedPreferences(mActivity, strMeterAddrKey , strAddr);

            config.put(strMeterNameKey, strName);
            config.put(strMeterAddrKey, strAddr);
        }

        mSettingService.updateSettingConfig(config);

        backupData();

    }

    /**
     * Deletes one slot and shifts each later slot down by one, then blanks slot 9. With A, B, C in
     * slots 0 to 2, removing 1 leaves A, C, then slot 3's "" in slot 2, and the count drops from 3
     * to 2. Nothing is saved until the user confirms on leaving.
     */
    private void removeValue(int index) {
        String strMeterNameKey, strMeterAddrKey;

        strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(index);
        strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(index);

        mPairedMeterNames.remove(strMeterNameKey);
        mPairedMeterAddrs.remove(strMeterAddrKey);
        mPairedMeterCount--;

        for (int i = index+1; i < 10; i++) {
            String strMeterNameKey2 = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
            String strMeterAddrKey2 = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
            String strMeterNameKey3 = "BLE_PAIRED_METER_NAME_" + String.valueOf(i-1);
            String strMeterAddrKey3 = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i-1);

            String strName = mPairedMeterNames.get(strMeterNameKey2);
            String strAddr = mPairedMeterAddrs.get(strMeterAddrKey2);

            mPairedMeterNames.put(strMeterNameKey3, strName);
            mPairedMeterAddrs.put(strMeterAddrKey3, strAddr);
        }

        mPairedMeterNames.put("BLE_PAIRED_METER_NAME_9", "");
        mPairedMeterAddrs.put("BLE_PAIRED_METER_ADDR_9", "");

        updatePairedDevices();
    }

    /**
     * Only the display name changes; the address stored in the same slot stays as it was.
     */
    private void updateNameValue(int index, String strNewName) {
        String strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(index);
        mPairedMeterNames.put(strMeterNameKey, strNewName);
        updatePairedDevices();
    }

    /**
     * Copies the entries into fresh maps so later puts on the live maps do not reach the snapshot;
     * copying the String values is enough because strings are immutable.
     */
    private void backupData() {
        if (mPairedMeterNames != null ) {
            mBackupPairedMeterNames = new HashMap<String, String>();
            for (String s : mPairedMeterNames.keySet()) {
                mBackupPairedMeterNames.put(s, mPairedMeterNames.get(s));
            }

        } else {
            mBackupPairedMeterNames = null;
        }

        if (mPairedMeterAddrs != null ) {
            mBackupPairedMeterAddrs = new HashMap<String, String>();
            for (String s : mPairedMeterAddrs.keySet()) {
                mBackupPairedMeterAddrs.put(s, mPairedMeterAddrs.get(s));
            }
        } else {
            mBackupPairedMeterAddrs = null;
        }

        mBackupPairedMeterCount = mPairedMeterCount;
    }

    /**
     * Reports a change when the count differs or any live name or address differs from the
     * snapshot value for the same key; a key absent from the snapshot yields null there and so
     * also counts as changed.
     */
    public boolean  isModify() {
        if (mBackupPairedMeterCount != mPairedMeterCount) {
            return true;
        }

        if (mPairedMeterNames != null ) {
            for (String s : mPairedMeterNames.keySet()) {
                if (!mPairedMeterNames.get(s).equals(mBackupPairedMeterNames.get(s))) {
                    return true;
                }
            }
        } else {
            if (mBackupPairedMeterNames != null) return true;
        }

        if (mPairedMeterAddrs != null ) {
            for (String s : mPairedMeterAddrs.keySet()) {
                if (!mPairedMeterAddrs.get(s).equals(mBackupPairedMeterAddrs.get(s))) {
                    return true;
                }
            }
        } else {
            if (mBackupPairedMeterAddrs != null) return true;
        }

        return false;

    }

    /**
     * While a scan runs, the first press only stops it and a second press is needed to leave.
     */
    private View.OnClickListener mBackOnClickListener = new   View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mSearch.getTag().toString().equals("0")) {
                processScanDeviceTimeout();
            } else {
                onBackPressed(TDLinkEnum.LeavePageState.Back, null);
            }
        }
    };

    /**
     * Stops any scan, sets the host's static barcode-mode flag, then starts a QR scanner activity
     * for a result with request code 0; when no activity handles the intent the exception is
     * swallowed and nothing further happens.
     */
    private View.OnClickListener mScanOnClickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mSearch.getTag().toString().equals("0")) {
                processScanDeviceTimeout();
            }
            try {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN.iFORA_CS");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intent.putExtra("MAX_ZOOM", true);
                ItemListActivity.isAtScanBarcodeMode = true;
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
            }
        }
    };

    /**
     * Blanks the first count slots in memory only; the old count is kept in n because the field is
     * zeroed before the loop, and nothing reaches preferences until a save on leaving.
     */
    private View.OnClickListener mClearOnClickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!mSearch.getTag().toString().equals("0")) {
                processScanDeviceTimeout();
            }

            //Clear All

            if (mPairedMeterCount > 0) {
                String strMeterNameKey, strMeterAddrKey;
                int n = mPairedMeterCount; //n is the number of devices in paired list
                mPairedMeterCount = 0;
                for (int i = 0; i < n; i++ ) {
                    strMeterNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(i);
                    strMeterAddrKey = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
                    mPairedMeterNames.put(strMeterNameKey, "");
                    mPairedMeterAddrs.put(strMeterAddrKey, "");
                }
                updatePairedDevices();

            }
        }
    };

    /**
     * Toggles the scan: with tag "0" it marks the scan running, clears the previous results and
     * starts BLE scanning; with any other tag it stops the scan.
     */
    private View.OnClickListener mSearchOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSearch.getTag().toString().equals("0")) {
                mSearch.setTag("1");
                mSearch.setText(R.string.setting_meter_stop);
                mProgress.setVisibility(View.VISIBLE);
                if (mSearchedDevices.size()>0) {
                    mSearchedDevices.clear();
                }
                // Stops scanning after a predefined scan period.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchMeterDialog == null || !mSearchMeterDialog.isVisible()) {
                            processScanDeviceTimeout();
                        }
                    }
                }, SCAN_PERIOD);
                if (mBleUtils != null) {
                    mBleUtils.scanLeDevice(true);
                }
            } else {
                processScanDeviceTimeout();
            }
        }
    };

    /**
     * A visible progress bar serves as the running-scan marker, so only the first of several stop
     * requests does anything and later calls from the timer, back or stop return early.
     */
    private void processScanDeviceTimeout() {
        if (mActivity == null || mProgress.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mBleUtils != null) {
            mBleUtils.scanLeDevice(false);
        }
        mSearch.setTag("0");
        mSearch.setText(R.string.setting_meter_search);
        mProgress.setVisibility(View.INVISIBLE);

    }

    /**
     * Scan callbacks may arrive off the UI thread, so the fragment work is posted to it; the
     * picker is created once, later results re-show the existing dialog, and the list is pushed on
     * each call.
     */
    private void showSearchMeterDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSearchMeterDialog == null) {
                    mSearchMeterDialog = SearchMeterDialog
                            .newInstance(getActivity(), mOnCreateViewFinished);
                    mSearchMeterDialog.setCancelable(false);
                    mSearchMeterDialog.setOnSearchBLEClickListener(MeterPreferenceDialog.this);// 介接interface才需要這一行
                    mSearchMeterDialog.show(getFragmentManager(), SearchMeterDialog.TAG);
                } else if (mSearchMeterDialog.getDialog() != null) {
                    mSearchMeterDialog.getDialog().show();
                }
                mSearchMeterDialog.updateSearchedDevices(mSearchedDevices);
            }
        });

    }

    /**
     * Only a successful 12-character result is used: a colon follows every two characters and the
     * trailing one is dropped, so "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Results of any other
     * length are ignored.
     */
    public void onBarcodeResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");

            if (contents.length() == 12) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < contents.length(); i=i+2)
                {
                    sb.append(contents.substring(i, i + 2)).append(":");
                }

                //11:22:33:44:55:66
                addDevice(sb.deleteCharAt(sb.length()-1).toString());
            }

        }
    }


    /**
     * Kept so onStop can dismiss the confirmation alert when an import starts.
     */
    private AlertDialog     alertDialog;


    /**
     * Yes saves and then leaves; No refreshes the backup from the unsaved state and leaves without
     * writing preferences; Cancel only closes the alert and keeps the dialog open.
     */
    private  void showAlertDialog(final TDLinkEnum.LeavePageState leavePageState, String strAlertMessage, final Object adapter) {
        AlertDialog.Builder builder 	= new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.setting_home_meter)
                .setMessage(strAlertMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveValue();
                        backupData();
                        afterShowAlertDialog(leavePageState, R.string.yes, adapter);
                        mAfterShowAlertDialogFlag = false;
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAfterShowAlertDialogFlag = false;
            }
        });
        builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupData();
                afterShowAlertDialog(leavePageState, R.string.no, adapter);
                mAfterShowAlertDialogFlag = false;
            }
        });
        mAfterShowAlertDialogFlag = true;
        alertDialog = builder.show();
    }

    /**
     * Only the Back state has an effect here, dismissing this dialog.
     */
    private  void afterShowAlertDialog(final TDLinkEnum.LeavePageState leavePageState, int yesOrNo, final Object adapter) {
        switch (leavePageState) {
            case Back:
                dismiss();
                break;
        }
    }

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        AEditText tvTitle;
        Button btnDel;
    }

    /**
     * Holds its own copies of the maps, so rows show the state from the last update call; the row
     * count is the slot count, and each position maps to the slot with the same index.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Map<String, String> mNames = new HashMap<String, String>();
        private Map<String, String> mAddrs = new HashMap<String, String>();
        private int mCount;
        public ListAdapter( Context context, Map<String, String> names, Map<String, String>  addrs, int count) {
            mNames.putAll(names);
            mAddrs.putAll(addrs);
            mCount = count;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * putAll overwrites existing keys and never removes any, so a changed slot is replaced in
         * place.
         */
        public void update(Map<String, String> names, Map<String, String>  addrs, int count) {
            mNames.putAll(names);
            mAddrs.putAll(addrs);
            mCount = count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Listeners are reattached on every bind so a recycled row acts on its current position
         * and the name it was bound with, not the one from its earlier use.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View vi = convertView;
            final String strNameKey, strNameValue;

            if (vi == null) {
                vi = inflater.inflate(R.layout.listview_content_delete, null);
                holder = new ViewHolder();
                holder.tvTitle 	= (AEditText) vi.findViewById(R.id.tv_title);
                holder.btnDel 	= (Button) vi.findViewById(R.id.btn_del);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            strNameKey = "BLE_PAIRED_METER_NAME_" + String.valueOf(position);
            strNameValue = mNames.get(strNameKey);
            holder.tvTitle.setText(strNameValue);

            holder.btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeValue(position);
                }
            });

            // Leaving the editor with the IME back key ends editing and hides the keypad; empty
            // input restores the earlier name, a different name is stored into this slot, and an
            // unchanged name does nothing.
            holder.tvTitle.setOnEditTextImeBackListener(new AEditText.AEditTextListener() {
                @Override
                public void onImeBack(AEditText ctrl, String text) {
                    ctrl.setFocusable(false);
                    ctrl.setFocusableInTouchMode(false);
                    GuiUtils.setKeypadVisibility(mActivity, ctrl, View.INVISIBLE);

                    String strNewName = ctrl.getText().toString();

                    if (TextUtils.isEmpty(strNewName)) {
                        ctrl.setText(strNameValue);
                    } else if (!strNewName.equals(strNameValue)) {
                        updateNameValue(position, strNewName);
                    }
                }

                @Override
                public void onFocusChanged(AEditText aEditText, boolean hasFocus, int direction, Rect previouslyFocusedRect) {

                }
            });

            holder.tvTitle.setOnClickListener(mTvTitleOnClickListener);
            return vi;
        }

        /**
         * The title field is not focusable until tapped; the first tap makes it focusable, focuses
         * it and shows the keypad, and the IME back handler above reverses this.
         */
        View.OnClickListener mTvTitleOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!view.isFocused()) {
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    GuiUtils.setKeypadVisibility(mActivity, (EditText) view, View.VISIBLE);
                }
            }
        };
    }

}
