/*
 * Accepts a TLS hostname only if it matches the host of a DbConst.TELE_HEALTH_URLS entry, ignoring
 * case, and only if the platform's default verifier also accepts it.
 */
package app.net.soap;

import com.cyrobex.tdlink.cs.constant.DbConst;

import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Accepts only hosts of the configured gateway URLs, otherwise fails hostname verification.
public class TrustedHostVerifier implements HostnameVerifier {

    /**
     * The worker argument is not used.
     */
    public TrustedHostVerifier(WebServiceTask worker) {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        for (String url : DbConst.TELE_HEALTH_URLS) {
            try {
                URL urlObj = new URL(url);
                //host verification
                if (urlObj.getHost().toLowerCase(Locale.US).equals(hostname.toLowerCase(Locale.US))) {
                    // The first matching entry decides the answer, and the certificate check is
                    // left to the default verifier.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            } catch (Exception e) {
                // skip malformed entries
            }
        }
        return false;
    }
}
