/*
 * Callback that reports a dialog, a confirm flag, and four strings: nurse id, nurse password,
 * meter profile id and meter type.
 */
package com.cyrobex.tdlink.cs.interfaces;

import android.app.Dialog;

public interface OnDialogFragmentResult {
	public void onResult(Dialog dialog, boolean isConfirm, String nurseId, String nursePassword, String meterProfileId, String meterType);
}
