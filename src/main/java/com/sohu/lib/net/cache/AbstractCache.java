/*
 * Base for the disk caches. The constructor resolves a named subdirectory under the shared root
 * from CacheConstants once and keeps it in mCacheDirectory for subclasses. The last-modified
 * comparator sorts files oldest first, so eviction loops delete from the front.
 */
package com.sohu.lib.net.cache;

import java.io.File;
import java.util.Comparator;

public abstract class AbstractCache implements DataCache {

	protected final File mCacheDirectory;
	
	public AbstractCache(String cacheDirName) {
		mCacheDirectory = getCacheDir(cacheDirName);
	}
	
	/** 0.4 */
	public static final float RATE_TO_REMOVE_WHEN_OVER_MAX = .4F;

	/**
	 * Returns null when the root is null, which happens if CacheConstants.initiateDirectory has
	 * not run or found no external directory. Otherwise it creates the subdirectory if it is
	 * missing.
	 */
	public File getCacheDir(String dirName) {
		File baseCacheDir = CacheConstants.getRootCacheDir();
		if (baseCacheDir == null) {
			return null;
		}
		File cacheDir = new File(CacheConstants.getRootCacheDir(), dirName);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public static class FileLastModifySort implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			if (f1.lastModified() > f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() == f2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
