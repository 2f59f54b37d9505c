/*
 * Callback set for uploads: started, finished, and a request to show an alert dialog.
 */
package com.cyrobex.tdlink.cs.interfaces;

public interface OnUploadListener {
	public void onUploadStarted();
	public void onUploadFinished();
	public void onShowAlertDialog();
}
