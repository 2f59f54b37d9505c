/*
 * Callback for an import run, with start and finish notices, an alert-dialog request, and a getter
 * that supplies the Bluetooth connection.
 */
package com.cyrobex.tdlink.cs.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public interface OnImportListener {
	public void onImportStarted();
	public void onImportFinished();
	public void onShowAlertDialog();
	public AndroidBluetoothConnection getMeterConnection();
}
