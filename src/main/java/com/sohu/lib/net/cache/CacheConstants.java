/*
 * Holds process-wide cache state that initiateDirectory sets: the Context and the root directory,
 * which is the app's external files directory. AbstractCache reads the root in its constructor, so
 * initiation must happen before any cache is built. A null root leaves every cache with a null
 * directory.
 */
package com.sohu.lib.net.cache;

import android.content.Context;

import com.sohu.lib.net.util.HttpLog;

import java.io.File;

public class CacheConstants {

	public static final String DEFAULT_DATA_CACHE_DIR = "DATACACHE";
	public static final String DEFAULT_IMAGE_CACHE_DIR = "IMAGE";

	public static final int MB = 1024 * 1024;

	private static File rootCacheDir;

	private static Context context;

	/**
	 * The context is stored even when no external directory is found, so getContext still serves
	 * DefaultCache's network check.
	 */
	public static void initiateDirectory(Context context) {
		CacheConstants.context = context;

		rootCacheDir = getAppSdcardCacheDir(context);
		if (rootCacheDir == null) {
			HttpLog.debug("sd card may not exists");
		} else if (!rootCacheDir.exists()) {
			rootCacheDir.mkdirs();
		}
	}

	/**
	 * The app's external files directory, created if missing; null if unavailable.
	 */
	protected static File getAppSdcardCacheDir(Context context) {
		File appSdcardCacheDir = context.getExternalFilesDir(null);
		if (appSdcardCacheDir == null) {
			return null;
		}
		HttpLog.debug("externalFileDirs  is : "
				+ appSdcardCacheDir.getAbsolutePath());
		if (!appSdcardCacheDir.exists()) {
			if (!appSdcardCacheDir.mkdirs()) {
				HttpLog.debug("Unable to create external cache directory");
				return null;
			}
		}
		return appSdcardCacheDir;
	}

	public static Context getContext() {
		return context;
	}

	public static File getRootCacheDir() {
		return rootCacheDir;
	}
}
