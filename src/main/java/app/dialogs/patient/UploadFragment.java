/*
 * A dialog that shows upload progress and then a final message, driven by broadcasts from the
 * upload service. onStart registers an UploadReceiver for the upload actions. It then either shows
 * the finished message kept in the service's static state or binds to UploadRecordService, whose
 * connection starts the upload and notifies the host activity. Each broadcast updates the bar and
 * the text. End-state actions open a SaveAndExitDialogFragment whose button, or a 2-second timer
 * after success, calls host.onExitRequested. The static UploadRecordService.serviceBound is shared
 * with the service and guards against binding or unbinding twice.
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

import app.upload.listener.UploadHost;
import com.cyrobex.tdlink.cs.ImportMeterRecordService;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.UploadActivity;
import com.cyrobex.tdlink.cs.UploadRecordService;
import com.cyrobex.tdlink.cs.util.GuiUtils;

/**
 * Progress dialog for a record upload. The receiver is registered in onStart() and unregistered in onStop()
 * or when the service disconnects, whichever comes first.
 */
public class UploadFragment extends BaseDialogFragment {

    /**
     * Set only in onServiceConnected; releaseService unbinds only when this is non-null.
     */
    public UploadRecordService uploadService;
    public ProgressBar progressBar;
    public RelativeLayout rootLayout;

    /**
     * The attached activity, cast in onAttach; showMessage, the result button and the service
     * connection all call back through it, so it must be set before any of them run.
     */
    public UploadHost host;
    /**
     * Non-null only between registration in onStart and unregistration in onStop or
     * onServiceDisconnected; both places check and clear it so the receiver is not unregistered
     * twice, which would throw IllegalArgumentException.
     */
    public BroadcastReceiver receiver;
    public TextView descriptionText;
    /**
     * Bound to the looper of the thread that creates the fragment; onStop clears its pending
     * callbacks.
     */
    private final Handler dismissHandler = new Handler();

    @Override
    public void onStart()
    {
        super.onStart();

        //注册广播监听
        receiver = new UploadReceiver();
        // An action left out of this filter is never delivered, even if onReceive has a branch for
        // it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyrobex.tdlink.cs.UPLOADING");
        intentFilter.addAction("com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE");
        intentFilter.addAction("com.cyrobex.tdlink.cs.UPLOAD_DONE");
        intentFilter.addAction("com.cyrobex.tdlink.cs.UPLOAD_FAIL");
        intentFilter.addAction("com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD");
        intentFilter.addAction("com.cyrobex.tdlink.cs.NO_INTERNET");
        intentFilter.addAction("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR");
        intentFilter.addAction("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION");
        intentFilter.addAction("com.cyrobex.tdlink.cs.KEEP_SCREEN_ON");
        intentFilter.addAction("com.cyrobex.tdlink.cs.FINISH_UPLOAD");
        intentFilter.addAction("com.cyrobex.tdlink.cs.CONNECT_FAIL");
        // From API 33 the flag keeps broadcasts from other apps out; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver,intentFilter);
        }


        // upload already finished: show its last message instead of binding again
        if(UploadRecordService.lastState == 10
                || getString(R.string.upload_message_upload_successful).equals(UploadRecordService.lastMessage)){
            // Drops any binding still held before the stored message is shown; this does nothing
            // when serviceBound is false or uploadService is null.
            releaseService();
            showMessage(UploadRecordService.lastMessage);
        }else{
            // Skips binding when the static flag says a connection already exists, for example
            // when the dialog is stopped and started again while the upload runs.
            if(!UploadRecordService.serviceBound) {
                Intent intent = new Intent(getActivity(), UploadRecordService.class);
                // Bound through the application context so the connection does not depend on this
                // activity instance; BIND_AUTO_CREATE creates the service if needed, and
                // onServiceConnected then starts the upload.
                getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes the result dialog so it is not left on the child fragment manager; onStart shows
        // it again if the upload had finished.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "SavedAndExitFragment");
        // A pending delayed dismiss is dropped; onStart() shows the finished message again.
        dismissHandler.removeCallbacksAndMessages(null);

        if(receiver!=null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // flag the attach callback as handled
        super.onAttach(activity);

        try {
            // Fails at once with a clear message if the activity does not implement UploadHost,
            // since every later callback assumes it does.
            host = (UploadHost) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + UploadHost.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

        // attachToRoot is false because the dialog fragment adds the view itself.
        View view = layoutInflater.inflate(R.layout.upload_record, viewGroup, false);

        rootLayout = (RelativeLayout)view.findViewById(R.id.root_layout);
        progressBar = (ProgressBar)view.findViewById(R.id.pb_upload);
        descriptionText = (TextView)view.findViewById(R.id.tv_process_description);
        // The root takes focus so keyListener receives key events; with setCancelable(false) in
        // onCreate, this keeps keys such as back from closing the dialog.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        progressBar.setVisibility(View.VISIBLE);
        // Starts from the import service's last status text until the first broadcast replaces it.
        descriptionText.setText(ImportMeterRecordService.lastStatus);
        rootLayout.setOnKeyListener(keyListener);
        progressBar.setIndeterminate(false);
        // Both drawables use the same resource, so the bar looks the same in either mode.
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        progressBar.setMinimumHeight(20);

        return view;
    }

    /**
     * Swaps the progress view for a result dialog chosen by the message. The success string gets
     * no button and closes itself after 2000 ms. The no-internet and group-id-error strings are
     * kept with an OK button. Any other text becomes the generic fail string, except the no-record
     * string, which stays as it is. For example, a text from UPLOAD_EXCEPTION is shown as the
     * upload-fail string.
     */
    public final void showMessage(String message)
    {

        // The host is told before any view changes.
        host.onMessageShown();

        progressBar.setVisibility(View.INVISIBLE);
        descriptionText.setVisibility(View.INVISIBLE);

        // Stays empty only when the upload succeeded; every other path sets it to the OK string.
        String buttonText = "";
        boolean uploadSuccessful = message.equals(getString(R.string.upload_message_upload_successful));
        boolean noInternetAccess = message.equals(getString(R.string.connet_to_internet)) || message.equals(getString(R.string.group_id_error));

        if (!uploadSuccessful) {

            if(!noInternetAccess) {
                if(message.equals(getString(R.string.upload_message_no_record_to_upload)))
                    message = getString(R.string.upload_message_no_record_to_upload);
                else
                    message = getString(R.string.upload_message_upload_fail);
            }

            buttonText = getString(R.string.ok);
        }

        final SaveAndExitDialogFragment dialogFragment = SaveAndExitDialogFragment.newInstance(message, buttonText, "", "");

        // Whichever button the dialog reports, the host is asked to exit.
        dialogFragment.callback = new SaveAndExitDialogFragment.ButtonClickCallback() {
            @Override
            public void onButtonClick(Dialog dialog, Button button) {
                host.onExitRequested();
            }
        };

        if (uploadSuccessful) {
            // On success the dialog closes and the host exits after 2 seconds without a tap;
            // onStop removes this callback so it cannot fire after the fragment stops.
            dismissHandler.postDelayed(new Runnable() {
                public void run() {
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                        host.onExitRequested();
                    }
                }
            }, 2000);
        }

        // The tag matches the one onStop uses to dismiss it.
        dialogFragment.show(getChildFragmentManager(), "SavedAndExitFragment");
    }


    /**
     * Every broadcast must carry extras, since the bundle is read without a null check;
     * UPLOAD_MESSAGE becomes the description text whenever the fragment is visible.
     */
    public class UploadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("UPLOAD_MESSAGE");

            // No view is touched unless isVisible() returns true.
            if (isVisible()){
                boolean showProgress = false;
                boolean showMessage = false;


                // Progress actions keep the bar visible, and end-state actions and CONNECT_FAIL
                // open the result dialog. FINISH_UPLOAD only releases the service, and because it
                // sets neither flag, the bar is hidden. Any action not listed also hides the bar.
                if (action.equals("com.cyrobex.tdlink.cs.UPLOADING") || action.equals("com.cyrobex.tdlink.cs.ONE_RECORD_UPLOAD_DONE")) {
                    showProgress = true;
                } else if (action.equals("com.cyrobex.tdlink.cs.UPLOAD_DONE") || action.equals("com.cyrobex.tdlink.cs.UPLOAD_FAIL")
                        || action.equals("com.cyrobex.tdlink.cs.NO_RECORD_TO_UPLOAD") || action.equals("com.cyrobex.tdlink.cs.UPLOAD_PARAMS_ERROR")
                        || action.equals("com.cyrobex.tdlink.cs.UPLOAD_EXCEPTION") || action.equals("com.cyrobex.tdlink.cs.NO_INTERNET")) {
                    showMessage = true;
                }else if(action.equals("com.cyrobex.tdlink.cs.KEEP_SCREEN_ON")){
                    showProgress = true;
                }else if(action.equals("com.cyrobex.tdlink.cs.FINISH_UPLOAD")){
                    finishUpload(UploadFragment.this);
                }else if(action.equals("com.cyrobex.tdlink.cs.CONNECT_FAIL")){
                    showMessage = true;
                }

                // The visibility check avoids calling setVisibility again on every progress
                // broadcast.
                if (showProgress) {
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                } else {
                    if (progressBar.getVisibility() != View.INVISIBLE)
                        progressBar.setVisibility(View.INVISIBLE);
                }

                descriptionText.setText(message);

                // showMessage hides the bar and text again and maps the message as described
                // there.
                if (showMessage) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Static entry point used by the receiver; it only forwards to releaseService.
     */
    public static void finishUpload(UploadFragment uploadFragment){
        uploadFragment.releaseService();
    }

    /**
     * Unbinds only when both the static flag and this fragment's service reference show a binding,
     * then clears the flag so a later onStart binds again. It unbinds through the application
     * context because that is the context onStart bound with.
     */
    public final void releaseService(){
        if(UploadRecordService.serviceBound){
            if(uploadService!=null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                UploadRecordService.serviceBound = false;
            }
        }
    }

    /**
     * Returns false for HOME and POWER so the system handles them, and true for every other key,
     * back included, which consumes it.
     */
    public View.OnKeyListener keyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(keyCode== KeyEvent.KEYCODE_HOME||keyCode==KeyEvent.KEYCODE_POWER) {
                return false;
            }
            return true;
        }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside touches and back presses do not cancel the dialog; it closes through the result
        // dialog's button or the success timer.
        setCancelable(false);
    }

    /**
     * Sets the static serviceBound on connect and clears it on disconnect; the flag is shared by
     * every instance of this fragment.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取Service的onBinder方法返回的实例，使用该实例可以与Service通信。
            UploadRecordService.LocalBinder binder = (UploadRecordService.LocalBinder) service;
            // The cast holds only for the binder that UploadRecordService returns within this
            // process.
            uploadService = binder.getService(); //获取service对象
            UploadRecordService.serviceBound = true;
            uploadService.serviceConnection = this;
            // The upload starts only once the binding exists, and by then the receiver registered
            // in onStart is already listening for its broadcasts.
            uploadService.startUpload();

            host.onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on a normal unbind;
            // resetting the flags lets the next onStart bind again.
            UploadRecordService.serviceBound = false;
            UploadActivity.uploading = false;
            if(receiver!=null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    };
}
