/*
 * Runs the same GET, POST and failure cases through BasicNetwork over both HurlStack and an
 * HttpClientStack from HttpClientFactory, against a local TestServer, to show that the two stacks
 * send and report requests alike. A second test checks that HTTPSTrustManager.allowAllSSL replaces
 * HttpsURLConnection's default socket factory.
 */
package com.sohu.lib.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sohu.lib.net.error.VolleyError;
import com.sohu.lib.net.util.HTTPSTrustManager;

import java.net.ServerSocket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private TestServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DataRequest request(String url, int method) {
		DataRequest request = new DataRequest(url, method);
		request.addQueryParam("name", "a value");
		return request;
	}

	private void assertFails(Network network, String url) {
		try {
			network.performRequest(request(url, DataRequest.GET), context);
			fail("no VolleyError for " + url);
		} catch (VolleyError expected) {
		}
	}

	@Test
	public void bothStacksFetchPostAndFailOnErrorStatusOrRefusedConnection() throws Exception {
		// Binding port 0 and then closing the socket leaves a local port with nothing listening,
		// so a connection there is refused.
		ServerSocket closed = new ServerSocket(0);
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		Network[] networks = { new BasicNetwork(new HurlStack()),
				new BasicNetwork(new HttpClientStack(HttpClientFactory.getHttpClient(context))) };
		for (Network network : networks) {
			NetworkResponse get = network.performRequest(request(server.url("/get?x=1"), DataRequest.GET), context);
			assertEquals(200, get.statusCode);
			// The echoed query shows the added parameter appended after the URL's own one with
			// '&', and its space encoded as '+'.
			assertEquals("GET x=1&name=a+value ", new String(get.data, "UTF-8"));
			assertEquals("yes", get.headers.get("X-test"));

			NetworkResponse post = network.performRequest(request(server.url("/post"), DataRequest.POST), context);
			// For a POST the server sees no query, echoed as null, and the parameters arrive as
			// the body.
			assertEquals("POST null name=a+value", new String(post.data, "UTF-8"));

			// An error status and a refused connection must both end in VolleyError rather than a
			// returned response.
			assertFails(network, server.url("/error"));
			assertFails(network, refused);
		}
	}

	@Test
	public void allowAllSslInstallsNewDefaultSocketFactory() {
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HTTPSTrustManager.allowAllSSL();
		assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}
}
