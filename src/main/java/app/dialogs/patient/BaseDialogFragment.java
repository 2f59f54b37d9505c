/*
 * Gives every dialog fragment that extends it a title-less, full-screen style, applied when
 * onCreate runs.
 */
package app.dialogs.patient;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.cs.R;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }
}
