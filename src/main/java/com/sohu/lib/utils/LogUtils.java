/*
 * Thin static wrappers over android.util.Log. Only the form that takes just a Throwable uses the
 * fixed TAG, with the throwable's string as the message.
 */
package com.sohu.lib.utils;

import android.util.Log;

/**
 * Log output of the library, through android.util.Log.
 */
public class LogUtils {

	private static final String TAG = "SohuLib";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
