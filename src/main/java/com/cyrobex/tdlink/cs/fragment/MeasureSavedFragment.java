/*
 * Shows a message in a full-screen dialog that cannot be cancelled and closes itself after a
 * delay. newInstance stores the delay in milliseconds and the message. onCreate reads them,
 * findViews shows the message, and onStart schedules the dismiss.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.R;

public class MeasureSavedFragment extends FullScreenDialogFragmentBase {

    public static final String TAG = "MeasureSavedFragment";

    private RelativeLayout mRootView;
    private TextView mDesc;

    private String mMessage;

    private int mSleep;

    /**
     * Consumes all keys that reach the root except HOME and POWER, so BACK cannot close the
     * message early.
     */
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_POWER:
                    return false;
            }
            return true;
        }
    };

    public static MeasureSavedFragment newInstance(int sleep, String message) {
        MeasureSavedFragment fragment = new MeasureSavedFragment();
        Bundle args = new Bundle();
        args.putInt("MeasureSavedFragmentSleep", sleep);
        args.putString("MeasureSavedFragmentMessage", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        // Without arguments, mSleep stays 0 and the dismiss is posted with no delay.
        if (getArguments() != null) {

            mSleep = getArguments().getInt("MeasureSavedFragmentSleep");
            mMessage = getArguments().getString("MeasureSavedFragmentMessage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.save_measure, container, false);

        findViews(root);
        setViews();
        setListeners();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The no-argument Handler posts to the current thread's looper. Every onStart schedules
        // another dismiss, and any exception thrown by dismiss is caught and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Exception e) {
                }
            }
        }, mSleep);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void findViews(View root) {
        mRootView = (RelativeLayout) root.findViewById(R.id.root_layout);
        mDesc = (TextView) root.findViewById(R.id.tv_desc);

        // For a null or empty message, the text from the layout is kept.
        if (!TextUtils.isEmpty(mMessage)) {
            mDesc.setText(mMessage);
        }

    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    private void setViews() {
        // The root takes focus so the key listener receives events.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
    }

}
