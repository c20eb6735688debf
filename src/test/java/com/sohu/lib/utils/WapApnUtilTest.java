/*
 * Drives WapApnUtil's proxy lookup through Robolectric's shadow ConnectivityManager. activate
 * installs a connected NetworkInfo of a given type whose extra info carries the APN name. The
 * tests check that WAP APN names map to the matching proxy host on port 80 through both
 * getHttpHost and getHttpProxy. They also check that a non-WAP APN, a Wi-Fi network or no active
 * network gives null from both.
 */
package com.sohu.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The APN to proxy mapping only: nothing connects to the proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class WapApnUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void activate(int type, String apn) {
		// The arguments are subtype 0 and available true; only type and APN vary between calls.
		NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED);
		shadowOf(info).setExtraInfo(apn);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void apnNamesMapToTheirProxies() {
		// Three APN names share one proxy constant and ctwap uses another. "CMWAP" is upper case
		// while the others are lower case.
		String[][] apnToProxy = { { "CMWAP", WapApnUtil.CM_UNI_WAP_PROXY }, { "uniwap", WapApnUtil.CM_UNI_WAP_PROXY },
				{ "3gwap", WapApnUtil.CM_UNI_WAP_PROXY }, { "ctwap", WapApnUtil.CT_WAP_PROXY } };
		for (String[] pair : apnToProxy) {
			activate(ConnectivityManager.TYPE_MOBILE, pair[0]);
			assertEquals(pair[1], WapApnUtil.getHttpHost(context).getHostName());
			assertEquals(80, WapApnUtil.getHttpHost(context).getPort());
			Proxy proxy = WapApnUtil.getHttpProxy(context);
			assertEquals(Proxy.Type.HTTP, proxy.type());
			assertEquals(pair[1], ((InetSocketAddress) proxy.address()).getHostString());
		}
	}

	@Test
	public void otherApnWifiAndNoNetworkHaveNoProxy() {
		activate(ConnectivityManager.TYPE_MOBILE, "cmnet");
		assertNull(WapApnUtil.getHttpHost(context));
		assertNull(WapApnUtil.getHttpProxy(context));
		// Wi-Fi still gives null with a WAP APN name, so the network type is checked as well as
		// the name.
		activate(ConnectivityManager.TYPE_WIFI, "cmwap");
		assertNull(WapApnUtil.getHttpHost(context));
		assertNull(WapApnUtil.getHttpProxy(context));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network at all, both lookups still return null.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(WapApnUtil.getHttpHost(context));
		assertNull(WapApnUtil.getHttpProxy(context));
	}
}
