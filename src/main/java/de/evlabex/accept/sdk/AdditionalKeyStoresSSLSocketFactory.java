/*
 * Socket factory whose TLS context trusts a server chain when the system's default trust store or
 * any given key store accepts it. The constructor builds that context once, around a single
 * AdditionalTrustManager, and both createSocket overloads draw their sockets from it. The layered
 * overload also runs the superclass's hostname verifier. getSslContext hands the same context to
 * code that needs it outside this factory.
 */
package de.evlabex.accept.sdk;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An Apache SSLSocketFactory whose sockets' trust covers the given key stores beside the system's default
 * trust store: a server chain is accepted when any of them trusts it.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

    /**
     * Built once in the constructor and shared by every socket this factory creates.
     */
    private final SSLContext sslContext;

    /**
     * The superclass is built with the default trust store (its KeyStore constructor is the one
     * Android's and Apache's versions share); the sockets come from a context that also trusts
     * the given stores.
     */
    public AdditionalKeyStoresSSLSocketFactory(KeyStore[] keyStores)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);
        this.sslContext = createContext(keyStores);
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket; no hostname check is made here.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an existing socket. The verifier throws IOException on a host mismatch, so a
        // socket is returned only when the check passes or there is no verifier.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        if (getHostnameVerifier() != null) {
            getHostnameVerifier().verify(host, sslSocket);
        }
        return sslSocket;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    private static SSLContext createContext(KeyStore[] keyStores) throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        // Null key managers mean no client certificate is offered; a null SecureRandom lets the
        // platform pick one.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new AdditionalTrustManager(keyStores)}, null);
        return context;
    }

    /**
     * Asks the default trust manager first, then one for each given store.
     */
    static class AdditionalTrustManager implements X509TrustManager {

        private final List<X509TrustManager> managers = new ArrayList<>();

        AdditionalTrustManager(KeyStore[] keyStores) throws NoSuchAlgorithmException, KeyStoreException {
            List<KeyStore> stores = new ArrayList<>();
            // factory.init(null) loads the platform's default trust store, so the default manager
            // always comes first.
            stores.add(null); // the system's default trust store
            if (keyStores != null) {
                for (KeyStore store : keyStores) {
                    if (store != null) {
                        stores.add(store);
                    }
                }
            }
            // One factory per store, so each store gets its own manager, in the order the stores
            // were given.
            for (KeyStore store : stores) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        managers.add((X509TrustManager) tm);
                    }
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only against the first manager, the default store's.
            managers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The managers are tried in order and the first to accept ends the check. If all
            // reject, the last rejection is thrown; with no managers, a new CertificateException
            // is thrown.
            CertificateException last = null;
            for (X509TrustManager tm : managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            throw last != null ? last : new CertificateException("No trust manager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Union of every manager's issuers; an issuer found in several stores appears once per
            // store.
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager tm : managers) {
                for (X509Certificate c : tm.getAcceptedIssuers()) {
                    issuers.add(c);
                }
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
