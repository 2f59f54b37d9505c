package app.dialogs.patient;

import app.upload.listener.RemoveDialogListener;

/**
 * Keeps the click listener that opened the remove dialog.
 */
public class MeasureRemoveListener implements RemoveDialogListener {

    public final RecordItemClickListener listener;

    public MeasureRemoveListener(RecordItemClickListener listener) {
        this.listener = listener;
    }
}
