package com.sohu.lib.net.parse;

import android.graphics.BitmapFactory;

import com.sohu.lib.net.request.ImageRequest;
import com.sohu.lib.net.request.NetworkResponse;

/**
 * Decodes the response data to a Bitmap, subsampled towards the request's target size.
 */
public class ImageParser implements ResultParser {

	private final ImageRequest request;

	public ImageParser(ImageRequest request) {
		this.request = request;
	}

	/**
	 * With a target width and height above 0, the largest power of two that keeps both sides at
	 * or above them is the sample size; otherwise the full size is decoded. Null when there is no
	 * data or it does not decode.
	 */
	@Override
	public Object parse(NetworkResponse response, String body) {
		byte[] data = response.data;
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		int width = request.getWidth();
		int height = request.getHeight();
		if (width > 0 && height > 0) {
			// Only the size goes into outWidth and outHeight; no pixels are allocated. If the
			// bounds do not decode, outWidth is -1 and the sample size stays 1.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			// Example: a 200x100 image with a 50x25 target doubles to 2, then to 4, giving 50x25.
			// A factor of 8 would give 25x12, below the target.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			// Must be reset, or the second decode would also return only the bounds and give null.
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
