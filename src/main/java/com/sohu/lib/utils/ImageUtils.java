package com.sohu.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers.
 */
public class ImageUtils {

	/**
	 * The decoded bitmap, or null when the file does not decode.
	 */
	public static Bitmap getBitmapFromFile(File file) {
		// Decodes at full size, with no subsampling.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
