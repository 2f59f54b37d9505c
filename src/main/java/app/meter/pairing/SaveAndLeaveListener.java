/*
 * Handles the Yes button of the unsaved-changes prompt: it writes every slot to preferences and
 * the ConfigStore through persistPairedMeters, snapshots the result as the new baseline, closes
 * the screen depending on the action, and clears dialogActive.
 */
package app.meter.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;

public class SaveAndLeaveListener implements DialogInterface.OnClickListener{

	public final MeterSettingFragment fragment;
	public final TDLinkEnum.LeavePageState action;
	public final Object extra;

	public SaveAndLeaveListener(MeterSettingFragment fragment, TDLinkEnum.LeavePageState action, Object meterSettingsDialog) {
		this.fragment = fragment;
		this.action = action;
		this.extra = meterSettingsDialog;
	}

	public void onClick(DialogInterface dialog, int which){
		MeterSettingFragment.persistPairedMeters(fragment);
		fragment.snapshotMeters();
		// Only the TDLinkEnum.LeavePageState constant with ordinal 0 leaves the screen; any other action
		// just saves.
		if (action.ordinal() == 0) {
			fragment.dismiss();
		}
		fragment.dialogActive = false;
	}

}
