/*
 * Shows a non-cancelable progress dialog while meter records are imported by
 * ImportMeterRecordService. onStart reads the meter settings from the arguments and registers
 * StatusReceiver for the service's status broadcasts, unless a Bluetooth stack failure was
 * flagged, in which case a confirmation dialog appears at once. When the service connects,
 * serviceConnection copies those settings into it and starts its ImportWorker if none exists.
 * StatusReceiver then updates the text and progress bar, unbinds on errors, success or finish, and
 * reports to the host activity through UploadCallback. The static ImportMeterRecordService.bound
 * flag is shared with the service and keeps repeated unbinds from running twice.
 */
package app.dialogs.patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import com.cyrobex.tdlink.cs.util.GuiUtils;
import app.util.BluetoothHelper;
import app.bluetooth.connection.BluetoothConnection;
import app.upload.listener.UploadCallback;

import java.util.ArrayList;

public class ImportProgressFragment extends BaseDialogFragment {

    /**
     * Set in onAttach; the host activity must implement UploadCallback, and every callback in this
     * class goes through it.
     */
    public UploadCallback listener;
    public RelativeLayout rootLayout;
    /**
     * Handed to the service as its meterConnection when the service connects.
     */
    public BluetoothConnection meterRecords;
    /**
     * This and the three booleans below are filled from the arguments in onStart and copied into
     * the service on connection.
     */
    public String meterMacAddress;
    public boolean listenMode;
    public boolean bleMode;
    public boolean isKnv;
    public TextView descriptionView;
    public ProgressBar progressBar;
    /**
     * Set in onServiceConnected; unbindImportService only unbinds once this is non-null.
     */
    public ImportMeterRecordService boundService;

    public View.OnKeyListener keyListener;

    /**
     * Non-null only while registered on the activity.
     */
    public BroadcastReceiver statusReceiver;

    public ImportProgressFragment() {
        // Consumes every key except HOME and POWER
        keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                    KeyEvent event) {
                // Returning true consumes the event, so keys such as BACK (keycode 4) never reach
                // the dialog; only HOME (3) and POWER (26) pass through.
                return keyCode != 3 && keyCode != 26;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments must be present; missing boolean keys read as false.
        String temp = getArguments().getString("METER_MAC_ADDRESS");
        meterMacAddress = temp;
        listenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        bleMode = getArguments().getBoolean("BLE_MODE");
        // When set, no receiver is registered and the user is asked to check Bluetooth straight
        // away.
        boolean bluetoothStackfail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        isKnv = getArguments().getBoolean("IS_KNV");

        if (!bluetoothStackfail) {
            statusReceiver = new StatusReceiver();
            // Holds exactly the 17 actions StatusReceiver branches on.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrobex.tdlink.cs.READY_START_IMPORT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.NEED_TO_PAIR_DEVICE");
            intentFilter.addAction("com.cyrobex.tdlink.cs.UNKNOWN_EXCEPTION");
            intentFilter.addAction("com.cyrobex.tdlink.cs.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_CORRECT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
            intentFilter.addAction("com.cyrobex.tdlink.cs.EXCEED_RETRY_TIMES");
            intentFilter.addAction("com.cyrobex.tdlink.cs.NOT_SUPPORT_METER");
            intentFilter.addAction("com.cyrobex.tdlink.cs.CONNECTING_METER");
            intentFilter.addAction("com.cyrobex.tdlink.cs.CONNECT_METER_SUCCESS");
            intentFilter.addAction("com.cyrobex.tdlink.cs.IMPORTING");
            intentFilter.addAction("com.cyrobex.tdlink.cs.IMPORT_SUCCESSFUL");
            intentFilter.addAction("com.cyrobex.tdlink.cs.NO_RECORD_TO_IMPORT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.COMMUICATION_TIMEOUT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.NOT_SUPPORT_BLUETOOTH");
            intentFilter.addAction("com.cyrobex.tdlink.cs.FINISH_IMPORT");
            intentFilter.addAction("com.cyrobex.tdlink.cs.BT_NOT_ENABLED_EXCEPTION");
            // Registered on the activity. onStop and onServiceDisconnected both unregister it and null
            // the field, so whichever runs second skips it. From API 33 it takes only this app's broadcasts.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(statusReceiver, intentFilter);
            }
        } else {
            // The view already exists here because onCreateView runs before onStart, so
            // showConnectConfirm can hide the progress bar.
            showConnectConfirm(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the tag that showConnectConfirm shows its dialog under, so a pending confirmation
        // does not outlive the stopped fragment.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "SavedAndExitFragment");

        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (UploadCallback) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity and the interface it lacks.
            throw new ClassCastException(activity.toString() + " must implement " + UploadCallback.class.getName());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.import_record, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_import);
        descriptionView = (TextView) view.findViewById(R.id.tv_process_description);
        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        // The root must hold focus for keyListener to receive key events.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        progressBar.setVisibility(View.VISIBLE);
        // Starts with the service's last reported status, so a reopened dialog shows where the
        // import stands.
        descriptionView.setText(ImportMeterRecordService.lastStatus);

        rootLayout.setOnKeyListener(keyListener);

        progressBar.setIndeterminate(false);

        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));

        progressBar.setMinimumHeight(20);

        return view;
    }


    /**
     * Returns true only when a non-null context's preference file contains AUTO_UPLOAD and its
     * value reads "0". A stored "1", a missing key or a null context all give false.
     */
    public static boolean isAutoUploadEnabled(Context context) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("com.cyrobex.tdlink.cs_preferences", 0);
            if (pref.contains("AUTO_UPLOAD")) {
                Object filter = BluetoothHelper.getPreference(context, "AUTO_UPLOAD", "1");
                return filter.toString().equals("0");
            }
        }
        return false;
    }

    public class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bun = intent.getExtras();
            // Every broadcast must carry extras or this throws; the message itself may be null and
            // is shown as is.
            String message = bun.getString("IMPORT_MESSAGE");
            boolean isShowProgressBar = true;

            // Broadcasts arriving while isVisible() is false are dropped before any view is touched.
            if (!isVisible()) {
                return;
            }

            boolean showConfirm = false;
            boolean finishForget = false;
            // Fatal errors (retry limit, timeout, unknown failure, Bluetooth off) unbind the
            // service, hide the bar and ask for confirmation.
            if (action.equals("com.cyrobex.tdlink.cs.EXCEED_RETRY_TIMES") || action.equals("com.cyrobex.tdlink.cs.COMMUICATION_TIMEOUT") || action.equals("com.cyrobex.tdlink.cs.UNKNOWN_EXCEPTION") || action.equals("com.cyrobex.tdlink.cs.BT_NOT_ENABLED_EXCEPTION")) {
                releaseService(ImportProgressFragment.this);
                isShowProgressBar = false;
                showConfirm = true;
            } else if (action.equals("com.cyrobex.tdlink.cs.NEED_TO_PAIR_DEVICE") || action.equals("com.cyrobex.tdlink.cs.NEED_TO_SELECT_ONE_METER_TO_IMPORT") || action.equals("com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_CORRECT") || action.equals("com.cyrobex.tdlink.cs.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE") || action.equals("com.cyrobex.tdlink.cs.NOT_SUPPORT_METER")) {
                isShowProgressBar = false;
                showConfirm = true;
            } else if (action.equals("com.cyrobex.tdlink.cs.NO_RECORD_TO_IMPORT")) {
            } else if (action.equals("com.cyrobex.tdlink.cs.READY_START_IMPORT") || action.equals("com.cyrobex.tdlink.cs.CONNECTING_METER") || action.equals("com.cyrobex.tdlink.cs.CONNECT_METER_SUCCESS") || action.equals("com.cyrobex.tdlink.cs.IMPORTING")) {
            } else if (action.equals("com.cyrobex.tdlink.cs.IMPORT_SUCCESSFUL")) {
                // Success unbinds but keeps the bar visible; a later FINISH_IMPORT then finds
                // bound false and skips a second unbind.
                releaseService(ImportProgressFragment.this);
            } else if (action.equals("com.cyrobex.tdlink.cs.NOT_SUPPORT_BLUETOOTH")) {
                isShowProgressBar = false;
                showConfirm = true;

            } else if (action.equals("com.cyrobex.tdlink.cs.FINISH_IMPORT")) {
                // Finishing unbinds, hides the bar and resumes the host through onUploadResumed.
                isShowProgressBar = false;
                releaseService(ImportProgressFragment.this);
                finishForget = true;
            } else {
                isShowProgressBar = false;
            }

            // Visibility is only set when it differs from the current state.
            if (isShowProgressBar) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // Set for every action that passed the visibility check, including the progress-only
            // ones.
            descriptionView.setText(message);
            if (showConfirm) {
                showConnectConfirm(message);
            }
            if (finishForget) {
                listener.onUploadResumed();
            }
        }
    }

    /**
     * Tells the host through onUploadAttached, hides the bar and shows a child dialog with a
     * single OK label; pressing its button resumes the host via onUploadResumed. Needs onAttach
     * and onCreateView to have run, since it uses listener and progressBar.
     */
    public final void showConnectConfirm(String message) {
        listener.onUploadAttached();
        progressBar.setVisibility(View.INVISIBLE);

        SaveAndExitDialogFragment SavedAndExitFragment = SaveAndExitDialogFragment.newInstance(getString(R.string.confirm_bt_connect), getString(R.string.ok), "", "");
        SavedAndExitFragment.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button viewNumber) {
                listener.onUploadResumed();
            }
        };

        SavedAndExitFragment.show(getChildFragmentManager(), "SavedAndExitFragment");
    }

    public static void releaseService(ImportProgressFragment from) {
        from.unbindImportService();
    }

    public final void unbindImportService() {
        // Unbinds only when the static flag is set and a service was received. The flag is cleared
        // afterwards, so later calls do nothing while boundService keeps its old reference.
        if ((ImportMeterRecordService.bound) && (boundService != null)) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
            ImportMeterRecordService.bound = false;
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            // The binder must be the service's LocalBinder, or this cast throws.
            ImportMeterRecordService service = ((ImportMeterRecordService.LocalBinder) iService).getService();
            boundService = service;
            ImportMeterRecordService.bound = true;

            boolean isFixed = true;
            if (isFixed) {
                service.serviceConnection = this;

                // Chained assignment: the service's meterConnection and the local connection both
                // become meterRecords.
                BluetoothConnection connection = service.meterConnection = meterRecords;
                service.deviceAddress = meterMacAddress;
                service.autoConnect = listenMode;
                boolean serviceBleMode = service.bleDevice = bleMode;
                boolean serviceCollecting = service.collecting = isKnv;
                // Only in BLE mode with isKnv set does the connection send events to the service
                // and a fresh receivedBytes list start; meterRecords must then be non-null.
                if (serviceBleMode && serviceCollecting) {
                    connection.eventListener = service;
                    service.receivedBytes = new ArrayList<>();
                }
                // A worker starts only when the service has none and the static running flag is
                // false, so a rebind does not start a second import.
                if ((boundService.worker == null) && (!ImportMeterRecordService.running)) {
                    boundService.worker = boundService.new ImportWorker();
                    boundService.worker.start();
                }
                // Runs after the service holds all settings.
                listener.onUploadPaused();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect, both flags are reset and the receiver is removed.
            // Nulling it stops onStop from unregistering it again.
            ImportMeterRecordService.bound = false;
            ImportActivity.importing = false;

            if (statusReceiver != null) {
                getActivity().unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through the
        // code.
        setCancelable(false);
    }
}
