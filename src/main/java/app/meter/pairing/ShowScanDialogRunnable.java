package app.meter.pairing;

import a.j.d.l;

import app.meter.dialog.MeterSearchFragment;

public class ShowScanDialogRunnable implements Runnable{

	public final MeterSettingFragment fragment;

	public ShowScanDialogRunnable(MeterSettingFragment fragment) {
		this.fragment = fragment;
	}


	/**
	 * Creates the search dialog on first use and reshows it afterwards; either way it then gets
	 * the current device list.
	 */
	public void run(){
		l dialog = fragment.searchDialog;
		if (dialog == null) {
			fragment.f();
			MeterSearchFragment searchFragment = new MeterSearchFragment();
			searchFragment.searchCallback = fragment.searchDialogListener;
			fragment.searchDialog = searchFragment;
			fragment.searchDialog.d(false);
			fragment.searchDialog.deviceFoundListener = fragment;
			fragment.searchDialog.a(fragment.t, MeterSearchFragment.TAG);
		}else{
			dialog.k0.show();
		}
		fragment.searchDialog.setDevices(fragment.scannedDevices);
	}
}
