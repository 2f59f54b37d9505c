package app.telehealth.upload;

import android.annotation.SuppressLint;

import com.cyrobex.tdlink.cs.constant.DbConst;

import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a TLS peer only when its hostname equals the host of one of the configured gateway URLs
 * and the platform's verifier matches the peer's certificate to it.
 */
public class TelehealthHostnameVerifier implements HostnameVerifier {
    // The requester is not needed for the host check
    public TelehealthHostnameVerifier(TelehealthRequester requester) {
    }

    @SuppressLint("BadHostnameVerifier")
    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean isValid = false;
        // Only hosts of the known gateway URLs are accepted
        for (String gatewayUrl : DbConst.TELE_HEALTH_URLS) {
            try {
                // Both sides are lowercased with Locale.US, so the match ignores case. A gateway
                // URL that fails to parse is skipped.
                String host = new URL(gatewayUrl).getHost().toLowerCase(Locale.US);
                if (host.equals(hostname.toLowerCase(Locale.US))) {
                    isValid = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    break;
                }
            } catch (Exception e) {
                // NO-OP
            }
        }
        return isValid;
    }
}
