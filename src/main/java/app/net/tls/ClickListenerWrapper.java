/*
 * Forwards each dialog click, with its dialog and which value, to the listener given at
 * construction; a null listener turns clicks into no-ops.
 */
package app.net.tls;

import android.content.DialogInterface;

public final class ClickListenerWrapper implements DialogInterface.OnClickListener {
    public final DialogInterface.OnClickListener listener;


    public ClickListenerWrapper(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }
}
