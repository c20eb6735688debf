/*
 * An X509 trust manager that passes server certificate checks to the platform's default X509 trust
 * manager. The constructor looks it up once from a TrustManagerFactory initialised with a null
 * KeyStore, which selects the system default trust store. If none is found, or the factory throws,
 * systemManager stays null and every server check throws CertificateException. Client certificate
 * checks do nothing.
 */
package com.sohu.lib.net.request;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager  
{
	// Platform trust manager used to verify server certificates
	private final X509TrustManager systemManager;

	TrustAllManager(SSLSocketFactoryEx factory) {
		X509TrustManager found = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// The first X509TrustManager returned is used; any others are ignored.
			for (TrustManager manager : tmf.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			// no platform trust manager; server certificates will be rejected
		}
		systemManager = found;
	}

	@Override  
	public final void checkClientTrusted(X509Certificate[] chain, String authType){
	}  

	@Override  
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
		if (systemManager == null) {
			throw new CertificateException("No trust manager available");
		}
		systemManager.checkServerTrusted(chain, authType);
	}  

	@Override  
	public final X509Certificate[] getAcceptedIssuers() {  
		return null;  
	}
}
