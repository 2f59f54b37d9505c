/*
 * Callback that hands one call both a dialog and the view that was clicked.
 */
package com.cyrobex.tdlink.cs.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener {
	public void onClick(Dialog dialog, View view);
}
