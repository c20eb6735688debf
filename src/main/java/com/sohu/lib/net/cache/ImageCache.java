/*
 * Caches decoded Bitmaps on disk as PNG files named from the request's cache key, under IMAGE or a
 * caller-chosen subdirectory. saveData trims first, then writes only when the parsed data is a
 * Bitmap and at least 10 MB of external storage is free. loadLocalData decodes the file back into
 * a Bitmap. Eviction runs when the directory exceeds 100 MB or free space drops below 10 MB, and
 * deletes the oldest files until about 40% of the directory's bytes are freed.
 */
package com.sohu.lib.net.cache;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.util.HttpLog;
import com.sohu.lib.utils.FileUtils;
import com.sohu.lib.utils.ImageUtils;
import com.sohu.lib.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageCache extends AbstractCache {

	/**
	 * file cache's max size:100M
	 */
	public static final int IMAGE_CACHE_SIZE = CacheConstants.MB * 100;
	public static final String IMAGE_FILE_EXT = ".ich";
	private static String imageFileSuffix = ".ich";
	/**
	 * Static, so it is shared by instances over any directory: while one directory is being
	 * trimmed, a trim of another directory is skipped.
	 */
	private static AtomicBoolean reducingSize = new AtomicBoolean(false);

	public ImageCache() {
		super(CacheConstants.DEFAULT_IMAGE_CACHE_DIR);
	}

	public ImageCache(String cacheDir) {
		super(cacheDir);
	}

	@Override
	public CacheReturnData loadLocalData(DataRequest request) {
		CacheReturnData returnData = new CacheReturnData();
		HttpLog.debug(request, "use ImageCacheListener to read data");
		Bitmap bitmap = getCacheByKey(request.getCacheKey());
		if(bitmap == null) {
			HttpLog.debug(request, "no cache, getting from net");
			returnData.setSuccess(false);
		} else {
			HttpLog.debug(request, "data get from cache success");
			returnData.setData(bitmap);
			returnData.setSuccess(true);
			returnData.setOriginalData(false);
		}
		return returnData;
	}

	@Override
	public void saveData(DataRequest request, NetworkResponse networkResponse) {
		// Trimming runs even when nothing will be written.
		reduceSizeIfRequired();
		Object parsedData = networkResponse.getParsedData();
		if(parsedData == null) {
			return;
		}

		// Parsed data that is not a Bitmap is not stored.
		if (parsedData instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) parsedData;
			saveBitmap(bitmap, request.getCacheKey());
		}
	}

	private boolean saveBitmap(Bitmap bitmap, String cacheKey) {
		if (StringUtils.isBlank(cacheKey)){
			HttpLog.debug("cacheKey is blank!!!");
			return false;
		}

		File f = getFileForKey(cacheKey);
		if (bitmap == null || f == null || StringUtils.isBlank(f.getAbsolutePath())) {
			return false;
		}
		// With less than 10 MB free, nothing is written and false is returned.
		int requiredAvailableSize = 10 * CacheConstants.MB;
		if (requiredAvailableSize <= getAvailableStorageSize()
				&& f != null) {
			// A zero-length file is deleted so the bitmap is written afresh. A non-empty file
			// counts as already cached, and its timestamp is refreshed so eviction treats it as
			// recently used.
			if (f.length() == 0) {
				f.delete();
			}
			if (f.exists()) {
				f.setLastModified(System.currentTimeMillis());
				return false;
			}
			OutputStream fOutputStream = null;
			try {
				FileUtils.makeDIRAndCreateFile(f.getPath());
				fOutputStream = new FileOutputStream(f);
				// The true result is delivered after the finally block has flushed and closed the
				// stream.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOutputStream);
				return true;
			} catch (IOException e) {
				HttpLog.error(e);
			} finally {
				try {
					if (fOutputStream != null) {
						fOutputStream.flush();
						fOutputStream.close();
						fOutputStream = null;
					}
				} catch (IOException e) {
					HttpLog.error(e);
				}
			}
		}
		return false;
	}

	public File getImageCacheDir() {
		return mCacheDirectory;
	}

	/**
	 * Returns null for a blank key, a missing directory, a missing file, or when ImageUtils yields
	 * no bitmap.
	 */
	private Bitmap getCacheByKey(String cacheKey) {
		Bitmap bitmap = null;
		if (StringUtils.isBlank(cacheKey)){
			HttpLog.debug("cacheKey is blank!!!");
			return bitmap;
		}

		File f = getFileForKey(cacheKey);
		if (f == null) {
			return bitmap;
		}
		if (f.exists()) {
			bitmap = ImageUtils.getBitmapFromFile(f);
		}
		if (bitmap != null) {
			HttpLog.debug("get bitmap from local");
		}else{
			HttpLog.debug("no bitmap in local");
		}
		return bitmap;
	}

	public File getFileForKey(String url) {
		File f = null;
		File dir = getImageCacheDir();
		if (dir == null) {
			return f;
		}
		return new File(dir, FileUtils.getFilenameForKey(url, imageFileSuffix));
	}

	/**
	 * The free byte count is computed as a double and then cast to int. Values above
	 * Integer.MAX_VALUE become Integer.MAX_VALUE, which still passes the 10 MB checks.
	 */
	private static int getAvailableStorageSize() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdFreeBytes = ((double) fs.getAvailableBlocks() * fs.getBlockSize());
		return (int) sdFreeBytes;
	}

	/**
	 * Builds the same path as getFileForKey, because IMAGE_FILE_EXT and imageFileSuffix hold the
	 * same text.
	 */
	public File getImageFileForKey(String url) {
		File f = null;
		File dir = getImageCacheDir();
		if (dir == null) {
			return f;
		}
		return new File(dir, FileUtils.getFilenameForKey(url, IMAGE_FILE_EXT));
	}


	@Override
	public void reduceSizeIfRequired() {
		if (reducingSize.compareAndSet(false, true)) {
			try {
				if (mCacheDirectory == null) {
					return;
				}
				File[] files = mCacheDirectory.listFiles();
				if (files == null) {
					return;
				}
				int cacheSize = 0;
				for (int i = 0; i < files.length; i++) {
					cacheSize += files[i].length();
				}
				HttpLog.debug("current image cache size is : " + cacheSize);
				// In the low-space case, the target is still 40% of this directory's size, not of
				// the shortfall.
				if (cacheSize > IMAGE_CACHE_SIZE
						|| 10 * CacheConstants.MB > getAvailableStorageSize()) {
					// Example: 120 MB of files gives a target of roughly 48 MB, removed oldest
					// first.
					int sizeToRemove = (int) (RATE_TO_REMOVE_WHEN_OVER_MAX * cacheSize + 1);
					Arrays.sort(files, new FileLastModifySort());
					for (int i = 0, shrinkedSize = 0; i < files.length; i++) {
						// The length is read before delete, because a deleted file reports length
						// 0.
						int size = (int) files[i].length();
						long lastModified = files[i].lastModified();
						if (files[i].delete()) {
							shrinkedSize += size;
							HttpLog.debug("file removed, lastModify time is:" + lastModified);
						}
						// The loop stops once the freed bytes reach the target. A failed delete
						// adds nothing, and the loop moves on to the next file.
						if (shrinkedSize >= sizeToRemove) {
							break;
						}
					}
				}
			} finally {
				reducingSize.set(false);
			}
		}
	}

}
