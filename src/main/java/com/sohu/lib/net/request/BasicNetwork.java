/*
 * Sends a DataRequest through the HttpStack it was built with, reads the whole response entity
 * into a byte array, and returns it with the status code and headers as a NetworkResponse. The
 * read borrows a 1024-byte buffer from a ByteArrayPool and hands it back afterwards, so buffers
 * are reused from one call to the next. A failed read and a status outside 200-299 both end in the
 * unchecked VolleyError.
 */
package com.sohu.lib.net.request;

import android.content.Context;

import com.sohu.lib.net.error.VolleyError;
import com.sohu.lib.net.util.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Runs a request through an HttpStack and reads the whole answer into a NetworkResponse.
 */
public class BasicNetwork implements Network {

	/**
	 * Total size of the read buffers kept for reuse.
	 */
	private static final int POOL_SIZE_LIMIT = 4096;
	private static final int BUFFER_SIZE = 1024;

	private final HttpStack stack;
	private final ByteArrayPool pool = new ByteArrayPool(POOL_SIZE_LIMIT);

	public BasicNetwork(HttpStack stack) {
		this.stack = stack;
	}

	/**
	 * A status outside 200-299, or a failed read, throws VolleyError.
	 */
	@Override
	public NetworkResponse performRequest(DataRequest request, Context mContext) {
		// No extra headers are sent, since the map handed to the stack is always new and empty.
		HttpResponse httpResponse = stack.performRequest(request, new HashMap<String, String>(), mContext);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		byte[] data;
		try {
			// The body is read before the status check, so an error response's entity is drained
			// and its stream closed before VolleyError is thrown.
			data = entityToBytes(httpResponse.getEntity());
		} catch (IOException e) {
			throw new VolleyError(e);
		}
		if (statusCode < 200 || statusCode > 299) {
			throw new VolleyError("status " + statusCode + " for " + request.getUrlWithQueryString());
		}
		// A HashMap, since DefaultCache serializes the response.
		HashMap<String, String> headers = new HashMap<String, String>();
		// A header name that appears more than once keeps only its last value, because put
		// overwrites.
		for (Header header : httpResponse.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		return new NetworkResponse(statusCode, data, headers, false);
	}

	private byte[] entityToBytes(HttpEntity entity) throws IOException {
		if (entity == null) {
			return new byte[0];
		}
		InputStream in = entity.getContent();
		// Returning the buffer in finally keeps it available to later calls even when a read
		// throws.
		byte[] buffer = pool.getBuf(BUFFER_SIZE);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} finally {
			pool.returnBuf(buffer);
			in.close();
		}
	}
}
