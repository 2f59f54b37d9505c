/*
 * Shows a short message in a dialog that cannot be cancelled and dismisses it by itself after a
 * delay. newInstance stores the delay in milliseconds and the message in the arguments, and
 * onCreate copies them into fields. onCreateView puts the message in the text view and routes keys
 * to a listener that swallows all but home and power. onStart then schedules the dismissal.
 */
package app.dialogs.patient;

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

public class MeasureSavedFragment extends BaseDialogFragment {

    public RelativeLayout rootLayout;
    public TextView descText;

    public int sleepMillis;
    public String message;

    @Override
    public void onStart() {
        super.onStart();
        // close the dialog automatically after the delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    // Any exception from dismiss is caught and ignored, so a late run does not
                    // crash the app.
                    MeasureSavedFragment.this.dismiss();
                } catch(Exception ex) {}
            }
        }, sleepMillis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            this.sleepMillis = bundle.getInt("MeasureSavedFragmentSleep");
            this.message = bundle.getString("MeasureSavedFragmentMessage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.save_measure, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        descText = (TextView) rootView.findViewById(R.id.tv_desc);

        // With a null or empty message, the layout's own text stays.
        if (!TextUtils.isEmpty(message)) {
            descText.setText(message);
        }

        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        rootLayout.setOnKeyListener(keyListener);

        return rootView;
    }

    /**
     * Values go into the arguments bundle, which onCreate reads, so they survive the fragment
     * being recreated.
     */
    public static MeasureSavedFragment newInstance(int sleep, String message) {
        final MeasureSavedFragment fragment = new MeasureSavedFragment();

        final Bundle args = new Bundle();
        args.putInt("MeasureSavedFragmentSleep", sleep);
        args.putString("MeasureSavedFragmentMessage", message);
        fragment.setArguments(args);

        return fragment;
    }

    // consumes every key except home and power
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return false;

                case KeyEvent.KEYCODE_POWER:
                    return false;

                default:
                    return true;
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }
}
