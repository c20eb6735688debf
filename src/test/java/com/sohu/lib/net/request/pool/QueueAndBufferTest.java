/*
 * Tests three pooling parts on their own: a bounded LIFO queue that reports refused entries to a
 * callback, an image request pool whose prepare queue is already full, and a byte array pool with
 * a size limit.
 */
package com.sohu.lib.net.request.pool;

import static com.sohu.lib.net.request.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sohu.lib.common.task.manager.LIFOBlockingQueue;
import com.sohu.lib.net.request.ImageRequest;
import com.sohu.lib.net.request.TestServer.Recorder;
import com.sohu.lib.net.util.ByteArrayPool;
import com.sohu.lib.net.util.ErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueAndBufferTest {

	@Test
	public void lifoQueueHandsOutNewestFirstAndReportsRefusedEntries() throws InterruptedException {
		LIFOBlockingQueue queue = new LIFOBlockingQueue(2);
		List<Object> refused = new ArrayList<Object>();
		queue.setQueueFull(refused::add);
		assertTrue(queue.offer("old"));
		assertTrue(queue.offer("new"));
		// At capacity 2 the third offer is refused and handed to the full callback rather than
		// evicting an entry.
		assertFalse(queue.offer("late"));
		assertEquals("[late]", refused.toString());
		assertTrue(queue.contains("old"));
		assertEquals("new", queue.poll(1, TimeUnit.SECONDS));
		assertEquals("old", queue.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void fullImageQueueEndsInFailure() {
		ImageRequestPool pool = new ImageRequestPool(RuntimeEnvironment.getApplication());
		for (int i = 0; i < DataRequestPool.MAX_PREPARE_NUM; i++) {
			// Placeholder strings fill the prepare queue to MAX_PREPARE_NUM, so the next task
			// cannot be queued. Its address is never fetched, and the listener must get
			// ERROR_DEFAULT_NET_FAILED.
			pool.mHttpPrepareQueue.offer("queued " + i);
		}
		Recorder recorder = new Recorder();
		pool.addTask(new ImageRequest("http://127.0.0.1/none.png"), recorder, null, null, false);
		waitUntil(recorder::done);
		assertEquals(ErrorType.ERROR_DEFAULT_NET_FAILED, recorder.error);
	}

	@Test
	public void byteArrayPoolReusesReturnedBuffersAndTrimsOldest() {
		ByteArrayPool pool = new ByteArrayPool(150);
		byte[] first = pool.getBuf(100);
		pool.returnBuf(first);
		// A returned 100-byte buffer is large enough for a 50-byte request, so it is handed out
		// again.
		assertSame(first, pool.getBuf(50));

		byte[] second = new byte[100];
		// With a limit of 150, returning first and then second holds 200 bytes. The older one,
		// first, is dropped, so the next 100-byte request gets second and the one after gets a new
		// array.
		pool.returnBuf(first);
		pool.returnBuf(second);
		assertSame(second, pool.getBuf(100));
		assertNotSame(first, pool.getBuf(100));
	}
}
