/*
 * Sends a GET request to a configured telehealth URL joined with the path field, which also
 * selects the auth header, and treats the call as successful only for status 200 with a non-empty
 * first body line. sendHttpsRequest reads the body from the error or normal stream, packs the
 * status and body into a Response, and on success posts the first line to the handler; any failure
 * leaves as an exception, checked ones included, through sneakyThrow. sendRequest reads the URL
 * from a settings map, calls it and then sends a completion message, so path must be set before
 * sendRequest is called.
 */
package app.telehealth.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import app.exception.ErrorCodeException;
import com.cyrobex.tdlink.cs.constant.TDLinkEnum;
import app.net.tls.LegacyTlsSocketFactory;
import app.util.BluetoothHelper;
import app.util.ValueHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TelehealthRequester {
    public String path = "";

    public final boolean sendHttpsRequest(Context context,String url, Handler handler)
            throws ConnectTimeoutException, ErrorCodeException {
        String ret = "";
        int code = -1;
        // This default of an empty body and status -1 stays when the URL is not https or when the
        // connection fails before a status is read, so such calls end in an ErrorCodeException
        // with the message "(-1)".
        TelehealthRequester.Response response = this.new Response(ret, code);

        try {
            URL sendURL = new URL(url);
            if (sendURL.getProtocol().toLowerCase(Locale.US).equals("https")) {
                try {
                    // This sets the process-wide default for every later HttpsURLConnection, not
                    // just this one; the host verifier is set on this connection alone.
                    HttpsURLConnection.setDefaultSSLSocketFactory(new LegacyTlsSocketFactory());

                    // The request goes to the base URL followed by path, with no separator added,
                    // so path must begin with "/" when it is not empty.
                    URL urlHttps = new URL(url + this.path );
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                    HttpsURLConnection con = (HttpsURLConnection)urlHttps.openConnection();
                    con.setHostnameVerifier(new TelehealthHostnameVerifier(this));
                    // Only the two known paths carry credentials: the app-auth path sends the API
                    // key header and a Basic header built from the stored account and password,
                    // the Patient path sends a Bearer token only when that preferences file holds
                    // CURASOFT_TOKEN, and any other path sends neither.
                    if (this.path.equals("/auth/v3/app")) {
                        con.setRequestProperty("X-API-KEY","YOUR_API_KEY");
                        String auth = buildBasicAuth(BluetoothHelper.getPreference(context,"USER_ACCOUNT","").toString(),
                                BluetoothHelper.getPreference(context,"USER_PASSWORD","").toString());
                        con.setRequestProperty("Authorization",auth);
                    }else if(this.path.equals("/web/v3/rest/Patient") &&
                            context.getSharedPreferences("com.cyrobex.tdlink.cs_preferences", Context.MODE_PRIVATE)
                                    .contains("CURASOFT_TOKEN")){
                        String auth = "Bearer " + BluetoothHelper.getPreference(context,"CURASOFT_TOKEN","").toString();
                        con.setRequestProperty("Authorization", auth);
                    }
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Cache-Control", "no-cache");
                    con.setRequestProperty("Content-Type", "text/plain;charset=US-ASCII");
                    // This per-connection factory, taken from the freshly initialised TLS context,
                    // takes precedence over the process-wide default for this request.
                    con.setSSLSocketFactory(sslContext.getSocketFactory());

                    // The connect limit is 30 seconds and the read limit 5 seconds; a timeout is
                    // caught by the handler below like any other error.
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(5 * 1000);

                    // The error stream holds the body of failed responses, once the status is read
                    code = con.getResponseCode();
                    InputStream is = con.getErrorStream();
                    // getErrorStream returns null for successful responses, so the normal body
                    // stream is read instead.
                    if (is == null) {
                        is = con.getInputStream();
                    }
                    BufferedInputStream errorInputStream = new BufferedInputStream(is);
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorInputStream));
                    StringBuilder errorBuffer = new StringBuilder();
                    String errorLine = "";
                    // Lines are joined again with "\r\n" so that the split below gets them back;
                    // only the first line is ever used.
                    while ((errorLine = errorReader.readLine()) != null) {
                        errorBuffer.append(errorLine).append("\r\n");
                    }
                    errorReader.close();
                    ret = errorBuffer.toString();
                    errorInputStream.close();

                    con.disconnect();
                } catch (Exception e) {
                    // The error is only logged, so the status already read, or -1, and the text
                    // collected so far still reach the success check below.
                    Log.e("TeleHealthService", "httpsSend error: " + e);
                }
                response = this.new Response(ret, code);
            }


            String[] results = response.body.split("\r\n");
            String result = results[0].trim();

            boolean success = false;
            // Both conditions are needed: for example status 200 with a blank first line, or
            // status 401 with text, both fail.
            if (response.statusCode == 200) {
                if (!result.isEmpty()) {
                    success = true;
                }
            }


            if (success == false) {
                // The message is the first line followed by the status in brackets, e.g.
                // "Unauthorized(401)".
                String errorString = String.format("%s(%d)", result, response.statusCode);
                throw new ErrorCodeException(errorString, response.statusCode, result);
            }
            String results0 = result;
            Bundle CURASOFT_TOKEN_Bundle = new Bundle();
            // The handler receives message 12 with only the trimmed first line under
            // CURASOFT_RESPONSE_CONTENT; a handler that is null ends in an exception here.
            Message CURASOFT_TOKEN_msg = handler.obtainMessage(12);
            CURASOFT_TOKEN_Bundle.clear();
            CURASOFT_TOKEN_Bundle.putString("CURASOFT_RESPONSE_CONTENT", results0);
            CURASOFT_TOKEN_msg.setData(CURASOFT_TOKEN_Bundle);
            handler.sendMessage(CURASOFT_TOKEN_msg);
            return true;
        } catch (Throwable t) {
            // Every throwable, including the ErrorCodeException above and errors raised by the
            // handler, is rethrown unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public class Response {
        public String body = "";

        public int statusCode = -1;
        public Response(String body, int statusCode) {
            this.body = body;
            this.statusCode = statusCode;
        }

    }

    public TDLinkEnum.UploadParamErrorCode validateUrl(Map<String, Object> setting) {
        TDLinkEnum.UploadParamErrorCode retCode = TDLinkEnum.UploadParamErrorCode.NoError;
        String value = "";
        // A missing key gives the text "null", not an empty string, so UnknownURL is returned only
        // when the stored value is empty; any other value must match Patterns.WEB_URL in full.
        value = String.valueOf(setting.get("TELEHEALTH_URL"));

        if (retCode.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {
            if (!TextUtils.isEmpty(value)) {
                if (value.length() == 0) {
                    retCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
                }
                Pattern pattern = Patterns.WEB_URL;
                Matcher matcher = pattern.matcher(value);
                if (!matcher.matches()) {
                    retCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
                }
            }else{
                retCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
            }
        }

        return retCode;
    }

    public final String buildBasicAuth(String username, String password) {
        // For example "a" and "b" give "a:b", which is encoded as "Basic YTpi"; flag 2 is
        // Base64.NO_WRAP, so the header value ends with no line break.
        String credentials = ValueHelper.concat3(username, ":", password);
        return ValueHelper.newBuilder("Basic ").append(new String(Base64.encode(credentials.getBytes(), 2))).toString();
    }

    public void sendRequest(HashMap<String, Object> setting, Handler handler, Context context) {
        try {
            String value = String.valueOf(setting.get("TELEHEALTH_URL"));

            if (this.path.equals("/auth/v3/app"))
            {
                // No path-specific setup
            }else if(this.path.equals("/web/v3/rest/Patient")){
                // No path-specific setup
            }
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000); // 30 Sec Connection Timeout
            HttpConnectionParams.setSoTimeout(params, 5 * 1000); // 5 Sec Socket Timeout

            try {
                // Message 3 follows only after the request has succeeded and message 12 has been
                // posted; on any failure the exception propagates and message 3 is not sent.
                sendHttpsRequest(context,value,handler);
                handler.sendEmptyMessage(3);
            } catch (ConnectTimeoutException e2) {
                throw e2;
            }  catch(ErrorCodeException e) {
                throw e;
            }
        } catch (Throwable t) {
            // Checked exceptions such as ConnectTimeoutException and ErrorCodeException reach the
            // caller unchanged, even though this method declares none.
            throw sneakyThrow(t);
        }

    }

}
