/*
 * Tests RequestManager's image path against a TestServer that serves a 200x100 and a 40x40 image
 * and can hold requests open. The cases cover subsampling and the memory cache, the no-cache
 * variants, abort and cancel of queued requests, cache-only reads, and displayImage's placeholder,
 * scale type and fade-in. Holding the pool's threads on held URLs keeps later requests queued
 * until one of them is released.
 */
package com.sohu.lib.net.request;

import static com.sohu.lib.net.request.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.sohu.lib.net.cache.ImageCache;
import com.sohu.lib.net.request.TestServer.Recorder;
import com.sohu.lib.net.request.pool.RequestPoolFactory;
import com.sohu.lib.net.util.SohuImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerImageTest {

	private TestServer server;
	private RequestManager manager;

	@Before
	public void setUp() throws Exception {
		RequestManager.initiate(RuntimeEnvironment.getApplication());
		manager = new RequestManager();
		server = new TestServer();
		server.putImage("/a.png", 200, 100);
		server.putImage("/b.png", 40, 40);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void asyncImageIsSubsampledThenServedFromMemory() {
		String url = server.url("/a.png");
		Recorder recorder = new Recorder();
		// On a memory miss the call returns null and delivers later. For 200x100 asked at 50x25
		// the sample size grows to 4, since 200/8 is below 50, which decodes to exactly 50x25.
		assertNull(manager.startImageRequestAsync(url, 50, 25, recorder));
		waitUntil(recorder::done);
		Bitmap bitmap = (Bitmap) recorder.result;
		assertEquals(50, bitmap.getWidth());
		assertEquals(25, bitmap.getHeight());

		// The second call returns the same Bitmap at once from memory, so the server still has
		// only one hit.
		assertSame(bitmap, manager.startImageRequestAsync(url, 50, 25, new Recorder()));
		assertEquals(1, server.hits("/a.png"));

		for (int i = 0; i < 2; i++) {
			Recorder noCache = new Recorder();
			// The no-cache variant never answers from memory and fetches again each time, which
			// brings the count to three.
			assertNull(manager.startImageRequestAsyncNoCache(url, 50, 25, noCache));
			waitUntil(noCache::done);
			assertFalse(noCache.fromCache);
		}
		assertEquals(3, server.hits("/a.png"));
	}

	/** Holds both image threads and queues a marker, which the freed thread serves after later requests. */
	private Recorder holdThreadsAndQueueMarker() {
		server.hold("/held1");
		server.hold("/held2");
		manager.startImageRequestAsync(server.url("/held1"), 0, 0, new Recorder());
		manager.startImageRequestAsync(server.url("/held2"), 0, 0, new Recorder());
		// Both held URLs must have reached the server, so both requests are occupying threads
		// before the marker is queued.
		waitUntil(() -> server.hits("/held1") + server.hits("/held2") == 2);
		Recorder marker = new Recorder();
		// A separate manager queues the marker, so abort or cancel on this test's manager does not
		// touch it.
		new RequestManager().startImageRequestAsync(server.url("/b.png"), 0, 0, marker);
		return marker;
	}

	@Test
	public void abortStopsQueuedRequestsForAUrlLoadedOrMissedInCacheBefore() {
		String url = server.url("/a.png");
		Recorder first = new Recorder();
		manager.startImageRequestAsync(url, 0, 0, first);
		waitUntil(first::done);
		String missed = server.url("/missed.png");
		assertNull(manager.startImageRequestFromCacheOnlySyc(missed, new ImageCache()));

		Recorder marker = holdThreadsAndQueueMarker();
		Recorder again = new Recorder();
		manager.startImageRequestAsync(url, 30, 15, again);
		Recorder afterMiss = new Recorder();
		manager.startImageRequestAsync(missed, 0, 0, afterMiss);
		// again and afterMiss are still queued when abort runs. Once /held1 is released, the freed
		// thread serves the marker, and neither aborted request has reported by then.
		manager.abort();
		server.release("/held1");
		waitUntil(marker::done);
		assertFalse(again.done() || afterMiss.done());
	}

	@Test
	public void cancelImageRequestStopsTheQueuedRequest() {
		Recorder marker = holdThreadsAndQueueMarker();
		String url = server.url("/a.png");
		Recorder cancelled = new Recorder();
		manager.startImageRequestAsync(url, 0, 0, cancelled);
		// The request cancelled by URL has not reported by the time the marker, queued before it,
		// finishes.
		manager.cancelImageRequest(url);
		server.release("/held1");
		waitUntil(marker::done);
		assertFalse(cancelled.done());
		// An ImageRequest never equals a DataRequest with the same URL, even though DataRequest's
		// hash comes from that URL.
		assertFalse(new ImageRequest(url).equals(new DataRequest(url, DataRequest.GET)));
	}

	@Test
	public void cacheOnlyRequestReadsDiskThenMemory() {
		// The registered free space lets saveData write the bitmap to disk. The first read then
		// decodes it from disk, and a repeat with a null cache returns the same Bitmap from
		// memory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 20000, 20000);
		String url = server.url("/disk.png");
		ImageRequest request = new ImageRequest(url);
		NetworkResponse response = new NetworkResponse(null);
		response.setParsedData(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		new ImageCache().saveData(request, response);

		Bitmap fromDisk = manager.startImageRequestFromCacheOnlySyc(url, new ImageCache());
		assertEquals(30, fromDisk.getWidth());
		assertSame(fromDisk, manager.startImageRequestFromCacheOnlySyc(url, null));
		// A blank URL gives null, and none of the reads in this test reaches the server.
		assertNull(manager.startImageRequestFromCacheOnlySyc(" ", new ImageCache()));
		assertEquals(0, server.hits("/disk.png"));
	}

	@Test
	public void displayImageShowsPlaceholderThenOnlyTheLatestBitmap() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
		Bitmap placeholder = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		// The call returns at once with the placeholder shown, and the loaded image replaces it
		// later.
		manager.displayImage(server.url("/a.png"), view, placeholder);
		assertSame(placeholder, shown(view));
		assertEquals(ScaleType.CENTER_INSIDE, view.getScaleType());

		manager.displayImage(server.url("/b.png"), view, placeholder, 0, 0);
		// Waiting for imageViewRequests to empty makes sure no load for this view is still
		// pending, so the earlier /a.png load cannot replace /b.png afterwards.
		waitUntil(() -> shown(view) != placeholder && manager.imageViewRequests.isEmpty());
		assertEquals(40, shown(view).getWidth());
		assertEquals(ScaleType.FIT_XY, view.getScaleType());

		SohuImageView sohuView = new SohuImageView(RuntimeEnvironment.getApplication());
		// On a SohuImageView, the 200x100 image asked at 100x50 gets sample size 2 and is shown
		// with an animation.
		manager.displayImage(server.url("/a.png"), sohuView, null, 100, 50);
		waitUntil(() -> sohuView.getDrawable() != null);
		assertEquals(100, shown(sohuView).getWidth());
		assertFalse(shadowOf(sohuView).getAnimations().isEmpty());
	}

	@Test
	public void displayImageNoCacheLeavesNothingInMemory() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		manager.displayImageNoCache(server.url("/b.png"), view, null, 0, 0);
		waitUntil(() -> view.getDrawable() != null);
		assertEquals(40, shown(view).getWidth());
		ImageRequest request = new ImageRequest(server.url("/b.png"));
		// The L1 memory cache has no entry for the URL's cache key, yet the server was hit, so the
		// image came from the network.
		assertNull(RequestPoolFactory.getImageRequestPool().getImageFromL1Cache(request.getCacheKey()));
		assertTrue(server.hits("/b.png") > 0);
	}
}
