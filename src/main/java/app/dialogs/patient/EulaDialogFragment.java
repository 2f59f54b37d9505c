/*
 * Shows the license agreement as an HTML asset in a full-screen dialog and records the user's
 * acceptance. onCreateView picks an asset folder from the device locale and falls back to the
 * English page when that folder has no eula.html. It then loads the chosen page into the WebView.
 * The OK button does nothing until the agree box is ticked. After that, the dialog closes,
 * EULA_CONFIRMED is stored as true and the hosting ItemListActivity is told through
 * onEulaAccepted.
 */
package app.dialogs.patient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import app.util.BluetoothHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class EulaDialogFragment extends BaseDialogFragment {

    public Host host;
    public String eulaUrl;
    public CheckBox agreeCheckBox;
    public Button okButton;
    public WebView webView;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on OK while the agree box is unticked are ignored, so the dialog stays open.
            if (view.getId() == R.id.btn_ok && agreeCheckBox.isChecked()) {
                boolean checked = agreeCheckBox.isChecked();
                EulaDialogFragment.this.dismiss();
                // The host must be an ItemListActivity or this cast throws; its eulaDialog
                // reference is cleared once the dialog is dismissed.
                ItemListActivity activity = (ItemListActivity) getActivity();
                activity.eulaDialog = null;
                if (checked) {
                    BluetoothHelper.putPreference(activity, "EULA_CONFIRMED", Boolean.valueOf(true));
                    activity.onEulaAccepted();
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.eula_dialog, container, false);
        agreeCheckBox = (CheckBox) view.findViewById(R.id.cb_agree);
        okButton = (Button) view.findViewById(R.id.btn_ok);
        webView = (WebView) view.findViewById(R.id.wv_eula);
        okButton.setOnClickListener(clickListener);
        String language = getLanguageFolder(getResources().getConfiguration().locale);
        try {
            // The English page is used when no page exists for the current language
            eulaUrl = resolveEulaUrl(new URL[]{new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", language)),
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", getLanguageFolder(Locale.ENGLISH)))});
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new EulaWebViewClient(this));
            webView.loadUrl(eulaUrl);
        } catch (MalformedURLException e) {
            // A malformed URL skips WebView setup and loading, but the inflated view is still
            // returned.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Chinese keeps the full locale (language and region), other languages use the language code only
    public final String getLanguageFolder(Locale locale) {
        // A null locale gives the US language code, "en". For example, de_DE gives "de", while
        // zh_CN keeps the full "zh_CN".
        String language = Locale.US.getLanguage();
        return locale != null
                ? locale.getLanguage().equals(Locale.CHINESE.getLanguage()) ? locale.toString() : locale.getLanguage()
                : language;
    }

    // Returns the first URL if its asset file exists, otherwise the second one
    public final String resolveEulaUrl(URL[] urls) {
        try {
            String url = urls[0].toString();
            // Skips the 14 characters of "android_asset/", so the German page gives assetPath
            // "EULA/de/eula.html".
            String assetPath = url.substring(url.indexOf("android_asset/") + 14);
            String fileName = assetPath.substring(assetPath.lastIndexOf("/") + 1);
            // For that path, fileName is "eula.html" and folder is "EULA/de"; the extra 1 drops
            // the slash between them.
            String folder = assetPath.substring(0, assetPath.length() - fileName.length() - 1);
            // urls[0] is kept only when the folder listing contains fileName, otherwise urls[1] is
            // returned without being checked.
            return !Arrays.asList(getResources().getAssets().list(folder)).contains(fileName) ? urls[1].toString() : url;
        } catch (Exception e) {
            // Any failure, such as an IOException while listing assets, yields an empty string
            // instead of either URL.
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface Host {
    }
}
