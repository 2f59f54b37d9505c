/*
 * Handles the No button of the unsaved-changes prompt: it makes the current in-memory slots the
 * new comparison baseline without writing preferences, then may close the screen.
 */
package app.meter.pairing;

import android.content.DialogInterface;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;

public class DiscardAndLeaveListener implements DialogInterface.OnClickListener{

	public final MeterSettingFragment fragment;
	public final TDLinkEnum.LeavePageState action;
	public final Object extra;

	public DiscardAndLeaveListener(MeterSettingFragment fragment, TDLinkEnum.LeavePageState action, Object meterSettingsDialog) {
		this.fragment = fragment;
		this.action = action;
		this.extra = meterSettingsDialog;
	}

	public void onClick(DialogInterface dialog, int which){
		MeterSettingFragment.takeSnapshot(fragment);
		// Only the LeavePageState constant with ordinal 0 dismisses; any other action just resets
		// the baseline.
		if (action.ordinal() == 0) {
			fragment.dismiss();
		}
		fragment.dialogActive = false;
	}
}
