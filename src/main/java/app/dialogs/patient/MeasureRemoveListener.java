/*
 * Handles the answer from the per-record remove dialog. It dismisses that dialog, and when the
 * remove button was pressed it shows a second cancel/yes dialog in the owning RecordFragment. That
 * dialog's callback is a TagClickListener built from this listener and the record id.
 */
package app.dialogs.patient;

import android.app.Dialog;

import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.interfaces.OnDialogFragmentResult;

public class MeasureRemoveListener implements OnDialogFragmentResult {

    /**
     * Only used to reach the owning RecordFragment, for its strings and its child fragment
     * manager.
     */
    public final RecordItemClickListener listener;

    public MeasureRemoveListener(RecordItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both buttons close the remove dialog; the remove button then asks to confirm, and the
     * confirmation's Yes deletes the record (TagClickListener).
     */
    @Override
    public void onResult(Dialog dialog, boolean isConfirm, String id, String time, String nurse, String uploadStatus) {
        if (dialog != null) dialog.dismiss();
        if (isConfirm) {
            RecordFragment fragment = listener.fragment;
            // The no button text comes before the yes button text, the same order showDialog in
            // RecordFragment uses for SaveAndExitDialogFragment.newInstance.
            SaveAndExitDialogFragment confirmDialog = SaveAndExitDialogFragment.newInstance(fragment.getString(R.string.del_this_record),
                    fragment.getString(R.string.cancel), fragment.getString(R.string.yes), "");
            confirmDialog.callback = new TagClickListener(this, id);
            confirmDialog.show(fragment.getChildFragmentManager(), "SavedAndExitFragment");
        }
    }
}
