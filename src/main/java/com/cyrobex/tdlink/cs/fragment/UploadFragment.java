/*
 * Runs the record upload behind a non-cancelable full-screen dialog while UploadRecordService does
 * the work, then shows the outcome. onStart registers a broadcast receiver and then either binds
 * the service, whose connection callback starts the upload, or shows the stored last message at
 * once when the last upload already ended. UploadReceiver turns each broadcast into progress-bar
 * visibility and message text, and on a final result it opens a SavedAndExitFragment whose closing
 * calls the host's onUploadFinished. The static UploadRecordService.sBound flag, which this
 * fragment reads and writes, keeps it from binding twice.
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
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.ImportMeterRecordService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.UploadActivity;
import com.cyrobex.tdlink.cs.UploadRecordService;
import com.cyrobex.tdlink.cs.interfaces.OnUploadListener;
import com.cyrobex.tdlink.cs.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {
    /**
     * These are the broadcast actions the fragment listens for; each one is added to the filter in
     * registerUploadReceiver and given a display state in UploadReceiver.
     */
    public static final String INTENT_UPLOADING = "com.cyrobex.tdlink.cs.UPLOADING";
    public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE";
    public static final String INTENT_UPLOAD_DONE = "com.cyrobex.tdlink.cs.UPLOAD_DONE";
    public static final String INTENT_UPLOAD_FAIL = "com.cyrobex.tdlink.cs.UPLOAD_FAIL";
    public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD";
    public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR";
    public static final String INTENT_UPLOAD_EXCEPTION = "com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION";
    public static final String INTENT_NO_INTERNET = "com.cyrobex.tdlink.cs.NO_INTERNET";
    public static final String INTENT_KEEP_SCREEN_ON = "com.cyrobex.tdlink.cs.KEEP_SCREEN_ON";
    public static final String INTENT_FINISH_UPLOAD = "com.cyrobex.tdlink.cs.FINISH_UPLOAD";
    public static final String INTENT_CONNECT_FAIL = "com.cyrobex.tdlink.cs.CONNECT_FAIL";

    private static final String TAG = "UploadFragment";
    private RelativeLayout mRootView;
    private ProgressBar mUploadProgress;
    private TextView mProcessDescription;
    private BroadcastReceiver mUploadReceiver;
    private OnUploadListener mCallBack;
    /**
     * Set only in onServiceConnected; unbindService checks it, so no unbind is tried before a
     * connection exists.
     */
    private UploadRecordService mUploadRecordervice;

    public static UploadFragment newInstance() {
        UploadFragment fragment = new UploadFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host receives the upload start, alert and finish events. A host that does not
            // implement OnUploadListener fails here, with a message naming the interface, instead
            // of failing at first use.
            mCallBack = (OnUploadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnUploadListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the dialog open on Back or an outside touch while an upload runs.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.upload_record, container, false);
        findViews(rootView);
        setViews();
        setListeners();
        // Uses determinate mode, with the same drawable for both modes, and a minimum height of 20
        // pixels.
        mUploadProgress.setIndeterminate(false);
        mUploadProgress.setProgressDrawable(getResources().getDrawable(R.anim.progress));
        mUploadProgress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        mUploadProgress.setMinimumHeight(20);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerUploadReceiver();

        // Binds only when sLastState is not 10 and the last message is not the success text;
        // otherwise it shows the previous result again instead of uploading. For example, if
        // sLastMessage holds the success string, the dialog opens and closes itself after two
        // seconds.
        if( UploadRecordService.sLastState != 10
                && !getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage) ) {
            bindService();
        } else {
            unbindService();
            showAlertDialog(UploadRecordService.sLastMessage);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes any result dialog still showing; onStart builds a new one when it is needed.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), SavedAndExitFragment.TAG);
        unregisterUploadReciver();
    }

    private void bindService() {
        // The binding is made on the application context, and unbindService must use that same
        // context. BIND_AUTO_CREATE creates the service if it is not running.
        if (!UploadRecordService.sBound) {
            Intent intent = new Intent(getActivity(), UploadRecordService.class);
            getActivity().getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View rootView) {
        mRootView = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        mUploadProgress = (ProgressBar) rootView.findViewById(R.id.pb_upload);
        mProcessDescription = (TextView) rootView.findViewById(R.id.tv_process_description);
    }

    private void registerUploadReceiver() {
        // A new receiver is created on each onStart because unregisterUploadReciver drops the old
        // one.
        mUploadReceiver = new UploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_UPLOADING);
        filter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
        filter.addAction(INTENT_UPLOAD_DONE);
        filter.addAction(INTENT_UPLOAD_FAIL);
        filter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
        filter.addAction(INTENT_NO_INTERNET);
        filter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
        filter.addAction(INTENT_UPLOAD_EXCEPTION);
        filter.addAction(INTENT_KEEP_SCREEN_ON);
        filter.addAction(INTENT_FINISH_UPLOAD);
        filter.addAction(INTENT_CONNECT_FAIL);
        // From API 33, the NOT_EXPORTED flag limits delivery to broadcasts sent from within this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mUploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mUploadReceiver, filter);
        }
    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mUploadProgress.setVisibility(View.VISIBLE);
        mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
    }

    private void showAlertDialog(String msg) {
        // The host is told first; then the progress bar and text are hidden, so only the dialog's
        // message remains.
        mCallBack.onShowAlertDialog();

        mUploadProgress.setVisibility(View.INVISIBLE);
        mProcessDescription.setVisibility(View.INVISIBLE);

        // A successful upload closes by itself; every other result waits for OK.
        boolean isSuccessful = msg.equals(getString(R.string.upload_message_upload_successful));

        // Any message other than success, no-internet or group-id error becomes the generic fail
        // text, except the no-record text, which passes through unchanged. For example, an
        // exception message is replaced by upload_message_upload_fail.
        if( !isSuccessful
                && !msg.equals(getString(R.string.connet_to_internet))
                && !msg.equals(getString(R.string.group_id_error)) ) {
            if(msg.equals(getString(R.string.upload_message_no_record_to_upload)))
                msg = getString(R.string.upload_message_no_record_to_upload);
            else
                msg = getString(R.string.upload_message_upload_fail);
        }

        // An empty text hides the button in SavedAndExitFragment, so a success dialog has no
        // buttons and closes only by the timer below; any other result shows a single OK button.
        String okText = !isSuccessful ? getString(R.string.ok) : "";

        final SavedAndExitFragment alertDialog;

        alertDialog = SavedAndExitFragment.newInstance(msg, okText, "", "");
        // Fires when OK is clicked; the success path calls onUploadFinished from its timer
        // instead, because it has no button.
        alertDialog.setOnDialogFragmentResult(new SavedAndExitFragment.OnDialogFragmentResult() {
            @Override
            public void onResult(Dialog dialog, Button result) {
                mCallBack.onUploadFinished();
            }
        });

        if( isSuccessful ) {
           // After 2000 ms the dialog is dismissed while allowing state loss, so the dismissal
           // does not throw if the activity has already saved its state.
           new Handler().postDelayed(new Runnable() {
               @Override
                public void run() {
                    if( alertDialog != null ) {
                        alertDialog.dismissAllowingStateLoss();
                        mCallBack.onUploadFinished();
                    }
                }
            }, 2000);
        }
        alertDialog.show(getChildFragmentManager(), SavedAndExitFragment.TAG);
    }

    // Consumes every key except Home and Power.
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    return false;
                default:
                    break;
            }
            return true;
        }
    };

    private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a service running in the same process, which hands back its
            // binder object directly.
            UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
            mUploadRecordervice = binder.getService();
            UploadRecordService.sBound = true;

            if (UploadRecordService.sBound) {
                // The service is given this connection before the upload starts, and the host is
                // told afterwards.
                mUploadRecordervice.setUploadRecordServiceConnection(this);
                mUploadRecordervice.startUpload();
                mCallBack.onUploadStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the connection is lost, not on a normal unbind; clearing the
            // flags lets a later onStart bind again.
            UploadRecordService.sBound = false;
            UploadActivity.sStartUpload = false;
            unregisterUploadReciver();
        }
    };

    private void unregisterUploadReciver() {
        // The null check turns a second call into a no-op; onStop and onServiceDisconnected can
        // both reach here, and unregistering twice would throw.
        if (mUploadReceiver != null) {
            getActivity().unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
    }

    private void unbindService() {
        // Skipped when no connection was made, because unbinding a connection that was never bound
        // throws IllegalArgumentException.
        if (UploadRecordService.sBound && mUploadRecordervice != null) {
            getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
            UploadRecordService.sBound = false;
        }
    }

    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Each filtered action is read for its text under the "UPLOAD_MESSAGE" extra.
            String msg = bundle.getString("UPLOAD_MESSAGE");
            boolean showProgressView = false;
            boolean showDialog = false;
            // Broadcasts that arrive while the fragment is not visible are ignored; the next
            // onStart works only from the service's static last state and message.
            if( isVisible() ) {
                // Progress and keep-screen-on actions keep the bar visible. Final results and
                // connect failure hide it and open the result dialog, while finish-upload hides it
                // and unbinds without opening a dialog.
                if ( action.equals(INTENT_UPLOADING)
                        || action.equals(INTENT_ONE_RECORD_UPLOAD_DONE) ) {
                    showProgressView = true;
                } else if ( action.equals(INTENT_UPLOAD_DONE)
                        || action.equals(INTENT_UPLOAD_FAIL)
                        || action.equals(INTENT_NO_RECORD_TO_UPLOAD)
                        || action.equals(INTENT_UPLOAD_PARAMS_ERROR)
                        || action.equals(INTENT_UPLOAD_EXCEPTION)
                        || action.equals(INTENT_NO_INTERNET) ) {
                    showProgressView = false;
                    showDialog = true;
                } else if ( action.equals(INTENT_KEEP_SCREEN_ON) )
                    showProgressView = true;
                else if ( action.equals(INTENT_FINISH_UPLOAD) ) {
                    showProgressView = false;
                    unbindService();
                } else if (action.equals(INTENT_CONNECT_FAIL)) {
                    showProgressView = false;
                    showDialog = true;
                }

                if ( showProgressView ) {
                    if (mUploadProgress.getVisibility() != View.VISIBLE)
                        mUploadProgress.setVisibility(View.VISIBLE);
                } else {
                    if (mUploadProgress.getVisibility() != View.INVISIBLE)
                        mUploadProgress.setVisibility(View.INVISIBLE);
                }

                // The text is updated for every handled action, including final ones, before any
                // dialog opens.
                mProcessDescription.setText(msg);

                if ( showDialog )
                    showAlertDialog(msg);
            }
        }
    }
}
