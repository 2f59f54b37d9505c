/*
 * Dialog that inflates a caller-chosen help layout, closes when its root view is tapped, and
 * notifies an optional listener when it stops. The layout id travels in the arguments bundle, so
 * it survives recreation. The listener is a plain field set by newInstance and is lost on
 * recreation.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.cs.R;

public class HelpMeterFragment extends DialogFragment {
    private onFinishListener mHandler;
    private int mLayoutResId;
    private RelativeLayout mHelp;

    public interface onFinishListener {
        void onFinished();
    }

    public static HelpMeterFragment newInstance(int layoutResId) {
        HelpMeterFragment fragment = new HelpMeterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HELP_LAYOUT_RES_ID", layoutResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static HelpMeterFragment newInstance(onFinishListener listener, int layoutResId) {
        HelpMeterFragment fragment = new HelpMeterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HELP_LAYOUT_RES_ID", layoutResId);
        fragment.setArguments(bundle);
        fragment.mHandler = listener;
        return fragment;
    }

    public HelpMeterFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout must contain a RelativeLayout with id help_root, because findViews
        // casts it and setListeners attaches the click handler to it.
        mLayoutResId = getArguments().getInt("HELP_LAYOUT_RES_ID");
        View rootView = inflater.inflate(mLayoutResId, container, false);

        findViews(rootView);
        setListeners();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onStop also runs when the host goes to the background, not only on dismissal, so onFinished
     * may be called more than once.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mHandler != null)
            mHandler.onFinished();
    }

    private void findViews(View rootView){
        mHelp = (RelativeLayout) rootView.findViewById(R.id.help_root);
    }

    private void setListeners() {
        mHelp.setOnClickListener(mHelpOnClickListener);
    }

    private View.OnClickListener mHelpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}
