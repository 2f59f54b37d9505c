/*
 * Shows a confirmation dialog that cannot be cancelled, with up to two message lines and up to
 * three buttons whose texts come from the arguments set in newInstance. onCreate copies those
 * arguments into fields. onCreateView then inflates the layout, fills in the texts, and hides each
 * button whose label is empty or null. A click on any of the three buttons passes the dialog and
 * that button to the callback, if one is set, and then dismisses the dialog.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.cs.R;

public class SaveAndExitDialogFragment extends BaseDialogFragment {

    // Interface
    public interface ButtonClickCallback {

        void onButtonClick(Dialog dialog, Button clickedButton);

    }

    // Variable
    public RelativeLayout rootLayout;
    public TextView descView, descView2;

    public Button cancelButton, yesButton, noButton;

    public String message, message2;
    public String cancelText, yesText, noText;

    // Variable: ref
    public ButtonClickCallback callback;

    /**
     * The view id selects which button field is reported. An id outside the three leaves
     * clickedButton null, so the callback is skipped, but the dialog still closes.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button clickedButton = null;

            switch(view.getId()) {
                case R.id.btn_cancel:
                    clickedButton = cancelButton;
                    break;
                case R.id.btn_yes:
                    clickedButton = yesButton;
                    break;
                case R.id.btn_no:
                    clickedButton = noButton;
                    break;
            }

            if (callback != null && clickedButton != null) {
                callback.onButtonClick(getDialog(), clickedButton);
            }

            // Dismissing comes after the callback, so the callback receives the dialog while it is
            // still showing.
            dismiss();
        }
    };

    /**
     * This form passes an empty second message, which onCreateView treats as no second line.
     */
    public static SaveAndExitDialogFragment newInstance(String message, String cancelText, String yesText, String noText) {
        return newInstance(message, "", cancelText, yesText, noText);
    }

    public static SaveAndExitDialogFragment newInstance(String message, String message2, String cancelText, String yesText, String noText) {
        SaveAndExitDialogFragment fragment = new SaveAndExitDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SavedAndExitFragmentMessage", message);
        bundle.putString("SavedAndExitFragmentMessage2", message2);
        bundle.putString("SavedAndExitFragmentCancelText", cancelText);
        bundle.putString("SavedAndExitFragmentYesText", yesText);
        bundle.putString("SavedAndExitFragmentNoText", noText);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the dialog, so only a button click
        // dismisses it.
        setCancelable(false);

        if (getArguments() != null) {
            message = getArguments().getString("SavedAndExitFragmentMessage");
            message2 = getArguments().getString("SavedAndExitFragmentMessage2");
            cancelText = getArguments().getString("SavedAndExitFragmentCancelText");
            yesText = getArguments().getString("SavedAndExitFragmentYesText");
            noText = getArguments().getString("SavedAndExitFragmentNoText");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.save_and_exit, container, false);

        rootLayout = view.findViewById(R.id.root_layout);
        ImageView backgroundView = view.findViewById(R.id.iv_background);
        descView = view.findViewById(R.id.tv_desc);
        descView2 = view.findViewById(R.id.tv_desc_2);
        cancelButton = view.findViewById(R.id.btn_cancel);
        yesButton = view.findViewById(R.id.btn_yes);
        noButton = view.findViewById(R.id.btn_no);

        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        cancelButton.setOnClickListener(buttonClickListener);
        yesButton.setOnClickListener(buttonClickListener);
        noButton.setOnClickListener(buttonClickListener);

        descView.setText(message);

        // message2 must be non-null here. An empty value leaves descView2 with whatever the layout
        // gives it.
        if (!message2.isEmpty()) {
            descView2.setText(message2);
        }

        // TextUtils.isEmpty treats null and "" alike, and GONE takes the button out of the layout,
        // so no blank gap is left.
        if (TextUtils.isEmpty(cancelText)) {
            cancelButton.setVisibility(View.GONE);
        }
        else {
            cancelButton.setText(cancelText);
        }

        if (TextUtils.isEmpty(yesText)) {
            yesButton.setVisibility(View.GONE);
        }
        else {
            yesButton.setText(yesText);
        }

        if (TextUtils.isEmpty(noText)) {
            noButton.setVisibility(View.GONE);
        }
        else {
            noButton.setText(noText);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
