/*
 * Shows a login dialog without a title bar. The user picks a telehealth gateway on a wheel button,
 * enters an account and password, and signs in. onStart binds the views, clears the stored group
 * and nurse IDs, and rebuilds the settings map from preferences. The wheel listener edits that
 * map. The login click saves the map, stores preset server credentials for matching sites, and
 * then either starts the activity's upload service or sends a SOAP query whose reply arrives in
 * responseCallback. All listeners share the view fields, the settings map and loginCallback, so
 * onStart must have run and loginCallback must be set before any of them fires.
 */
package app.dialogs.patient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cyrobex.tdlink.cs.ItemListActivity;
import com.cyrobex.tdlink.cs.R;
import com.cyrobex.tdlink.cs.constant.DbConst;
import com.cyrobex.tdlink.cs.widget.actionsheet.TeleHealthWheelButton;

import app.net.soap.CallbackHolder;
import app.net.soap.SoapRequest;
import app.net.soap.WebServiceTask;
import app.net.tls.TeleHealthDbHelper;
import app.telehealth.upload.ConfigStore;
import app.upload.listener.RecordListener;
import app.upload.model.JsonRecord;
import app.upload.model.PendingUpload;

import app.util.BluetoothHelper;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Handles a wheel choice. The "other" option empties the site name and URL, marks the URL as
     * custom, saves at once and reports login finished with success true. Any other choice only
     * updates the settings map, which the login click saves later.
     */
    public final TeleHealthWheelButton.OnResultListener telehealthListener = new TeleHealthWheelButton.OnResultListener() {

        @Override
        public void onSelected(TeleHealthWheelButton button, String text) {
            if (button != null && text != null) {
                telehealthButton.setText(text);

                // getActivity() is dereferenced here, so the fragment must still be attached when
                // a choice arrives.
                if (text.equals(getActivity().getResources().getString(R.string.other_option))) {
                    // option: other
                    // telehealth gateway URL option is customized
                    settings.put("TELEHEALTH_SITE_NAME", "");
                    settings.put("TELEHEALTH_URL", "");
                    settings.put("IS_CUSTOM_TELEHEALTH_URL", "1");
                    // resetLoginForm also writes LOGIN_STATUS false, so choosing "other" logs the
                    // user out in preferences.
                    resetLoginForm();

                    // Saved immediately because this path closes the flow without going through
                    // the login click, which is where saving normally happens.
                    saveTelehealthSettings(LoginDialogFragment.this);

                    ((ItemListActivity)getActivity()).onMeasureResult(-1, false);
                    ((ItemListActivity)getActivity()).onTabSelected(2);
                    ((ItemListActivity)getActivity()).onMeasureResult(2, false);

                    // A null loginCallback would throw here, so the host must assign it before the
                    // dialog is shown.
                    LoginLifecycle callback = loginCallback;
                    callback.onLoginFinished(LoginDialogFragment.this, true);
                } else {
                    // option: telehealth gateway URL option is selected, normally
                    // without a matching site, the lower-cased text is kept as the URL
                    String telehealthUrl = text;
                    // Compares the choice against each site title, ignoring case. For example,
                    // "Site A" matches the title "site a" and takes that site's text as the URL.
                    // When no title matches, the loop has already lowercased the text, so the URL
                    // is stored in lowercase. With an empty site list the text is kept exactly as
                    // chosen.
                    for (PendingUpload site : sites) {
                        telehealthUrl = telehealthUrl.toLowerCase(Locale.US);
                        if (telehealthUrl.equals(site.title.toLowerCase(Locale.US))) {
                            telehealthUrl = site.text;
                            break;
                        }
                    }

                    // store the selected value to settings
                    settings.put("TELEHEALTH_URL", telehealthUrl);
                    settings.put("IS_CUSTOM_TELEHEALTH_URL", "0");

                    // try to get the site name of the telehealth URL
                    String inputText = button.getText().toString();
                    // The button text was set to the chosen text above, so this looks up the same
                    // value by its canonical site name.
                    String telehealthSiteName = getTelehealthSiteNameByInputText(inputText);
                    if (TextUtils.isEmpty(telehealthSiteName)) {
                        // get the site name being searched, if the name above is empty
                        telehealthSiteName = getTelehealthSiteNameByTelehealthUrl(telehealthUrl);
                    }
                    // store the site name of telehealth gateway
                    settings.put("TELEHEALTH_SITE_NAME", telehealthSiteName);
                }
            }
        }

        @Override
        public void onOpen(TeleHealthWheelButton button) {
            // Presets the wheel's selection to the current label, so the wheel opens on the
            // present choice.
            telehealthButton.setValue(telehealthButton.getText().toString());
        }
    };

    /**
     * Created once in onStart around responseCallback. Its context is also handed to every
     * WebServiceTask.
     */
    public CallbackHolder apiClient;

    /**
     * Built in onCreate and read in onStart to load the site options.
     */
    public ConfigStore siteRepository;

    /**
     * Wheel options. Each entry's title is used as the site name and its text as the gateway URL.
     */
    public List<PendingUpload> sites;

    /**
     * Working copy of TELEHEALTH_URL, TELEHEALTH_SITE_NAME and IS_CUSTOM_TELEHEALTH_URL ("1" or
     * "0"). It is rebuilt on every onStart and written to preferences only through
     * saveTelehealthSettings.
     */
    public HashMap<String, String> settings;

    public ProgressBar progressBar;

    public TeleHealthWheelButton telehealthButton;

    public EditText accountInput;

    public EditText passwordInput;

    public Button loginButton;

    /**
     * Enables the login button while both the account field and the password field are not empty.
     */
    public final TextWatcher loginTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are read whichever one changed. Trimming keeps the button disabled for
            // input made only of spaces.
            String account = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (account.length() != 0 && password.length() != 0) {
                // enable the login button, if the length of both input fields is greater than 0
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    };

    /**
     * Saves the gateway settings, picks server credentials for the chosen site, checks
     * connectivity and then sends the login request.
     */
    public final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // save the form values
            saveTelehealthSettings(LoginDialogFragment.this);

            // Locks the form and shows progress. The no-network branch or a response in
            // responseCallback unlocks it again.
            setLoadingState(ProgressBar.VISIBLE);

            // known login sites use preset account and password for the app server
            List<String> supportedSiteNames = Arrays.asList(
                    DbConst.TELE_HEALTH_SITE_NAMES[1], DbConst.TELE_HEALTH_SITE_NAMES[2], DbConst.TELE_HEALTH_SITE_NAMES[3],
                    DbConst.TELE_HEALTH_SITE_NAMES[9],
                    DbConst.TELE_HEALTH_SITE_NAMES[8], DbConst.TELE_HEALTH_SITE_NAMES[18]);
            List<String> supportedGatewayUrls = Arrays.asList(
                    DbConst.TELE_HEALTH_URLS[1], DbConst.TELE_HEALTH_URLS[2], DbConst.TELE_HEALTH_URLS[3],
                    DbConst.TELE_HEALTH_URLS[8], DbConst.TELE_HEALTH_URLS[9],
                    DbConst.TELE_HEALTH_URLS[18]);
            // The first exact label match wins. For example, a label found in supportedGatewayUrls
            // receives the default preset. With no match, account stays empty and the previously
            // stored server credentials are kept.
            String account = "";
            String password = "";
            String loginSite = telehealthButton.getText().toString();
            if (loginSite.equals("Example Site One")) {
                account = "example_account";
                password = "PLACEHOLDER_PASSWORD_ONE";
            } else if (loginSite.equals("Example Site Two")) {
                account = "example_account";
                password = "PLACEHOLDER_PASSWORD_TWO";
            } else if (loginSite.equals("Example Site Three")) {
                account = "example_account";
                password = "PLACEHOLDER_PASSWORD_THREE";
            } else if (loginSite.equals("Example Partner")) {
                account = "example.user";
                password = "PLACEHOLDER_PASSWORD_PARTNER";
            } else if (supportedSiteNames.contains(loginSite) || supportedGatewayUrls.contains(loginSite)) {
                account = "example_account";
                password = "PLACEHOLDER_PASSWORD_DEFAULT";
            }
            // Overwrites the stored server credentials only when a preset matched.
            if (!account.isEmpty()) {
                saveSetting(LoginDialogFragment.this, "AP_ACCOUNT_REGISTERED", account);
                saveSetting(LoginDialogFragment.this, "AP_PASSWORD_REGISTERED", password);
            }

            String userAccount = accountInput.getText().toString();
            String userPassword = passwordInput.getText().toString();

            // Without a network, nothing is sent; the user is alerted and the form is unlocked.
            if (!BluetoothHelper.isNetworkConnected(getActivity())) {
                BluetoothHelper.showAlertDialog(getActivity(), R.string.login, R.string.connet_to_internet, false, null);
                setLoadingState(ProgressBar.INVISIBLE);
            } else {
                // Read back from preferences, so a site with no preset reuses the server
                // credentials stored earlier.
                account = BluetoothHelper.getPreference(getActivity(), "AP_ACCOUNT_REGISTERED", "").toString();
                password = BluetoothHelper.getPreference(getActivity(), "AP_PASSWORD_REGISTERED", "").toString();

                String xmlInputString;
                String requestBody;
                // For this site the typed credentials are stored and the request is made through
                // the activity's upload service rather than the SOAP task.
                if (telehealthButton.getText().toString().equals("Example Partner")) {
                    String curaAccount = accountInput.getText().toString();
                    saveSetting(LoginDialogFragment.this, "USER_ACCOUNT", curaAccount);

                    String curaPassword = passwordInput.getText().toString();
                    saveSetting(LoginDialogFragment.this, "USER_PASSWORD", curaPassword);

                    // make the http request
                    ((ItemListActivity)getActivity()).bindUploadService("/auth/v3/app");
                } else {
                    // make the soap request
                    xmlInputString = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<QueryData>"
                            + "<Account>%s</Account>"
                            + "<Password>%s</Password>"
                            + "</QueryData>", TextUtils.htmlEncode(userAccount), TextUtils.htmlEncode(userPassword));
                    // The query carries the user's account and password, HTML-escaped so that
                    // characters such as < or & cannot break the XML; for example "a<b" becomes
                    // "a&lt;b". The envelope is authenticated with the server credentials read
                    // above.
                    requestBody = new SoapRequest(
                            account, password, "Q0009", xmlInputString,
                            false, false
                    ).buildEnvelope();

                    // The task runs asynchronously, and its result reaches responseCallback
                    // through apiClient.
                    WebServiceTask task = new WebServiceTask(
                            apiClient.context, "ID_DATA_INTER_CHANGE",
                            "DataInterchange", "Q0009", requestBody,
                            apiClient, false, false
                    );
                    task.execute(new String[0]);
                }
            }
        }
    };

    /**
     * Receives the SOAP login result. onUploadStarted and onProgressChanged both delegate to
     * onUploadFinished, which shows a timeout alert and unlocks the form; tapping the alert also
     * resets the form.
     */
    public final RecordListener responseCallback = new RecordListener() {
        @Override
        public void onUploadStarted() {
            Log.e("LoginDialogFragment", "onErrorUnknown");
            this.onUploadFinished();
        }

        @Override
        public void onProgressChanged(int error) {
            Log.e("LoginDialogFragment", "onErrorResponseCode error:　" + error);
            this.onUploadFinished();
        }

        @Override
        public void onUploadFinished() {
            Log.e("LoginDialogFragment", "onErrorConnectionTimeout error");
            BluetoothHelper.showAlertDialog(getActivity(), R.string.login, R.string.upload_message_connection_timeout, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetLoginForm();
                }
            });
            // The static helper only forwards to setLoadingState.
            updateLoadingState(LoginDialogFragment.this, ProgressBar.INVISIBLE);
        }

        @Override
        public void onUploadCancelled() {
            Log.e("LoginDialogFragment", "onErrorXmlParse error");
            updateLoadingState(LoginDialogFragment.this, ProgressBar.INVISIBLE);
        }

        /**
         * Stores the group and nurse IDs and the login form
         * if the response code is "00" and the account type is "D" or "C",
         * otherwise resets the login form.
         */
        @Override
        public void onRecordUploaded(JsonRecord response) {
            String error;
            boolean isCaregiver = false;
            final String[] RESULT_TYPES = new String[] { "D", "C" };

            // If json is null, isCaregiver stays false, so even code "00" is handled as a failure.
            try {
                if (response.json != null) {
                    // check the account type is "D" or "C"
                    String accountType = response.json.getString("AcctType");
                    isCaregiver = Arrays.asList(RESULT_TYPES).contains(accountType);
                }

                // Success requires both code "00" and an account type of "D" or "C".
                if (response.title.equals("00") && isCaregiver) {
                    // succeeded
                    saveSetting(LoginDialogFragment.this, "GROUP_ID", response.json.getString("AcctGID"));
                    saveSetting(LoginDialogFragment.this, "NURSE_ID", response.json.getString("AcctPID"));

                    // save the login form
                    saveCredentials();

                    LoginLifecycle callback = loginCallback;
                    callback.onLoginFinished(LoginDialogFragment.this, true);
                } else {
                    // error message
                    error = response.text;
                    // The server message is preferred. If it is empty and the account type failed,
                    // the not-caregiver text is used. If it is empty while the type passed, the
                    // alert text stays empty.
                    if (TextUtils.isEmpty(error)) {
                        if (!isCaregiver) {
                            error = getResources().getString(R.string.login_not_caregiver_error);
                        }
                    }

                    // failed, reset the fields
                    resetLoginForm();

                    // show the error message
                    BluetoothHelper.showAlertDialog(getActivity(), R.string.login, error, false, null);
                    Log.d("LoginDialogFragment", "Login Failed: " + error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after success, failure and JSON errors alike.
            setLoadingState(ProgressBar.INVISIBLE);
        }

        @Override
        public void onRecordFailed(JsonRecord response) {

        }
    };

    /**
     * The stored value is turned into a string and parsed. Only "true", in any letter case, gives
     * true; for example "1" gives false.
     */
    public final Boolean readBooleanSetting(String key, Boolean defValue) {
        final String value = BluetoothHelper.getPreference(getActivity(), key, defValue).toString();
        return Boolean.parseBoolean(value);
    }

    /**
     * VISIBLE locks every input and INVISIBLE unlocks them. Any other state, such as GONE, only
     * changes the progress bar and leaves the inputs as they are.
     */
    public final void setLoadingState(int state) {
        final boolean isEnabled;
        if (state == ProgressBar.VISIBLE) {
            isEnabled = false;
        } else if (state == ProgressBar.INVISIBLE) {
            isEnabled = true;
        } else {
            // other states only change the progress bar
            progressBar.setVisibility(state);
            return;
        }
        telehealthButton.setEnabled(isEnabled);
        // Turning focusability off stops the fields from taking keyboard input while a request is
        // pending.
        accountInput.setFocusable(isEnabled);
        accountInput.setFocusableInTouchMode(isEnabled);
        passwordInput.setFocusable(isEnabled);
        passwordInput.setFocusableInTouchMode(isEnabled);
        loginButton.setEnabled(isEnabled);
        progressBar.setVisibility(state);
    }

    /**
     * Only the password is cleared; the account is kept and focus moves to the password. Clearing
     * the text also triggers loginTextWatcher, which keeps the button disabled.
     */
    public void resetLoginForm() {
        passwordInput.getText().clear();
        passwordInput.requestFocus();
        loginButton.setEnabled(false);
        BluetoothHelper.putPreference(getActivity(), "LOGIN_STATUS", false);
    }

    /**
     * Stores the raw, untrimmed field text and marks LOGIN_STATUS true. It is called only after a
     * successful SOAP login.
     */
    public final void saveCredentials() {
        String account = accountInput.getText().toString();
        saveSetting(LoginDialogFragment.this, "USER_ACCOUNT", account);

        String password = passwordInput.getText().toString();
        saveSetting(LoginDialogFragment.this, "USER_PASSWORD", password);

        BluetoothHelper.putPreference(getActivity(), "LOGIN_STATUS", true);
    }

    /**
     * Persists the settings map. The custom flag is stored as a boolean that is true only for "1",
     * so a missing value counts as false.
     */
    public static void saveTelehealthSettings(LoginDialogFragment self) {
        String telehealthUrl = self.settings.get("TELEHEALTH_URL");
        saveSetting(self, "TELEHEALTH_URL", telehealthUrl);

        String siteName = self.settings.get("TELEHEALTH_SITE_NAME");
        saveSetting(self, "TELEHEALTH_SITE_NAME", siteName);

        Boolean isCustomTelehealthUrl = Objects.equals(self.settings.get("IS_CUSTOM_TELEHEALTH_URL"), "1");
        BluetoothHelper.putPreference(self.getActivity(), "IS_CUSTOM_TELEHEALTH_URL", isCustomTelehealthUrl);
    }

    public static void updateLoadingState(LoginDialogFragment self, int state) {
        self.setLoadingState(state);
    }

    /**
     * Returns the constant's own spelling of a site name that matches the input ignoring case, for
     * example "site one" to "Site One". It returns "" for empty input or when nothing matches.
     */
    private String getTelehealthSiteNameByInputText(String input) {
        String result = "";

        if (!TextUtils.isEmpty(input)) {
            for (int i = 0; i <  DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
                // compare input with each site name
                if (input.equalsIgnoreCase(DbConst.TELE_HEALTH_SITE_NAMES[i])) {
                    result =  DbConst.TELE_HEALTH_SITE_NAMES[i];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Relies on TELE_HEALTH_URLS and TELE_HEALTH_SITE_NAMES being parallel arrays: a URL match at
     * index i returns the name at index i. It returns "" for empty input or when nothing matches.
     */
    private String getTelehealthSiteNameByTelehealthUrl(String input) {
        String result = "";

        if (!TextUtils.isEmpty(input)) {
            for (int i = 0; i <  DbConst.TELE_HEALTH_URLS.length; i++) {
                // compare input with each gateway URL
                if (input.equalsIgnoreCase(DbConst.TELE_HEALTH_URLS[i])) {
                    result =  DbConst.TELE_HEALTH_SITE_NAMES[i];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Notified when the flow ends, either through the "other" choice or after a successful SOAP
     * login.
     */
    public LoginLifecycle loginCallback;

    public interface LoginLifecycle {
        void onLoginFinished(DialogFragment dialog, boolean success);
    }

    /**
     * Builds the site repository before onStart needs it, passing the stored DEMO_MODE flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve demo mode
        final boolean debugMode = readBooleanSetting("DEMO_MODE", false);

        // initialize the server configuration repository
        siteRepository = ConfigStore.getInstance(
                TeleHealthDbHelper.getInstance(getActivity()).getWritableDatabase(),
                debugMode
        );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * get UI view references
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // bind the view of wheel button
        telehealthButton = dialog.findViewById(R.id.list_telehealth_url);

        // bind views for login events
        accountInput = dialog.findViewById(R.id.et_login_account);
        passwordInput = dialog.findViewById(R.id.et_login_password);
        loginButton = dialog.findViewById(R.id.btn_login);
        progressBar = dialog.findViewById(R.id.pb_login);

        // force to focus first EditText
        accountInput.requestFocus();

        // set the event listener of select wheel
        telehealthButton.setOnResultListener(telehealthListener);

        // set the event listeners of EditText input field
        accountInput.addTextChangedListener(loginTextWatcher);
        passwordInput.addTextChangedListener(loginTextWatcher);

        // set the event listeners of button click
        loginButton.setOnClickListener(loginClickListener);

        // Kept across restarts, so a reopened dialog reuses the same client.
        if (apiClient == null) {
            // create and initialize the instance of network client
            apiClient = new CallbackHolder(getActivity(), responseCallback);
        }

        // clear the stored group and nurse IDs
        saveSetting(LoginDialogFragment.this, "GROUP_ID", "");
        saveSetting(LoginDialogFragment.this, "NURSE_ID", "");

        // initialize the settings map
        settings = new HashMap<>();

        // prepare the options of the select wheel (i.e. telehealh site)
        sites = siteRepository.getSupportedLanguages(requireActivity());

        // retrieve the app stored settings
        String telehealthUrl = BluetoothHelper.getPreference(getActivity(), "TELEHEALTH_URL", "").toString();
        String telehealthSiteName = BluetoothHelper.getPreference(getActivity(), "TELEHEALTH_SITE_NAME", "").toString();
        Boolean isCustomTelehealthUrl = readBooleanSetting("IS_CUSTOM_TELEHEALTH_URL", false);
        settings.put("TELEHEALTH_URL", telehealthUrl);
        settings.put("TELEHEALTH_SITE_NAME", telehealthSiteName);
        settings.put("IS_CUSTOM_TELEHEALTH_URL", isCustomTelehealthUrl ? "1" : "0");

        // A custom URL is shown when one exists. Otherwise a stored name is shown. When neither a
        // name nor a URL is stored, the first site is the default. When only a URL is stored, its
        // site is looked up by exact, case-sensitive URL, and the label is left unchanged if none
        // matches.
        if (isCustomTelehealthUrl) {
            if (!TextUtils.isEmpty(telehealthUrl)) {
                // display the customized URL of the telehealth gateway
                telehealthButton.setText(telehealthUrl);
            }
        } else {
            if (TextUtils.isEmpty(telehealthSiteName)) {
                // the site wasn't set up yet
                if (TextUtils.isEmpty(telehealthUrl)) {
                    // no site was selected before
                    // use the first site as default
                    telehealthSiteName = sites.get(0).title;

                    // store the first site values, when no site was selected
                    settings.put("TELEHEALTH_URL", sites.get(0).text);
                    settings.put("TELEHEALTH_SITE_NAME", sites.get(0).title);

                    // set the select wheel of telehealth site
                    telehealthButton.setText(telehealthSiteName);
                } else {
                    // a telehealth site URL was stored before
                    // find site name by telehealth URL
                    for (PendingUpload site : sites) {
                        if (telehealthUrl.equals(site.text)) {
                            telehealthSiteName = site.title;
                            telehealthButton.setText(telehealthSiteName);
                            break;
                        }
                    }
                }
            } else {
                // set the select wheel of telehealth site
                telehealthButton.setText(telehealthSiteName);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before setContentView, which is why this line comes
        // first.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.login_dialog);
        // A transparent window background lets the layout's own background show as the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Writes a string preference through the fragment's activity, so the fragment must be
     * attached.
     */
    public static void saveSetting(LoginDialogFragment self, String key, String value) {
        BluetoothHelper.putPreference(self.getActivity(), key, value);
    }
}
