/*
 * Button callback for a confirmation dialog: when the clicked button's tag is 1, it deletes the
 * record keyed by the stored tag through the owner's fragment, then reruns that fragment's
 * onStart.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.widget.Button;

public class TagClickListener implements SaveAndExitDialogFragment.ButtonClickCallback {
    public final MeasureRemoveListener owner;
    public final String tag;

    public TagClickListener(MeasureRemoveListener owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public void onButtonClick(Dialog dialog, Button button) {
        // Both the button tag and the stored tag must parse as integers.
        int viewNumber = Integer.valueOf(button.getTag().toString());
        if (viewNumber == 1) {
            owner.listener.fragment.recordRepository.recordDao.deleteRecord(owner.listener.fragment.demoMode, Integer.valueOf(tag));
            owner.listener.fragment.onStart();
        }
    }
}
