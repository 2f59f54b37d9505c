/*
 * Shows a non-cancelable full-screen dialog with a message and up to three buttons (cancel, yes,
 * no), and reports which button was pressed. newInstance packs the texts into the fragment
 * arguments, and onCreate reads them back. onCreateView inflates the layout, shows the message and
 * hides any button whose text is null or empty. A click on a visible button passes the dialog and
 * that Button to the listener set through setOnDialogFragmentResult, if there is one, and then
 * dismisses the fragment.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.R;

public class SavedAndExitFragment extends FullScreenDialogFragmentBase {

    public static final String TAG = "SavedAndExitFragment";
    /**
     * Each argument key is this prefix plus a suffix, so the message is stored under
     * "SavedAndExitFragmentMessage" and the keys stay distinct within the one bundle.
     */
    private static final String sTagFragmentSaved = "SavedAndExitFragment";
    private static final String sTagFragmentMessage = sTagFragmentSaved + "Message";
    private static final String sTagFragmentCancelText = sTagFragmentSaved + "CancelText";
    private static final String sTagFragmentYesText = sTagFragmentSaved + "YesText";
    private static final String sTagFragmentNoText = sTagFragmentSaved + "NoText";
    private static final int sNumFocusCtrls = 3;

    /**
     * Holds the button ids in cancel, yes, no order; the array length comes from sNumFocusCtrls,
     * so the two must change together.
     */
    public final static int[] focusCtrls;
    static {
        focusCtrls = new int[sNumFocusCtrls];
        focusCtrls[0] = R.id.btn_cancel;
        focusCtrls[1] = R.id.btn_yes;
        focusCtrls[2] = R.id.btn_no;
    };

    private String mMessage;
    private String mCancelText;
    private String mYesText;
    private String mNoText;
    /**
     * Set by the caller after newInstance and kept only as a field, so a fragment the system
     * recreates from its arguments starts with no listener.
     */
    private OnDialogFragmentResult mResult;

    /**
     * The callback receives the Button that was clicked, so the listener can tell the three
     * buttons apart by identity or id.
     */
    public interface OnDialogFragmentResult {
        public void onResult(Dialog dialog, Button result);
    }

    private RelativeLayout mRootView;
    private ImageView mIVBackground;
    private TextView mDesc;
    private Button mCancel, mYes, mNo;

    public void setOnDialogFragmentResult(OnDialogFragmentResult result) {
        mResult = result;
    }

    /**
     * The texts go into the arguments bundle rather than into fields, so the framework can restore
     * them when it recreates the fragment. Pass null or "" for a button to hide it; for example,
     * newInstance(msg, "OK", "", "") shows only the cancel button, labelled OK.
     */
    public static SavedAndExitFragment newInstance(String msg, String cancel, String yes, String no) {
        SavedAndExitFragment fragment = new SavedAndExitFragment();

        Bundle bundle = new Bundle();
        bundle.putString(sTagFragmentMessage, msg);
        bundle.putString(sTagFragmentCancelText, cancel);
        bundle.putString(sTagFragmentYesText, yes);
        bundle.putString(sTagFragmentNoText, no);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Back key and touches outside cannot dismiss the dialog, so only a button click or a
        // caller closes it.
        setCancelable(false);

        if (getArguments() != null) {
            mMessage = getArguments().getString(sTagFragmentMessage);
            mCancelText = getArguments().getString(sTagFragmentCancelText);
            mYesText = getArguments().getString(sTagFragmentYesText);
            mNoText = getArguments().getString(sTagFragmentNoText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.save_and_exit, container, false);
        findViews(rootView);
        setViews();
        setListeners();

        mDesc.setText(mMessage);
        // A hidden button is set to GONE rather than INVISIBLE, so it takes no space in the
        // layout.
        if( TextUtils.isEmpty(mCancelText) )
            mCancel.setVisibility(View.GONE);
        else
            mCancel.setText(mCancelText);
        if( TextUtils.isEmpty(mYesText) )
            mYes.setVisibility(View.GONE);
        else
            mYes.setText(mYesText);
        if( TextUtils.isEmpty(mNoText) )
            mNo.setVisibility(View.GONE);
        else
            mNo.setText(mNoText);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void findViews(View rView) {
        mRootView = (RelativeLayout) rView.findViewById(R.id.root_layout);
        mIVBackground = (ImageView) rView.findViewById(R.id.iv_background);
        mDesc = (TextView) rView.findViewById(R.id.tv_desc);
        mCancel = (Button) rView.findViewById(R.id.btn_cancel);
        mYes = (Button) rView.findViewById(R.id.btn_yes);
        mNo = (Button) rView.findViewById(R.id.btn_no);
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

    private void setListeners() {
        mCancel.setOnClickListener(mOnClickListener);
        mYes.setOnClickListener(mOnClickListener);
        mNo.setOnClickListener(mOnClickListener);
    }

    /**
     * Maps the view id back to the matching Button field; an unknown id leaves result null and
     * skips the callback. Dismiss runs after the callback in every case, so the listener still
     * sees the dialog showing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button result = null;
            switch (view.getId()) {
                case R.id.btn_cancel:
                    result = mCancel;
                    break;
                case R.id.btn_yes:
                    result = mYes;
                    break;
                case R.id.btn_no:
                    result = mNo;
                    break;
            }
            if (mResult != null && result != null)
                mResult.onResult(getDialog(), result);
            dismiss();
        }
    };


    private void setViews() {
        // Being focusable in touch mode lets the root take focus, and so receive key events, even
        // when the device is in touch mode.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
    }
}
