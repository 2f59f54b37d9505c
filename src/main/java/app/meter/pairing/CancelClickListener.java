/*
 * Handles the Cancel button of the unsaved-changes prompt by clearing the fragment's dialogActive
 * flag; edits and screen stay.
 */
package app.meter.pairing;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener{

	public final MeterSettingFragment fragment;

	public CancelClickListener(MeterSettingFragment fragment){
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which){
		fragment.dialogActive = false;
	}
}
