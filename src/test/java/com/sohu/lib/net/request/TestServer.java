/*
 * Runs an in-process HTTP server for the request tests and lets a test inspect and steer it.
 * handle counts each request by path, may block on that path's latch, and then writes an error, a
 * stored PNG or an echo. Tests build addresses with url, register images with putImage, and call
 * hold then release to keep a request in flight; stop opens every latch before shutting down.
 * waitUntil drives the Robolectric main looper so that callbacks posted there reach a Recorder,
 * whose done turns true on success, failure or cancellation.
 */
package com.sohu.lib.net.request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.request.listener.ImageResponseListener;
import com.sohu.lib.net.util.ErrorType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server on 127.0.0.1 for the tests: /error* answers 500, a path given a PNG serves
 * it, and any other path echoes "METHOD query body". It counts the hits of each path; a held path
 * answers only once released.
 */
public class TestServer {

	private final HttpServer server;
	/**
	 * Keys are the request path without its query. Server threads write these maps while the test
	 * thread reads them, so they are concurrent maps.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back, so parallel servers never
		// clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// A cached pool gives each request its own thread, so one held path does not stop other
		// paths from being answered.
		server.setExecutor(executor);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The hit is counted before waiting on the gate, so hits already includes a request that
		// is still held.
		hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
		CountDownLatch gate = gates.get(path);
		try {
			if (gate != null) {
				// The timeout's result is ignored: a gate never released delays the answer by 10
				// seconds and then the request is served anyway.
				gate.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		byte[] out = images.get(path);
		int status = 200;
		// The /error prefix wins even over a registered image, so "/error.png" answers 500.
		if (path.startsWith("/error")) {
			status = 500;
			out = "failed".getBytes("UTF-8");
		} else if (out == null) {
			// For example, POST /x?id=2 with body "hi" echoes "POST id=2 hi". With no query,
			// getRawQuery returns null and the echo contains the text "null".
			out = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().add("X-Test", "yes");
		// The exact length is sent up front, so the body is written as one fixed-length response.
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public int hits(String path) {
		AtomicInteger count = hits.get(path);
		return count == null ? 0 : count.get();
	}

	public void putImage(String path, int width, int height) {
		// A new ARGB_8888 bitmap is blank, so this encodes a plain PNG of the given size, served
		// only at that exact path.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		images.put(path, png.toByteArray());
	}

	public void hold(String path) {
		// handle looks up the gate once when a request arrives, so hold must come before that
		// request. A new call replaces any earlier latch.
		gates.put(path, new CountDownLatch(1));
	}

	public void release(String path) {
		// hold must have been called for this path first, since gates.get returns null otherwise.
		gates.get(path).countDown();
	}

	public void stop() {
		// Opening every latch first lets held handlers finish at once instead of waiting out their
		// 10-second timeout.
		gates.values().forEach(CountDownLatch::countDown);
		server.stop(0);
		executor.shutdown();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Idles the main looper, where the pools deliver their callbacks, until done or 10 seconds.
	 */
	public static void waitUntil(BooleanSupplier done) {
		// fail throws an AssertionError, which ends the loop and the test after about 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// Runs tasks queued on the paused main looper, which is where listener callbacks
			// arrive.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Records what a data or image listener is told.
	 */
	public static class Recorder implements DataResponseListener, ImageResponseListener {
		public volatile Object result;
		public volatile boolean fromCache;
		public volatile ErrorType error;
		public volatile boolean failed;
		public volatile boolean cancelled;
		public volatile boolean onMainThread;

		/**
		 * Each callback writes its done flag last. Because the fields are volatile, once done sees
		 * result or failed, the values written before it (fromCache, onMainThread, error) are
		 * visible too.
		 */
		public boolean done() {
			return result != null || failed || cancelled;
		}

		@Override
		public void onSuccess(Object response, boolean isFromCache) {
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			fromCache = isFromCache;
			result = response;
		}

		@Override
		public void onSuccess(Bitmap response, boolean isFromCache) {
			onSuccess((Object) response, isFromCache);
		}

		@Override
		public void onCancelled() {
			cancelled = true;
		}

		@Override
		public void onFailure(ErrorType errorType) {
			error = errorType;
			failed = true;
		}

		@Override
		public void onFailure() {
			failed = true;
		}
	}
}
