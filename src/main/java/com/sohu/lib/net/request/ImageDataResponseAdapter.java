/*
 * Adapts the generic data callback to an ImageResponseListener for one ImageRequest. Success and
 * failure remove the request from the RequestManager's image requests, log it, then forward to the
 * listener if present. The success response is cast to Bitmap, so any other type throws
 * ClassCastException, and the ErrorType is dropped on failure.
 */
package com.sohu.lib.net.request;

import android.graphics.Bitmap;

import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.request.listener.ImageResponseListener;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.net.util.HttpLog;

final class ImageDataResponseAdapter implements DataResponseListener {

	private final ImageRequest request;
	private final ImageResponseListener listener;
	private RequestManager manager ;

	ImageDataResponseAdapter(RequestManager manager, ImageRequest request, ImageResponseListener listener) {
		this.manager = manager ;
		this.request = request;
		this.listener = listener;
	}

	@Override
	public final void onSuccess(Object httpResponse, boolean isFromCache) {
		manager.removeFromImageRequests(request);
		HttpLog.debug(request, "request " + request + " completed");
		if (listener != null) {
			listener.onSuccess((Bitmap)httpResponse, isFromCache);
		}
	}

	/**
	 * Cancellation neither unregisters the request nor notifies the listener.
	 */
	@Override
	public final void onCancelled() {

	}

	@Override
	public final void onFailure(ErrorType errorType) {
		manager.removeFromImageRequests(request);
		HttpLog.debug(request, "request " + request + " failed");
		if (listener != null) {
			listener.onFailure();
		}
	}
}
