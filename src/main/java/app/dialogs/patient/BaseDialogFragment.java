package app.dialogs.patient;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.cs.R;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Every subclass gets the untitled, full-screen dialog style.
        a(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }
}
