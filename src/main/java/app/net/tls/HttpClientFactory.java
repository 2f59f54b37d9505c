/*
 * One static factory method and no state of its own.
 */
package app.net.tls;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

// Makes the Apache HTTP client for the plain-HTTP gateway requests, with the caller's timeouts.
public class HttpClientFactory {

    /**
     * Returns a new client on each call; nothing is pooled or shared between callers.
     */
    public static HttpClient createClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }
}
