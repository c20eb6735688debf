/*
 * Builds a new DefaultHttpClient on each call, with 15-second connect and socket timeouts set on
 * one HttpParams object that both the connection manager and the client use. It registers http on
 * port 80 and, when building the SSL socket factory succeeds, https on port 443. If that step
 * fails, the error is logged and the client is returned without an https scheme.
 * ThreadSafeClientConnManager lets one client serve requests from several threads at once.
 */
package com.sohu.lib.net.request;

import android.content.Context;

import com.sohu.lib.net.util.HttpLog;
import com.sohu.lib.utils.WapApnUtil;

import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the Apache HttpClient that HttpClientStack runs on.
 */
public class HttpClientFactory {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * http on plain sockets, https on SSLSocketFactoryEx, a thread-safe connection manager, and
	 * the WAP proxy of the active APN when it has one.
	 */
	public static HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and a null password creates an empty key store instead of
			// reading one.
			trustStore.load(null, null);
			registry.register(new Scheme("https", new SSLSocketFactoryEx(trustStore), 443));
		} catch (Exception e) {
			HttpLog.error(e);
		}
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		client.addRequestInterceptor(new EmptyRequestInterceptor());
		client.addResponseInterceptor(new EmptyResponseInterceptor());
		// The proxy is set in the client's own params, so it applies to every request this client
		// runs.
		HttpHost proxy = WapApnUtil.getHttpHost(context);
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		return client;
	}
}
