/*
 * Delivers an image result to an ImageView held only through a WeakReference, so a pending request
 * does not keep the view alive. Both callbacks first remove the view's entry from the manager's
 * imageViewRequests. On success the bitmap is applied with FIT_XY scaling, animated for
 * SohuImageView, only if the view still exists and its tag equals the tag captured with the
 * request.
 */
package com.sohu.lib.net.request;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sohu.lib.net.request.listener.ImageResponseListener;
import com.sohu.lib.net.util.SohuImageView;

import java.lang.ref.WeakReference;

/**
 * a bridge to associate ImageRequest and destination ImageView
 */
final class ImageViewBitmapListener implements ImageResponseListener {

	private final WeakReference viewRef;
	private final String tag;

	private RequestManager manager;

	ImageViewBitmapListener(RequestManager manager, WeakReference viewRef,
			String tag) {
		this.manager = manager;
		this.viewRef = viewRef;
		this.tag = tag;
	}

	@Override
	public final void onSuccess(Bitmap response, boolean isFromCache) {
		ImageView imageView = (ImageView) viewRef.get();
		manager.imageViewRequests.remove(imageView);

		// A collected view, or one whose tag has changed since the request was made, receives
		// nothing.
		if (imageView == null || imageView.getTag() == null
				|| !imageView.getTag().equals(tag))
			return;
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (imageView instanceof SohuImageView) {
			((SohuImageView) imageView).setDisplayImageInAnimation(response);
		} else {
			imageView.setImageBitmap(response);
		}
	}

	@Override
	public final void onFailure() {
		ImageView imageView = (ImageView) viewRef.get();
		manager.imageViewRequests.remove(imageView);
	}
}
