/*
 * An X509TrustManager whose client and server checks return without throwing and whose
 * accepted-issuer list is empty, plus a static allowAllSSL that installs a default socket factory
 * for HttpsURLConnection across the process. allowAllSSL builds its trust managers once from the
 * platform's default TrustManagerFactory and caches them in a static field. On every call it
 * creates a fresh TLS SSLContext from them.
 */
package com.sohu.lib.net.util;

import com.sohu.lib.utils.LogUtils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPSTrustManager implements X509TrustManager {

    private static TrustManager[] trustManagers;
    private static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public boolean isClientTrusted(X509Certificate[] cert) {
        return true;
    }

    public boolean isServerTrusted(X509Certificate[] cert) {
        return true;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return EMPTY_CERTS;
    }

    public static void allowAllSSL() {
        SSLContext context = null;
        try {
            if (trustManagers == null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            }
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            // This replaces the default for HttpsURLConnection instances created afterwards
            // anywhere in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(e);
        } catch (KeyManagementException e) {
            LogUtils.e(e);
        } catch (KeyStoreException e) {
            LogUtils.e(e);
        }

    }
}
