/*
 * Caches NetworkResponse objects on disk with Java serialization, one file per request named from
 * its URL and query string. saveData first trims the directory, then stamps the response with a
 * save time and validity interval before writing it. loadLocalData deserializes the file and
 * serves it only if it is not expired, except that offline it serves the file whatever its age.
 * Eviction deletes the oldest 40% of files once there are more than 200.
 */
package com.sohu.lib.net.cache;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.util.HttpLog;
import com.sohu.lib.utils.FileUtils;
import com.sohu.lib.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultCache extends AbstractCache {

	/**
	 * data cache's max count: 200
	 */
	public static final int DATA_CACHE_MAX_COUNT = 200;
	/**
	 * data cache's expire time : 20 min
	 */
	private int expiredTimeInSeconds = 20 * 60;
	private static String cacheFileSuffix = ".dch";

	/**
	 * Static, so one trim runs at a time across all instances. A caller that finds the flag set
	 * skips trimming instead of waiting.
	 */
	private static AtomicBoolean reducingSize = new AtomicBoolean(false);

	public DefaultCache() {
		super(CacheConstants.DEFAULT_DATA_CACHE_DIR);
	}

	/**
	 * Zero or negative values are ignored and the previous interval is kept. The interval is
	 * stamped at save time, so it affects only responses saved afterwards.
	 */
	public void setExpiredTimeInSeconds(int expiredTimeInSeconds) {
		if(expiredTimeInSeconds <=0 ) return;
		this.expiredTimeInSeconds = expiredTimeInSeconds;
	}

	/**
	 * Resolves the directory on each call, so getCacheDir recreates it if it was deleted after
	 * construction.
	 */
	public File getDataCacheDir() {
		return getCacheDir(CacheConstants.DEFAULT_DATA_CACHE_DIR);
	}

	@Override
	public CacheReturnData loadLocalData(DataRequest request) {
		CacheReturnData returnData = new CacheReturnData();
        HttpLog.debug(request, "use DefaultCacheListener to read data");

		File cacheFile = getCacheFile(request);
		if (cacheFile == null) {
            HttpLog.debug(request, "do not get sd cache file, sd card may be not exists");
			returnData.setSuccess(false);
		} else {
			Object data = readSerObjectFromFile(cacheFile);
			if (data == null) {
                HttpLog.debug(request, "no cache, getting from net");
				returnData.setSuccess(false);
			} else {
				NetworkResponse networkResponse = (NetworkResponse) data;
				// Offline, the stored response counts as success whatever its age. Expiry is
				// checked only when the device is online.
				if(!NetworkUtils.isOnline(CacheConstants.getContext())){
                    HttpLog.debug(request, "net is not available");
					returnData.setData(networkResponse);
                    returnData.setSuccess(true);
				}else if (networkResponse.isExpired()) {
					HttpLog.debug(request, "data expired, get getting from net");
					returnData.setSuccess(false);
				} else {
					HttpLog.debug(request, "data get from cache success");
					returnData.setData(networkResponse);
					returnData.setSuccess(true);
				}
			}
		}

		return returnData;
	}

	@Override
	public void saveData(DataRequest request, NetworkResponse networkResponse) {
		HttpLog.debug(request, "save data to cache, expiredTime is " + expiredTimeInSeconds + "s");
		// Trimming comes before the write, so the entry being saved is never one of the files this
		// call deletes.
		reduceSizeIfRequired();
		File cacheFile = getCacheFile(request);

		// This changes the caller's response object: after saving, its parsed data is null, so
		// only the rest is serialized.
		networkResponse.setSaveTime(Calendar.getInstance().getTimeInMillis());
		networkResponse.setValidInterval(expiredTimeInSeconds);
		networkResponse.setParsedData(null);

		saveSerObjectToFile(networkResponse, cacheFile);
		HttpLog.debug(request, "data saved");

	}

	/**
	 * Returns null when no cache directory is available. The name comes only from the URL with
	 * query string and the .dch suffix.
	 */
	private File getCacheFile(DataRequest request) {
		File dataCacheDir = getDataCacheDir();
		if (dataCacheDir == null) {
			return null;
		}
		File file = new File(dataCacheDir, FileUtils.getFilenameForKey(
				request.getUrlWithQueryString(),
				cacheFileSuffix));
        HttpLog.debug(request, "get cache file : " + file.getAbsolutePath());
		return file;
	}

	/**
	 * 保存对象到文件
	 */
	public synchronized static void saveSerObjectToFile(Object obj, File file) {
		// The class lock serializes every read and write across instances. Null input is ignored,
		// and write errors are logged, not thrown.
		if(obj==null || file==null){
			return;
		}
		ObjectOutputStream out = null;
		try {
			 out = new ObjectOutputStream(new FileOutputStream(file));
			 out.writeObject(obj);
		} catch (FileNotFoundException e) {
			HttpLog.error(e);
		} catch (IOException e) {
			HttpLog.debug(e.getMessage());
		} finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					HttpLog.debug(e.getMessage());
				}
			}
		}
	}

	/**
	 * 从文件中读取对象,返回object
	 */
	public synchronized static Object readSerObjectFromFile(String source) {
		// Returns null on any failure, such as a missing file, a corrupt stream or an unknown
		// class, and loadLocalData treats that as a cache miss.
		Object temp = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(source));
			temp = in.readObject();
		}  catch (Exception e) {
			HttpLog.debug(e.getMessage());
		} finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					HttpLog.debug(e.getMessage());
				}
			}
		}
		return temp;
	}

	/**
	 * Converts the file to a path, so the file must not be null.
	 */
	public synchronized static Object readSerObjectFromFile(File file) {
		return readSerObjectFromFile(file.getPath());
	}


	/**
	 * Static entry point that trims the default data directory through a temporary instance. It
	 * shares the static flag, so it skips if another trim is running.
	 */
	public static void removeDataCacheIfOverMaxCount(){
		new DefaultCache().reduceSizeIfRequired();
	}

	@Override
	public void reduceSizeIfRequired() {
		// Only the caller that flips the flag proceeds. The finally block clears the flag on the
		// early returns as well.
		if(reducingSize.compareAndSet(false, true)) {
			try {
				if (mCacheDirectory == null) {
					return;
				}
				File[] files = mCacheDirectory.listFiles();
				if (files == null) {
					return;
				}
				final int dataCacheCount = files.length;
				HttpLog.debug("current data cache size is : " + dataCacheCount);
				if (dataCacheCount > DATA_CACHE_MAX_COUNT) { //need to reduce size
					// Example: 250 files gives (int)(250 * 0.4) = 100 files deleted, which leaves
					// 150.
					int fileCountToRemove = (int) (dataCacheCount * RATE_TO_REMOVE_WHEN_OVER_MAX);
					// Sorted oldest first by last-modified time, so the loop deletes the least
					// recently written files.
					Arrays.sort(files, new FileLastModifySort());
					for (int i = 0; i < fileCountToRemove; i++) {
						if (i < files.length) {
							files[i].delete();
						}
					}
				}
			} finally {
				reducingSize.set(false);
			}
		}
	}
}
