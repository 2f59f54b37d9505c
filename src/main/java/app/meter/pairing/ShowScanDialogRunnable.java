/*
 * Shows or refreshes the device picker during a search, posted to the UI thread by the scan
 * callback. The first run creates a non-cancelable MeterSearchFragment wired to the settings
 * fragment's callback and selection listener and stores it in searchDialog; later runs re-show the
 * existing one.
 */
package app.meter.pairing;

import androidx.fragment.app.DialogFragment;

import app.meter.dialog.MeterSearchFragment;

public class ShowScanDialogRunnable implements Runnable{

	public final MeterSettingFragment fragment;

	public ShowScanDialogRunnable(MeterSettingFragment fragment) {
		this.fragment = fragment;
	}


	public void run(){
		DialogFragment dialog = fragment.searchDialog;
		if (dialog == null) {
			fragment.getActivity();
			MeterSearchFragment searchFragment = new MeterSearchFragment();
			searchFragment.callback = fragment.searchDialogListener;
			fragment.searchDialog = searchFragment;
			fragment.searchDialog.setCancelable(false);
			fragment.searchDialog.selectionListener = fragment;
			fragment.searchDialog.show(fragment.getFragmentManager(), MeterSearchFragment.TAG);
		}else{
			dialog.getDialog().show();
		}
		// Both paths hand the picker the current scannedDevices list.
		fragment.searchDialog.setDevices(fragment.scannedDevices);
	}
}
