/*
 * Delivers an image result to an ImageView referenced only weakly. Each callback removes the
 * view's entry from the manager's imageViewRequests before anything else. On success, the bitmap
 * is shown with FIT_XY scaling, through an animation for SohuImageView, provided the view is still
 * reachable and still carries the same tag it had when the request was created.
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
final class ImageViewBitmapListenerAlt implements ImageResponseListener {

	private final WeakReference viewRef;
	private final String tag;

	private RequestManager manager;

	ImageViewBitmapListenerAlt(RequestManager manager, WeakReference viewRef,
							   String tag) {
		this.manager = manager;
		this.viewRef = viewRef;
		this.tag = tag;
	}

	@Override
	public final void onSuccess(Bitmap response, boolean isFromCache) {
		ImageView imageView = (ImageView) viewRef.get();
		manager.imageViewRequests.remove(imageView);

		// A view whose tag was cleared or replaced gets no bitmap, so a late result never
		// overwrites a newer image.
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
