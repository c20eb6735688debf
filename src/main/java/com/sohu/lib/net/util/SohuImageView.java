package com.sohu.lib.net.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * An ImageView that can show a loaded bitmap with a short fade-in.
 */
public class SohuImageView extends ImageView {

	private static final long FADE_IN_MILLIS = 300;

	public SohuImageView(Context context) {
		super(context);
	}

	public SohuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the bitmap at once.
	 */
	public void setDisplayImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * Shows the bitmap, fading it in.
	 */
	public void setDisplayImageInAnimation(Bitmap bitmap) {
		// The bitmap is set first, so the fade starts the new image at alpha 0.
		setImageBitmap(bitmap);
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(FADE_IN_MILLIS);
		startAnimation(fadeIn);
	}
}
