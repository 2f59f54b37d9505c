/*
 * Runs a full-screen, non-cancelable progress dialog for importing meter records, driving a bound
 * ImportMeterRecordService and mirroring the status it broadcasts. The host creates it with
 * newInstance, and onStart registers ImportReceiver from those arguments; the host then calls
 * startImport, which binds the service, and onServiceConnected hands it the connection settings
 * and starts the import. Each status broadcast updates the progress bar and message, opens an
 * alert for error actions, unbinds on ending actions and reports completion to the host through
 * OnImportListener. The fragment and service share static fields on ImportMeterRecordService
 * (sBound, sLastState, sLastMessage), and startImport needs onAttach to have set the callback
 * first.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ImportActivity;
import com.cyrobex.tdlink.cs.ImportMeterRecordService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.interfaces.OnImportListener;
import com.cyrobex.tdlink.cs.util.GuiUtils;
import com.cyrobex.tdlink.cs.util.SharePreferencesUtils;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ImportFragment extends FullScreenDialogFragmentBase {

    /**
     * Broadcast action names the service sends to report import progress; each one is added to the
     * receiver filter in registerImportReceiver, and ImportReceiver.onReceive maps each to a
     * progress, alert and finish decision.
     */
    public static final String INTENT_READY_START_IMPORT = "com.cyrobex.tdlink.cs.READY_START_IMPORT";
    public static final String INTENT_IMPORT_SUCCESSFUL = "com.cyrobex.tdlink.cs.IMPORT_SUCCESSFUL";
    public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.cyrobex.tdlink.cs.NEED_TO_PAIR_DEVICE";
    public static final String INTENT_UNKNOWN_EXCEPTION = "com.cyrobex.tdlink.cs.UNKNOWN_EXCEPTION";
    public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.cyrobex.tdlink.cs.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
    public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_CORRECT";
    public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
    public static final String INTENT_EXCEED_RETRY_TIMES = "com.cyrobex.tdlink.cs.EXCEED_RETRY_TIMES";
    public static final String INTENT_NO_RECORD_TO_IMPORT = "com.cyrobex.tdlink.cs.NO_RECORD_TO_IMPORT";
    public static final String INTENT_NOT_SUPPORT_METER = "com.cyrobex.tdlink.cs.NOT_SUPPORT_METER";
    public static final String INTENT_CONNECTING_METER = "com.cyrobex.tdlink.cs.CONNECTING_METER";
    public static final String INTENT_CONNECT_METER_SUCCESS = "com.cyrobex.tdlink.cs.CONNECT_METER_SUCCESS";
    public static final String INTENT_IMPORTING = "com.cyrobex.tdlink.cs.IMPORTING";
    public static final String INTENT_COMMUICATION_TIMEOUT = "com.cyrobex.tdlink.cs.COMMUICATION_TIMEOUT";
    public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.cyrobex.tdlink.cs.NOT_SUPPORT_BLUETOOTH";
    public static final String INTENT_FINISH_IMPORT = "com.cyrobex.tdlink.cs.FINISH_IMPORT";
    public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.cyrobex.tdlink.cs.BT_NOT_ENABLED_EXCEPTION";

    /**
     * Turns each status broadcast into UI changes: flags are set per action, then applied in order
     * (progress bar, message text, alert, finish callback).
     */
    public class ImportReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String strIntentAction = intent.getAction();
            // The status text comes from the IMPORT_MESSAGE extra and is shown for every action
            // handled below.
            String strImportMessage = intent.getExtras().getString("IMPORT_MESSAGE");
            // Defaults mean an action keeps the progress bar visible and raises no alert unless
            // its branch says otherwise.
            boolean showAlertDialog = false;
            boolean finishImport = false;
            boolean showProgressBar = true;

            // Broadcasts arriving while the fragment is not visible are dropped, so no views are
            // touched and no dialog is shown then.
            if (!isVisible()) {
                return;
            }

            // Retry limit, timeout and unknown error end the session, so the service is unbound as
            // well as alerted.
            if (strIntentAction.equals(INTENT_EXCEED_RETRY_TIMES)) {
                showAlertDialog = true;
                showProgressBar = false;
                unbindService();
            } else if (strIntentAction.equals(INTENT_COMMUICATION_TIMEOUT)) {
                showAlertDialog = true;
                showProgressBar = false;
                unbindService();
            } else if (strIntentAction.equals(INTENT_UNKNOWN_EXCEPTION)) {
                showAlertDialog = true;
                showProgressBar = false;
                unbindService();
            } else if (strIntentAction.equals(INTENT_NEED_TO_PAIR_DEVICE)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_CONNECTED_METER_NOT_CORRECT)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_NO_RECORD_TO_IMPORT)) {

            } else if (strIntentAction.equals(INTENT_NOT_SUPPORT_METER)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_IMPORT_SUCCESSFUL)) {
                unbindService();
            } else if (strIntentAction.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
                showAlertDialog = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_READY_START_IMPORT)) {
            } else if (strIntentAction.equals(INTENT_CONNECTING_METER)) {
            } else if (strIntentAction.equals(INTENT_CONNECT_METER_SUCCESS)) {
            } else if (strIntentAction.equals(INTENT_IMPORTING)) {
            } else if (strIntentAction.equals(INTENT_FINISH_IMPORT)) {
                // Finishing unbinds, hides the bar and, after the message is set, tells the host
                // via onImportFinished.
                unbindService();
                finishImport = true;
                showProgressBar = false;
            } else if (strIntentAction.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)) {
                // A disabled Bluetooth adapter both unbinds and alerts.
                unbindService();
                showAlertDialog = true;
                showProgressBar = false;
            } else {
                // An action with no branch hides the bar without an alert.
                showProgressBar = false;
            }

            if (showProgressBar) {
                // Visibility is only changed when it differs from the current state.
                if (mImportProgress.getVisibility() != View.VISIBLE) {
                    mImportProgress.setVisibility(View.VISIBLE);
                }
            } else {
                if (mImportProgress.getVisibility() != ProgressBar.INVISIBLE) {
                    mImportProgress.setVisibility(View.INVISIBLE);
                }
            }

            mProcessDescription.setText(strImportMessage);

            if (showAlertDialog) {
                showAlertDialog(strImportMessage);
            }

            if (finishImport) {
                // Runs last so the host is told only after the final message is on screen.
                mCallBack.onImportFinished();
            }
        }
    }

    private static final String TAG = ImportFragment.class.getSimpleName();
    private ImportMeterRecordService mImportMeterRecordService;
    /**
     * Meter address; startImport binds only when this is non-empty.
     */
    private String mMeterMACAddress;
    private boolean mStartByListenMode;
    private boolean mBLEMode;
    private boolean mIsKNV;
    /**
     * Connection object supplied by the host in startImport and passed to the service on connect.
     */
    private AndroidBluetoothConnection mMeterConnection;
    /**
     * Non-null only while registered, which lets unregisterImportReceiver run more than once.
     */
    private BroadcastReceiver mImportReceiver;
    private ProgressBar mImportProgress;
    private TextView mProcessDescription;
    private RelativeLayout mRootView;
    /**
     * Host activity, cast in onAttach; every status callback and the connection lookup go through
     * it.
     */
    private OnImportListener mCallBack;

    /**
     * Packs the import settings into arguments so onStart can read them back after the fragment is
     * recreated.
     */
    public static ImportFragment newInstance(String meterMACAddress, boolean startByListenMode, boolean isBLEMode, boolean isNotSupportBTStack, boolean isKNV) {
        ImportFragment importFragment = new ImportFragment();
        Bundle bundle = new Bundle();
        bundle.putString("METER_MAC_ADDRESS", meterMACAddress);
        bundle.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        bundle.putBoolean("BLE_MODE", isBLEMode);
        bundle.putBoolean("BLUETOOTH_STACK_FAIL", isNotSupportBTStack);
        bundle.putBoolean("IS_KNV", isKNV);

        importFragment.setArguments(bundle);

        return importFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement OnImportListener; otherwise the cast fails and a clearer
            // ClassCastException naming the host is thrown.
            mCallBack = (OnImportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement "
                    + OnImportListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the dialog closes only through the alert result or the finish
        // callback.
        setCancelable(false);
    }

    // Consumes every key except HOME and POWER
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    return false;
                default:
                    // Returning true marks the key as handled, so BACK and other keys never reach
                    // the dialog.
                    return true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View singleView = inflater.inflate(R.layout.import_record, container, false);

        findViews(singleView);
        setViews();
        setListeners();

        mImportProgress.setIndeterminate(false);
        // The same drawable serves both determinate and indeterminate modes.
        mImportProgress.setProgressDrawable(getResources().getDrawable(R.anim.progress));
        mImportProgress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        mImportProgress.setMinimumHeight(20);

        return singleView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are re-read on every start, overwriting values set by an earlier startImport.
        mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
        mStartByListenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        mBLEMode = getArguments().getBoolean("BLE_MODE");
        boolean isNotSupportBTStack = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        mIsKNV = getArguments().getBoolean("IS_KNV");

        // When the Bluetooth stack is flagged as failing, no receiver is registered and an alert
        // is shown at once.
        if (!isNotSupportBTStack) {
            registerImportReceiver();
        } else {
            showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears any alert tagged FRAGMENT_ALERT_DIALOG and stops listening, so no broadcast
        // touches views after stop.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        unregisterImportReceiver();
    }

    /**
     * Saves the settings for onServiceConnected and binds; the host connection must exist and the
     * address must be non-empty, otherwise nothing happens.
     */
    public void startImport(String meterMACAddress, boolean startByListenMode, boolean isBLEMode, boolean isKNV) {
        mMeterConnection = mCallBack.getMeterConnection();
        mMeterMACAddress = meterMACAddress;
        mStartByListenMode = startByListenMode;
        mBLEMode = isBLEMode;
        mIsKNV = isKNV;

        // Any last service state other than 16 leads to a new bind; state 16 unbinds and then
        // decides between an alert and finishing.
        if (ImportMeterRecordService.sLastState != 16) {
            if (mMeterConnection != null && !TextUtils.isEmpty(mMeterMACAddress)) {
                bindService();
            }
        } else {
            unbindService();

            if (ImportMeterRecordService.sLastState != 16) {
                showAlertDialog(ImportMeterRecordService.sLastMessage);
            } else {
                mCallBack.onImportFinished();
            }
        }
    }

    /**
     * Connect passes every saved setting to the service before startImport; disconnect clears the
     * shared flags and stops listening.
     */
    private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
            mImportMeterRecordService = binder.getService();
            // Marks the binding in the static flag that bindService and unbindService check.
            ImportMeterRecordService.sBound = true;

            if (ImportMeterRecordService.sBound) {
                // The service keeps this connection object, and the setters must run before
                // startImport so it starts with the current address, mode and connection.
                mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
                mImportMeterRecordService.setMeterConnection(mMeterConnection);
                mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
                mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
                mImportMeterRecordService.setBLEMode(mBLEMode);
                mImportMeterRecordService.setIsKNV(mIsKNV);

                mImportMeterRecordService.startImport();
                mCallBack.onImportStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the bound and started flags are reset, so a later
            // startImport can bind again.
            ImportMeterRecordService.sBound = false;
            ImportActivity.sStartImport = false;
            unregisterImportReceiver();
        }
    };

    private void bindService() {
        // The static flag prevents a second bind while one is active.
        if (!ImportMeterRecordService.sBound) {
            Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
            // Binding through the application context keeps the service bound across activity
            // recreation; unbindService must use the same context.
            getActivity().getApplicationContext().bindService(
                    intent,
                    mImportMeterRecordServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View view) {
        mImportProgress = (ProgressBar) view.findViewById(R.id.pb_import);
        mProcessDescription = (TextView) view.findViewById(R.id.tv_process_description);
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
    }

    private void registerImportReceiver() {
        mImportReceiver = new ImportReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ImportFragment.INTENT_READY_START_IMPORT);
        filter.addAction(ImportFragment.INTENT_NEED_TO_PAIR_DEVICE);
        filter.addAction(ImportFragment.INTENT_UNKNOWN_EXCEPTION);
        filter.addAction(ImportFragment.INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
        filter.addAction(ImportFragment.INTENT_CONNECTED_METER_NOT_CORRECT);
        filter.addAction(ImportFragment.INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
        filter.addAction(ImportFragment.INTENT_EXCEED_RETRY_TIMES);
        filter.addAction(ImportFragment.INTENT_NOT_SUPPORT_METER);
        filter.addAction(ImportFragment.INTENT_CONNECTING_METER);
        filter.addAction(ImportFragment.INTENT_CONNECT_METER_SUCCESS);
        filter.addAction(ImportFragment.INTENT_IMPORTING);
        filter.addAction(ImportFragment.INTENT_IMPORT_SUCCESSFUL);
        filter.addAction(ImportFragment.INTENT_NO_RECORD_TO_IMPORT);
        filter.addAction(ImportFragment.INTENT_COMMUICATION_TIMEOUT);
        filter.addAction(ImportFragment.INTENT_NOT_SUPPORT_BLUETOOTH);
        filter.addAction(ImportFragment.INTENT_FINISH_IMPORT);
        filter.addAction(ImportFragment.INTENT_BT_NOT_ENABLED_EXCEPTION);

        // From Tiramisu on, the flag limits delivery to broadcasts sent inside this app; earlier
        // releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mImportReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mImportReceiver, filter);
        }
    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        // The root must be focusable and focused for its key listener to receive key events.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mImportProgress.setVisibility(View.VISIBLE);
        // Shows the service's last stored message, so a view recreated during an import starts
        // from the current status.
        mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
    }

    /**
     * Notifies the host, hides the bar and shows a one-button dialog; pressing it reports the
     * import as finished.
     */
    private void showAlertDialog(String message) {
        mCallBack.onShowAlertDialog();
        mImportProgress.setVisibility(ProgressBar.INVISIBLE);
        SavedAndExitFragment savedAndExitFragment = SavedAndExitFragment.newInstance(
                getString(R.string.confirm_bt_connect),
                getString(R.string.ok),
                "",
                "");
        savedAndExitFragment.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {

            @Override
            public void onResult(Dialog dialog, Button whichClicked) {
                mCallBack.onImportFinished();
            }
        });
        savedAndExitFragment.show(getChildFragmentManager(), SavedAndExitFragment.class.getSimpleName());
    }

    private void unbindService() {
        // Unbinds only when the static flag and the local service reference agree, so repeated
        // calls after the first do nothing.
        if (ImportMeterRecordService.sBound && mImportMeterRecordService != null) {
            getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
            ImportMeterRecordService.sBound = false;
        }
    }

    private void unregisterImportReceiver() {
        if (mImportReceiver != null) {
            // Clearing the field keeps onStop and onServiceDisconnected from unregistering the
            // same receiver twice.
            getActivity().unregisterReceiver(mImportReceiver);
            mImportReceiver = null;
        }
    }

    /**
     * Returns true only when the AUTO_UPLOAD preference exists and its value reads "0"; for
     * example a stored "0" gives true, a stored "1" gives false, and a missing key or null context
     * gives false.
     */
    public static boolean getAutoUploadSW(Context context) {
        boolean keyObject = false;

        if (context != null && SharePreferencesUtils.checkSharedPreferencesKey(context, "AUTO_UPLOAD")) {
            Object obj = SharePreferencesUtils.getValueFromSharedPreferences(context, "AUTO_UPLOAD", "1");
            keyObject = obj.toString().equals("0");
        }

        return keyObject;
    }
}
