/*
 * Dialog button handler that, for any button pressed, clears the given fragment's login form
 * through resetLoginForm.
 */
package app.dialogs.patient;

import android.content.DialogInterface;

public class ResetClickListener implements DialogInterface.OnClickListener {

    public final LoginDialogFragment fragment;

    public ResetClickListener(LoginDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        fragment.resetLoginForm();
    }
}
