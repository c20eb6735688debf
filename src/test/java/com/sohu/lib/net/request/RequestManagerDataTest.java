/*
 * Drives RequestManager's data requests end to end against a local TestServer, with a parser that
 * puts "parsed " in front of the body. The cases cover async delivery on the main thread, the disk
 * cache with a short expiry both online and with no active network, failure from an invalid URL
 * and from an error status, the synchronous call, and cancelling by abort or by request. Each
 * async case waits on a Recorder until its listener has been called.
 */
package com.sohu.lib.net.request;

import static com.sohu.lib.net.request.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sohu.lib.net.cache.DefaultCache;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.TestServer.Recorder;
import com.sohu.lib.net.util.ErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerDataTest {

	private static final ResultParser PARSER = (response, body) -> "parsed " + body;

	private TestServer server;
	private RequestManager manager;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		RequestManager.initiate(context);
		manager = new RequestManager();
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DataRequest request(String path, String name, String value, boolean needCache) {
		DataRequest request = new DataRequest(server.url(path), DataRequest.GET);
		request.addQueryParam(name, value);
		request.setResultParser(PARSER);
		request.setNeedCache(needCache);
		return request;
	}

	private Recorder start(DataRequest request) {
		Recorder recorder = new Recorder();
		manager.startDataRequestAsync(request, recorder);
		waitUntil(recorder::done);
		return recorder;
	}

	@Test
	public void asyncRequestDeliversParsedBodyWithItsParametersOnMainThread() {
		Recorder first = start(request("/data", "q", "a b&c", false));
		// The echoed query shows the parser received the raw body, with the space turned into '+'
		// and the '&' inside the value escaped as %26.
		assertEquals("parsed GET q=a+b%26c ", first.result);
		assertFalse(first.fromCache);
		assertTrue(first.onMainThread);

		Recorder second = start(request("/data", "q", "other", false));
		assertEquals("parsed GET q=other ", second.result);
		// Different parameters give different cache keys and needCache is off, so both requests
		// reach the server.
		assertEquals(2, server.hits("/data"));
	}

	@Test
	public void diskCacheAnswersRepeatsServesExpiredOfflineAndRefetchesExpiredOnline() throws Exception {
		DefaultCache shortCache = new DefaultCache();
		shortCache.setExpiredTimeInSeconds(2);
		Recorder fromNet = new Recorder();
		// The fetch goes through shortCache, and the next request with needCache on is answered
		// from the entry it saved, without a second hit.
		manager.startDataRequestAsync(request("/cached", "k", "v", false), fromNet, PARSER, shortCache);
		waitUntil(fromNet::done);
		assertFalse(fromNet.fromCache);

		Recorder repeat = start(request("/cached", "k", "v", true));
		assertEquals("parsed GET k=v ", repeat.result);
		assertTrue(repeat.fromCache);
		assertEquals(1, server.hits("/cached"));

		// Sleeping past the 2-second expiry and then removing the active network shows that an
		// expired entry is still served while offline.
		Thread.sleep(2100);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Recorder offline = start(request("/cached", "k", "v", true));
		assertTrue(offline.fromCache);
		assertEquals("parsed GET k=v ", offline.result);
		assertEquals(1, server.hits("/cached"));

		// With the network back, the expired entry is fetched again, which makes the second hit.
		shadowOf(cm).setActiveNetworkInfo(online);
		Recorder expired = start(request("/cached", "k", "v", true));
		assertFalse(expired.fromCache);
		assertEquals(2, server.hits("/cached"));
	}

	@Test
	public void invalidUrlAndServerErrorEndInFailure() {
		Recorder invalid = new Recorder();
		DataRequest noHost = new DataRequest("not a url", DataRequest.GET);
		// A URL that does not parse fails before the call returns, so this case needs no waiting.
		manager.startDataRequestAsync(noHost, invalid, PARSER, false);
		assertEquals(ErrorType.ERROR_CLIENT_PARAM_INVALID, invalid.error);

		Recorder error = start(request("/error", "k", "v", false));
		assertEquals(ErrorType.ERROR_DEFAULT_NET_FAILED, error.error);
		assertNull(error.result);
	}

	@Test
	public void syncRequestReturnsBodyOrNull() {
		// The sync call returns the unparsed body, and null instead of throwing for a URL with no
		// host or an error status.
		assertEquals("GET k=v ", manager.startDataRequestSync(request("/sync", "k", "v", false)));
		assertNull(manager.startDataRequestSync(new DataRequest("http://", DataRequest.GET)));
		assertNull(manager.startDataRequestSync(request("/error", "k", "v", false)));
	}

	@Test
	public void cancelledRequestsDeliverNoBody() {
		Recorder[] recorders = new Recorder[3];
		for (int i = 0; i < recorders.length; i++) {
			recorders[i] = new Recorder();
			manager.startDataRequestAsync(request("/cancel", "i", "" + i, false), recorders[i]);
		}
		// abort returns true, and each queued request still reports to its listener, marked
		// cancelled and with no result.
		assertTrue(manager.abort());
		for (Recorder recorder : recorders) {
			waitUntil(recorder::done);
			assertTrue(recorder.cancelled);
			assertNull(recorder.result);
		}

		Recorder cancelled = new Recorder();
		Recorder kept = new Recorder();
		DataRequest toCancel = request("/one", "k", "v", false);
		manager.startDataRequestAsync(toCancel, cancelled);
		manager.startDataRequestAsync(request("/two", "k", "v", false), kept);
		// Cancelling one request leaves the request started after it to finish normally.
		manager.cancelDataRequest(toCancel);
		waitUntil(() -> cancelled.done() && kept.done());
		assertTrue(cancelled.cancelled);
		assertNull(cancelled.result);
		assertEquals("parsed GET k=v ", kept.result);
	}
}
