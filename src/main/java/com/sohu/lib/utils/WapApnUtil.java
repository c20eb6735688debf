/*
 * Maps the APN name of the active mobile connection, read from NetworkInfo's extra info, to a
 * fixed carrier WAP gateway on port 80, or null when none applies. Both methods run the same
 * lookup: one builds an Apache HttpHost, the other an HTTP-type java.net.Proxy. They share only
 * the constants and keep no state.
 */
package com.sohu.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.http.HttpHost;

public class WapApnUtil {
	public static final String CM_WAP = "cmwap";
	public static final String UNI_WAP = "uniwap";
	public static final String UNI_3G_WAP = "3gwap";
	public static final String CT_WAP = "ctwap";
	/**
	 * Gateway shared by the cmwap, uniwap and 3gwap APNs.
	 */
	public static final String CM_UNI_WAP_PROXY = "10.0.0.172";
	public static final String CT_WAP_PROXY = "10.0.0.200";
	public static final int DEFAULT_PORT = 80;


	/**
	 * 获取Proxy
	 */
	public static HttpHost getHttpHost(Context context) {
		if (context == null) {
			return null;
		}

		HttpHost proxy = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A missing, disconnected or Wi-Fi network leaves the proxy null, so callers connect
		// directly.
		if (ni != null && ni.isConnected() && ni.getType() != ConnectivityManager.TYPE_WIFI) {
			String extraInfo = ni.getExtraInfo();
			if (StringUtils.isNotBlank(extraInfo)) {
				if (extraInfo.equalsIgnoreCase(CM_WAP)) {
					proxy = new HttpHost(CM_UNI_WAP_PROXY, DEFAULT_PORT);
				} else if (extraInfo.equalsIgnoreCase(UNI_WAP) || extraInfo.equalsIgnoreCase(UNI_3G_WAP)) {
					proxy = new HttpHost(CM_UNI_WAP_PROXY, DEFAULT_PORT);
				} else if (extraInfo.equalsIgnoreCase(CT_WAP)) {
					proxy = new HttpHost(CT_WAP_PROXY, DEFAULT_PORT);
				}
			}
		}

		return proxy;
	}

	public static Proxy getHttpProxy(Context context) {
		if (context == null) {
			return null;
		}

		Proxy proxy = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Same checks as getHttpHost, so both methods pick the same gateway for a given network.
		if (ni != null && ni.isConnected() && ni.getType() != ConnectivityManager.TYPE_WIFI) {
			String extraInfo = ni.getExtraInfo();
			if (StringUtils.isNotBlank(extraInfo)) {
				if (extraInfo.equalsIgnoreCase(CM_WAP)) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(CM_UNI_WAP_PROXY, DEFAULT_PORT));
				} else if (extraInfo.equalsIgnoreCase(UNI_WAP) || extraInfo.equalsIgnoreCase(UNI_3G_WAP)) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(CM_UNI_WAP_PROXY, DEFAULT_PORT));
				} else if (extraInfo.equalsIgnoreCase(CT_WAP)) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(CT_WAP_PROXY, DEFAULT_PORT));
				}
			}
		}

		return proxy;
	}
}
