/*
 * Provides an SSLSocketFactory whose sockets come from a TLS SSLContext built at construction and
 * then get a fixed list of cipher-suite names enabled. The constructor runs initSslContext, which
 * sets protocol, creates sslContext with a trust manager that prints each presented chain before
 * handing it to the platform default, and stores the context's factory in socketFactory. Every
 * createSocket overload delegates to socketFactory and then passes the socket through
 * applyCipherSuites, which takes the names from getFilteredCipherSuites and drops the ones the
 * socket refuses. The three public fields are shared by all these methods, so initSslContext must
 * have completed before any socket is made.
 */
package app.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.util.ValueHelper;

public class LegacyTlsSocketFactory extends SSLSocketFactory {
    /**
     * Set by initSslContext; stays null if SSLContext.getInstance fails, because the constructor
     * only prints that exception.
     */
    public SSLContext sslContext;
    /**
     * The factory every createSocket overload delegates to; initSslContext assigns it last, so any
     * failure during initialisation leaves it null.
     */
    public SSLSocketFactory socketFactory;
    /**
     * Serves as both the algorithm passed to SSLContext.getInstance and the name prefix used to
     * filter suites; initSslContext sets it before anything else, so it is non-null after
     * construction.
     */
    public String protocol;

    // Removes cipher suites the socket rejects until the remaining set is accepted.
    public Socket applyCipherSuites(Socket socket) {
        // Plain sockets are returned untouched, since only SSLSocket has enabled suites to set.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> cipherSuites = getFilteredCipherSuites();

            // Copying into a HashSet drops duplicate names and the list order, so the array passed
            // below has no fixed order.
            HashSet<String> supportedSet = new HashSet<String>();
            supportedSet.addAll(cipherSuites);
            // Each failed attempt removes at most one name, so the loop ends when the socket
            // accepts the set, the set is empty, or no name could be matched; in the last two
            // cases the socket keeps the suites it already had.
            while (supportedSet.size() > 0) {
                try {
                    sslSocket.setEnabledCipherSuites(supportedSet.toArray(new String[supportedSet.size()]));
                    break;
                } catch (Throwable t) {
                    // The rejection is matched by text: a suite is dropped when its name appears,
                    // ignoring case, in the exception message. Example: with {A, B, C} and B
                    // unsupported, the message names B, B is removed and the next pass tries {A,
                    // C}.
                    String message = t.getMessage();
                    int sizeBefore = supportedSet.size();
                    for (String suite : supportedSet) {
                        if (message.toLowerCase().contains(suite.toLowerCase())) {
                            supportedSet.remove(suite);
                            System.out.printf("Cipher suite %s has been removed.%n", suite);
                            // Leaving the for-each right after remove avoids iterating a HashSet
                            // that was just changed, which would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                    // No name matched the message, so retrying with the same set would fail the
                    // same way again; stop instead of looping.
                    if (supportedSet.size() == sizeBefore) {
                        break;
                    }
                }
            }
        }
        // The same socket is returned; the createSocket overloads ignore this value and return
        // their own reference.
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Reports the filtered list rather than the underlying factory's defaults, so callers see
        // the names applyCipherSuites tries to enable.
        List<String> cipherSuites = getFilteredCipherSuites();

        return cipherSuites.toArray(new String[cipherSuites.size()]);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Same list as getDefaultCipherSuites, rebuilt on each call.
        List<String> cipherSuites = getFilteredCipherSuites();

        return cipherSuites.toArray(new String[cipherSuites.size()]);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        // Suites are set before the socket is returned, so they apply to the handshake that the
        // caller's first read, write or startHandshake begins.
        Socket socket = socketFactory.createSocket(host, port);

        applyCipherSuites(socket);

        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        Socket socket = socketFactory.createSocket(host, port, localHost, localPort);

        applyCipherSuites(socket);

        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        Socket socket = socketFactory.createSocket(host, port);

        applyCipherSuites(socket);

        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        Socket socket = socketFactory.createSocket(address, port, localAddress, localPort);

        applyCipherSuites(socket);

        return socket;
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one passed in.
        Socket newSocket = socketFactory.createSocket(socket, host, port, autoClose);
        applyCipherSuites(newSocket);

        return newSocket;
    }

    /**
     * Failures are only printed and the object is still returned, with protocol set to "TLS" and
     * socketFactory null after any failure.
     */
    public LegacyTlsSocketFactory() {
        try {
            initSslContext();
        } catch (final KeyManagementException e) {
            e.printStackTrace();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed catalogue of suite names, then keeps those starting with protocol. With
     * protocol "TLS", the SSL_-prefixed names are left out and the TLS_ ones, including the two
     * SCSV names, are returned in listing order. A fresh list is built on every call, so a caller
     * may modify the result without affecting others.
     */
    public List<String> getFilteredCipherSuites() {
        List<String> filteredCipherSuites = ValueHelper.listOfFive("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
                "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "SSL_DH_anon_WITH_DES_CBC_SHA",
                "SSL_DH_anon_WITH_RC4_128_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_RSA_WITH_NULL_MD5",
                "SSL_RSA_WITH_NULL_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "SSL_RSA_WITH_RC4_128_MD5",
                "SSL_RSA_WITH_RC4_128_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_DH_anon_WITH_AES_128_CBC_SHA",
                "TLS_DH_anon_WITH_AES_128_CBC_SHA256");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_DH_anon_WITH_AES_128_GCM_SHA256",
                "TLS_DH_anon_WITH_AES_256_CBC_SHA",
                "TLS_DH_anon_WITH_AES_256_CBC_SHA256",
                "TLS_DH_anon_WITH_AES_256_GCM_SHA384");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_ECDSA_WITH_NULL_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
                "TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDHE_RSA_WITH_NULL_SHA",
                "TLS_ECDHE_RSA_WITH_RC4_128_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                "TLS_ECDH_ECDSA_WITH_NULL_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
                "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_RSA_WITH_NULL_SHA",
                "TLS_ECDH_RSA_WITH_RC4_128_SHA",
                "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_anon_WITH_NULL_SHA",
                "TLS_ECDH_anon_WITH_RC4_128_SHA",
                "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_FALLBACK_SCSV",
                "TLS_PSK_WITH_3DES_EDE_CBC_SHA",
                "TLS_PSK_WITH_AES_128_CBC_SHA",
                "TLS_PSK_WITH_AES_256_CBC_SHA");
        ValueHelper.addFourStrings(filteredCipherSuites,
                "TLS_PSK_WITH_RC4_128_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_128_GCM_SHA256");
        // The last four names are added one at a time rather than through the grouped helper
        // calls.
        filteredCipherSuites.add("TLS_RSA_WITH_AES_256_CBC_SHA");
        filteredCipherSuites.add("TLS_RSA_WITH_AES_256_CBC_SHA256");
        filteredCipherSuites.add("TLS_RSA_WITH_AES_256_GCM_SHA384");
        filteredCipherSuites.add("TLS_RSA_WITH_NULL_SHA256");

        // Keep only the suites whose name starts with the selected protocol prefix.
        List<String> arrayList = new ArrayList<String>();
        // startsWith is case-sensitive, so a protocol of "tls" would match nothing and yield an
        // empty list.
        for (int i = 0; i < filteredCipherSuites.size(); i++) {
            if (filteredCipherSuites.get(i).startsWith(protocol)) {
                arrayList.add(filteredCipherSuites.get(i));
            }
        }


        return arrayList;
    }

    /**
     * Initialising with a null KeyStore makes the factory use the platform's default trust store;
     * the first X509TrustManager among its managers is returned.
     */
    private static X509TrustManager findDefaultTrustManager() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (final KeyStoreException e) {
            // Rewrapping limits the checked exceptions to the two that initSslContext declares and
            // the constructor catches.
            throw new KeyManagementException(e);
        }
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyManagementException("No default X509TrustManager available");
    }

    /**
     * Order matters: protocol is set first so getFilteredCipherSuites can use it, and
     * socketFactory is taken only after the context is initialised.
     */
    public void initSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        protocol = "TLS";

        sslContext = SSLContext.getInstance(protocol);

        final X509TrustManager defaultTrustManager = findDefaultTrustManager();

        // No key managers are passed, so these sockets present no client certificate; the single
        // trust manager wraps the default one.
        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                // Prints before delegating, so every chain is logged whether or not it passes; a
                // CertificateException from the default manager propagates and rejects the chain.
                System.out.printf("[CLIENT] chain = %s, authType = %s%n", Arrays.toString(chain), authType);
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                System.out.printf("[SERVER] chain = %s, authType = %s%n", Arrays.toString(chain), authType);
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports the default manager's accepted issuers unchanged.
                return defaultTrustManager.getAcceptedIssuers();
            }
        } }, new SecureRandom());

        socketFactory = sslContext.getSocketFactory();
    }
}
