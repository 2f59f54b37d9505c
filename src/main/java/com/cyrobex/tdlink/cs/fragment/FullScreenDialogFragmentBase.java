/*
 * Base dialog fragment whose onCreate applies a no-title, full-screen theme; subclasses get it by
 * calling super.onCreate before their dialog is built.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.cs.R;

public class FullScreenDialogFragmentBase extends DialogFragment {

    public FullScreenDialogFragmentBase() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }

}
