package app.net.soap;

import android.content.Context;

import app.upload.listener.RecordListener;

// Holds the context and the listener that receives the web service results.
public class CallbackHolder {
    public final Context context;
    public final RecordListener listener;

    /**
     * Both are kept as given, and WebServiceTask reads only listener.
     */
    public CallbackHolder(Context context, RecordListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
