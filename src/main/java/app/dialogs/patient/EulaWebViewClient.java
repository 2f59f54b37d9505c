package app.dialogs.patient;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EulaWebViewClient extends WebViewClient {
    public final EulaDialogFragment host;

    public EulaWebViewClient(EulaDialogFragment host) {
        this.host = host;
    }

    // Links are opened outside the dialog
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every navigation, including other asset pages, becomes an ACTION_VIEW intent. Returning
        // true keeps the WebView from loading it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Context fragmentHost = host.getContext();
        // A detached fragment has no context to start the activity from.
        if (fragmentHost == null) {
            throw new IllegalStateException("Fragment " + host + " not attached to Activity");
        }
        try {
            ContextCompat.startActivity(fragmentHost, intent, null);
        } catch (RuntimeException e) {
            // No app can handle the link, or the file URI may not leave the app.
        }
        return true;
    }
}
