/*
 * Full-screen dialog that shows the licence agreement from the bundled assets in a WebView and
 * reports agreement to a listener. onCreateView picks an asset folder from the device locale,
 * falls back to the English copy when that folder lacks eula.html, and loads the chosen page;
 * links tapped inside the page open through an external ACTION_VIEW intent instead. The OK button
 * reports only while the agree box is checked. The listener comes from newInstance or, failing
 * that, from the parent fragment or the host activity.
 */
package com.cyrobex.tdlink.cs.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrobex.tdlink.cs.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EulaDialogFragment extends FullScreenDialogFragmentBase {
    /**
     * Set only by newInstance, so it is null after the system recreates the fragment; the OK
     * handler then looks it up on the parent fragment or the activity.
     */
    private onResult mHandler;

    private CheckBox mCbAgree;
    private Button mBtnOk;
    private WebView mWvEula;

    private String mEulaPath;

    public interface onResult {
        void onFinish(DialogFragment fragmentDialog, boolean isAgree);
    }

    public static EulaDialogFragment newInstance(onResult listener){
        EulaDialogFragment eulaDialogFragment = new EulaDialogFragment();
        eulaDialogFragment.mHandler = listener;

        return eulaDialogFragment;
    }

    public EulaDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.eula_dialog, container, false);

        findViews(rootView);
        setListeners();
        String systemLanguage = getWebSiteLanguageCode(getResources().getConfiguration().locale);
        try {
            URL eulaFileLocalPath = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", systemLanguage));
            URL defaultEulaFileLocalPath = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", getWebSiteLanguageCode(Locale.ENGLISH)));
            mEulaPath = getRealUrl(new URL[] {eulaFileLocalPath, defaultEulaFileLocalPath});
            setContent();
        } catch (MalformedURLException e) {
            // On a malformed URL the stack trace is printed and setContent is skipped, so the
            // WebView stays blank.
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void findViews(View rootView){
        mCbAgree = (CheckBox) rootView.findViewById(R.id.cb_agree);
        mBtnOk = (Button) rootView.findViewById(R.id.btn_ok);
        mWvEula = (WebView) rootView.findViewById(R.id.wv_eula);
    }

    private void setListeners(){
        mBtnOk.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    if(mHandler == null && getParentFragment() instanceof onResult){
                        mHandler = (onResult) getParentFragment();
                    }
                    if(mHandler == null && getActivity() instanceof onResult){
                        mHandler = (onResult) getActivity();
                    }
                    // An unchecked box makes the click do nothing, so the isAgree value passed on
                    // is always true; dismissing is left to the callback, which receives this
                    // fragment.
                    if(mCbAgree.isChecked() && mHandler != null){
                        mHandler.onFinish(EulaDialogFragment.this, mCbAgree.isChecked());
                    }
                    break;
            }
        }
    };

    /**
     * Chinese keeps the full locale string (e.g. "zh_TW") so regional variants get their own
     * folders; other languages use the bare code, e.g. "fr", and a null locale gives "en".
     */
    private String getWebSiteLanguageCode(Locale locale) {
        String languageCode = Locale.US.getLanguage();
        if(locale != null){
            languageCode = locale.getLanguage().equals(Locale.CHINESE.getLanguage()) ? locale.toString() : locale.getLanguage();
        }

        return languageCode;
    }

    /**
     * Everything up to "android_asset/" is stripped to get an asset path, e.g.
     * "EULA/zh_TW/eula.html" gives folder "EULA/zh_TW" and file "eula.html". If the folder listing
     * contains the file, urls[0] is used, otherwise urls[1]. Any exception, such as an IOException
     * from the listing, is swallowed and an empty path is returned.
     */
    private String getRealUrl(URL[] urls){
        try{
            String assetFullPath = urls[0].toString();
            String checkedAssetPath = assetFullPath.substring(assetFullPath.indexOf("android_asset/") + 14);//14 is the string length of "android_asset/".
            String fileName = checkedAssetPath.substring(checkedAssetPath.lastIndexOf("/") + 1);
            String folderPath = checkedAssetPath.substring(0, checkedAssetPath.length() - fileName.length() - 1);

            List<String> fileList = Arrays.asList(getResources().getAssets().list(folderPath));

            if(fileList.contains(fileName))
                return assetFullPath;
            else
                return urls[1].toString();

        }catch(Exception e){

        }

        return "";
    }

    private void setContent(){
        mWvEula.getSettings().setJavaScriptEnabled(true);
        // Returning true after handing the URL to the system stops the WebView from loading the
        // link itself.
        mWvEula.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                return true;
            }
        });

        mWvEula.loadUrl(mEulaPath);
    }
}
