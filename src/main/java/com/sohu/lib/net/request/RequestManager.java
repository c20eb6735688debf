/*
 * Front end for starting and cancelling data and image requests, which run on shared pools from
 * RequestPoolFactory; initiate must run before any request. Every request handed to a pool is
 * first recorded in one of two concurrent sets, so cancelAll can flag it as cancelled while it
 * waits or runs. Image requests look in the pool's in-memory L1 cache by cache key first: a hit
 * returns the bitmap at once, a miss queues the request, returns null and delivers the result
 * through an adapter to the caller's listener. displayImage adds per-ImageView bookkeeping so a
 * view reused for another URL cancels its older request.
 */
package com.sohu.lib.net.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.sohu.lib.common.task.manager.AsyncTaskRunning;
import com.sohu.lib.net.cache.CacheConstants;
import com.sohu.lib.net.cache.CacheReturnData;
import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.cache.DefaultCache;
import com.sohu.lib.net.cache.ImageCache;
import com.sohu.lib.net.parse.ImageParser;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.image.ImageSize;
import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.request.listener.ImageResponseListener;
import com.sohu.lib.net.request.pool.ImageRequestPool;
import com.sohu.lib.net.request.pool.RequestPoolFactory;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.net.util.HttpLog;
import com.sohu.lib.net.util.SohuImageView;
import com.sohu.lib.utils.LogUtils;
import com.sohu.lib.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class RequestManager extends AsyncTaskRunning{
	private static final String logTag = RequestManager.class
			.getSimpleName();
	

	/**
	 * all data requests are saved though dataRequests,data request called
	 * pool individually
	 */
	private final Set dataRequests;
	/**
	 * all image requests are saved though imageRequests,image request called
	 * pool individually
	 */
	private final Set imageRequests;
	/**
	 * ImageView keys are held weakly, so an entry drops once its view is collected; each value is
	 * the last request that missed L1 for that view.
	 */
	final WeakHashMap imageViewRequests;

	/**
	 * App should initialize the engine before start up application
	 * 
	 * @param context
	 */
	public static void initiate(Context context) {
		// Order matters: cache directories first, then the factory with the context, then both
		// pools built eagerly so later calls find them ready.
		CacheConstants.initiateDirectory(context);
		RequestPoolFactory.initialize(context);
		RequestPoolFactory.getDataRequestPool();
		RequestPoolFactory.getImageRequestPool();
	}

	public RequestManager() {
		imageViewRequests = new WeakHashMap();
		// Concurrent sets, as sync requests add and remove on their callers' threads.
		dataRequests = Collections.newSetFromMap(new ConcurrentHashMap());
		imageRequests = Collections.newSetFromMap(new ConcurrentHashMap());
	}
	
	public void startDataRequestAsync(DataRequest request,
			DataResponseListener responseListener, ResultParser parser, boolean needCache) {
		// A fresh DefaultCache is made for every call that wants caching.
		if (needCache) {
			startDataRequestAsync(request, responseListener, parser,
					new DefaultCache());
		} else {
			startDataRequestAsync(request, responseListener, parser, null);
		}
	}

	public void startDataRequestAsync(DataRequest request,
			DataResponseListener listener) {
		// A null request or one without its own parser is dropped silently; the listener is never
		// called.
		if (request == null || request.getResultParser() == null) {
			return;
		}
		if (request.isNeedCache()) {
			DefaultCache cache = new DefaultCache();
			startDataRequestAsync(request, listener,
					request.getResultParser(), cache);
		} else {
			startDataRequestAsync(request, listener,
					request.getResultParser(), null);
		}
	}

	public void startDataRequestAsync(final DataRequest request,
			final DataResponseListener responseListener, ResultParser parser, DataCache cacheListener) {
		// The request must not be null: it is dereferenced here, before any check.
		LogUtils.d(logTag,
				"request.getUrlWithQueryString()? "
						+ request.getUrlWithQueryString());
		if (!isValidUrl(request.getUrl())) {
			HttpLog.debug(request, "request " + request + " failed");
			// An invalid URL fails synchronously on the caller's thread and never reaches the
			// pool.
			if (responseListener != null) {
				responseListener
						.onFailure(ErrorType.ERROR_CLIENT_PARAM_INVALID);
			}
			return;
		}

		// Tracked before queuing so a cancelAll issued while it waits in the pool can still flag
		// it.
		dataRequests.add(request);
		DataRequestCallback callback = new DataRequestCallback(this,request,
				responseListener);
		RequestPoolFactory.getDataRequestPool().addTask(request, callback, parser, cacheListener, false);
	}

	/**
	 * sync method for start a data request and return the result
	 * 
	 * @param request
	 * @return result of the request
	 */
	public String startDataRequestSync(DataRequest request) {
		return startDataRequestSync(request, null);
	}

	/**
	 * sync method for start a data request
	 * 
	 * @param request
	 * @param cacheListener
	 * @return
	 */
	public String startDataRequestSync(DataRequest request,
			DataCache cacheListener) {
		// A null result may mean an invalid URL or a null result from the pool; callers cannot
		// tell which.
		if (!isValidUrl(request.getUrl())) {
			return null;
		}
		// Tracked only while the blocking call runs, so another thread's cancelAll can flag it
		// mid-request.
		dataRequests.add(request);
		String result = RequestPoolFactory.getDataRequestPool()
				.startSyncRequest(request, cacheListener);
		removeFromDataRequests(request);
		HttpLog.debug(request, "sync response is : " + result);
		return result;
	}

	protected ImageRequest buildRequest(String url, int width, int height) {
		ImageRequest request = new ImageRequest(url);
		request.setWidth(width);
		request.setHeight(height);
		return request;
	}

	/**
	 * ASyn image request without cache, the bitmap is delivered to the
	 * listener
	 * 
	 * @param url
	 * @param listener
	 * @return
	 */
	public Bitmap startImageRequestAsyncNoCache(String url,
			ImageResponseListener listener) {
		ImageRequest imageRequest = buildRequest(url, 0, 0);
		return startImageRequestAsync(imageRequest, listener, false);
	}

	/**
	 * ASyn image request without cache, the bitmap is delivered to the
	 * listener
	 * 
	 * @param url
	 * @param width
	 * @param height
	 * @param listener
	 * @return
	 */
	public Bitmap startImageRequestAsyncNoCache(String url, int width,
			int height, ImageResponseListener listener) {
		ImageRequest imageRequest = buildRequest(url, width, height);
		return startImageRequestAsync(imageRequest, listener, false);
	}

	public Bitmap startImageRequestAsync(String url, int width, int height,
			ImageResponseListener callback) {
		ImageRequest request = buildRequest(url, width, height);
		return startImageRequestAsync(request, callback, true);
	}

	/**
	 * get bitmap from L1Cache,if L1Cache doesn't have it then get bitmap from
	 * the given cache
	 * 
	 * @param url
	 * @param cacheListener
	 * @return
	 */
	public Bitmap startImageRequestFromCacheOnlySyc(final String url,
			DataCache cacheListener) {
		return startImageRequestFromCacheOnlySyc(url, 0, 0, cacheListener);
	}

	/**
	 * get bitmap from L1Cache,if L1Cache doesn't have it then get bitmap from
	 * the given cache
	 * 
	 * @param url
	 * @param width
	 * @param height
	 * @param cacheListener
	 * @return
	 */
	public Bitmap startImageRequestFromCacheOnlySyc(final String url,
			int width, int height, DataCache cacheListener) {
		// Width and height 0 are allowed; only negatives, or a blank URL, are rejected, with the
		// error logged rather than thrown.
		if (StringUtils.isBlank(url) || width < 0 || height < 0) {
			HttpLog.error(new NullPointerException(
					"url is null or width < 0 or height < 0"));
			return null;
		}
		ImageRequest request = buildRequest(url, width, height);
		ImageRequestPool pool = RequestPoolFactory.getImageRequestPool();
		// The URL is checked only when the pool asks for it, so hostless URLs pass otherwise.
		if (pool.needCheckUrl()) {
			if (!isValidUrl(request.getUrl()))
				return null;
		}
		String key = request.getCacheKey();
		// An L1 hit returns at once and the given cache is never consulted.
		Bitmap returnData = pool.getImageFromL1Cache(key);
		if (returnData != null) {
			return returnData;
		}
		// cacheListener and the data it returns must not be null; both are dereferenced. Data that
		// is not a Bitmap counts as a miss.
		CacheReturnData result = cacheListener.loadLocalData(request);
		Object data = result.getData();
		if (data instanceof Bitmap) {
			returnData = (Bitmap) data;
		}
		if (returnData != null) {
			// A hit from the given cache is copied into L1 under the same key, so the next call
			// for this URL and size is served from memory.
			pool.putImageInL1Cache(key, returnData);
			return returnData;
		} else {
			return null;
		}
	}

	/**
	 * Returns a bitmap only on an L1 hit with needCache true; otherwise returns null and the
	 * bitmap arrives through the listener.
	 */
	protected Bitmap startImageRequestAsync(ImageRequest request,
			final ImageResponseListener listener, boolean needCache) {
		ImageRequestPool pool = RequestPoolFactory.getImageRequestPool();
		if (pool.needCheckUrl()) {
			if (!isValidUrl(request.getUrl()))
				return null;
		}
		if (StringUtils.isBlank(request.getUrlWithQueryString())
				|| request.getWidth() < 0 || request.getHeight() < 0) {
			HttpLog.error(new NullPointerException(
					"url is null or width < 0 or height < 0"));
			return null;
		}
		if (needCache) {
			String key = request.getCacheKey();
			Bitmap returnData = RequestPoolFactory.getImageRequestPool().getImageFromL1Cache(key);
			if (returnData != null) {
				HttpLog.debug(request,
						"get bitmap from 1cache, return immediately");
				removeFromImageRequests(request);
				return returnData;
			}
		}
		HttpLog.debug(request, "no bitmap in 1cache ");
		// Without needCache there is no cache layer at all and L1 was skipped above, so every call
		// goes to the pool.
		final DataCache cacheListener = needCache ? new ImageCache() : null;
		ResultParser parser = new ImageParser(request);
		// Added just before queuing, so an L1 hit above leaves nothing tracked.
		imageRequests.add(request);
		DataResponseListener adaptListener = new ImageDataResponseAdapter(this,
				request, listener);
		pool.addTask(request, adaptListener, parser, cacheListener, false);
		return null;
	}

	/**
	 * ASyn method directly return the bitmap if cache has it but not wrap with
	 * CacheReturnData if the bitmap equals null,you can get the original size
	 * of a bitmap by sending the imageRequest
	 * 
	 * @param url
	 * @param listener
	 * @param cacheListener
	 * @return
	 */
	public Bitmap startImageRequestAsync(String url,
			ImageResponseListener listener, DataCache cacheListener) {
		return startImageRequestAsync(url, 0, 0, listener, cacheListener);
	}

	/**
	 * ASyn method directly return the bitmap if cache has it but not wrap with
	 * CacheReturnData if the bitmap equals null,you can get the original size
	 * of a bitmap by sending the imageRequest
	 * 
	 * @param url
	 * @param width
	 * @param height
	 * @param listener
	 * @param cacheListener
	 * @return
	 */
	public Bitmap startImageRequestAsync(String url, int width, int height,
			ImageResponseListener listener, DataCache cacheListener) {
		// Unlike the protected variant, this path always consults L1 and uses the caller's cache,
		// which may be null.
		ImageRequest request = buildRequest(url, width, height);
		ImageRequestPool pool = RequestPoolFactory.getImageRequestPool();
		if (pool.needCheckUrl()) {
			if (!isValidUrl(request.getUrl()))
				return null;
		}
		if (StringUtils.isBlank(request.getUrlWithQueryString())
				|| request.getWidth() < 0 || request.getHeight() < 0) {
			HttpLog.error(new NullPointerException(
					"url is null or width < 0 or height < 0"));
			return null;
		}
		// Added before the L1 check and removed again on a hit, so only queued requests stay
		// tracked.
		imageRequests.add(request);
		String key = request.getCacheKey();
		Bitmap returnData = RequestPoolFactory.getImageRequestPool()
				.getImageFromL1Cache(key);
		if (returnData != null) {
			HttpLog.debug(request, "get bitmap from 1cache, return immediately");
			removeFromImageRequests(request);
			return returnData;
		} else {
			HttpLog.debug(request, "no bitmap in 1cache ");
		}
		ResultParser parser = new ImageParser(request);
		DataResponseListener callback = new ImageDataResponseAdapterAlt(this,
				request, listener);
		pool.addTask(request, callback, parser, cacheListener, false);
		return null;
	}

	public void cancelAllRequest() {
		cancelAllDataRequest();
		cancelAllImageRequest();
		HttpLog.debug("dataRequests.size is  : " + dataRequests.size());
		HttpLog.debug("imageRequests.size is  : " + imageRequests.size());
	}

	public void cancelAllImageRequest() {
		if (!imageRequests.isEmpty()) {
			// Each tracked request is flagged before the set is cleared, so flagged requests are
			// no longer tracked and later removals of them do nothing.
			Iterator<DataRequest> iterator = imageRequests.iterator();
			while (iterator.hasNext()) {
				DataRequest rq = iterator.next();
				if (rq != null)
					rq.setCanceled();
			}
		}
		imageRequests.clear();
	}

	public void cancelAllDataRequest() {
		if (!dataRequests.isEmpty()) {
			Iterator<DataRequest> iterator = dataRequests.iterator();
			while (iterator.hasNext()) {
				DataRequest rq = iterator.next();
				if (rq != null)
					rq.setCanceled();
			}
		}
		dataRequests.clear();
	}

	public void cancelDataRequest(DataRequest request) {
		if (request == null)
			return;
		// Flagged first, then untracked, so the pool sees the flag even if the request is already
		// running.
		request.setCanceled();
		removeFromDataRequests(request);
	}

	public void cancelImageRequest(String url) {
		if (StringUtils.isEmpty(url))
			return;
		// A fresh request is built from the URL alone, with size 0x0; the tracked request equal to it
		// is flagged too, and removed from tracking.
		ImageRequest request = new ImageRequest(url);
		request.setCanceled();
		Iterator<DataRequest> iterator = imageRequests.iterator();
		while (iterator.hasNext()) {
			DataRequest rq = iterator.next();
			// ImageRequest.equals ignores size, so every tracked image request for this URL is
			// flagged, whatever its width and height.
			if (request.equals(rq))
				rq.setCanceled();
		}
		removeFromImageRequests(request);
	}

	protected void removeFromDataRequests(DataRequest request) {
		if (request != null && dataRequests.contains(request)) {
			this.dataRequests.remove(request);
		}
	}

	protected void removeFromImageRequests(DataRequest request) {
		if (request != null && imageRequests.contains(request)) {
			this.imageRequests.remove(request);
		}
	}

	private static boolean isValidUrl(String url) {
		if (StringUtils.isBlank(url))
			return false;
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			LogUtils.e(e);
			return false;
		}
		String host = uri.getHost();
		if (StringUtils.isBlank(host))
			return false;
		return true;
	}

	
	/**
	 * Cancels every tracked data and image request and always reports success.
	 */
	@Override
	public boolean abort() {
		this.cancelAllRequest();
		return true;
	}
	
	
	public void displayImage(String url,ImageView imageView, Bitmap defaultBmp){
		if(imageView == null){
			return ;
		}
		// The view's measured size becomes the target size, so the cache key depends on how large
		// the view is.
		ImageSize size = ImageSize.getImageSize(imageView);
		int w = size.getWidth();
		int h = size.getHeight();
		this.displayImage(url, imageView, defaultBmp, w, h);
	}
	
	public void displayImage(String url,ImageView imageView, Bitmap defaultBmp,int width,int height){
		if(imageView == null || StringUtils.isBlank(url)){
			return ;
		}
		ImageRequestPool pool = RequestPoolFactory.getImageRequestPool();
		// Returning here leaves the view untouched, because the same URL is already loading into
		// it.
		if(!cancelPotentialWork(url,imageView, pool)){
			LogUtils.d(logTag, "!cancelPotentialWork imageView?"+imageView+"|url?"+url);
			return;
		}
		imageView.setTag(url);
		// The listener holds the view weakly so a queued request does not keep a discarded view
		// alive.
		WeakReference<ImageView> weakImageView = new WeakReference<ImageView>(imageView);
		ImageRequest request = buildRequest(url,width,height);
		Bitmap bitmap = startImageRequestAsync(request,new ImageViewBitmapListener(this,weakImageView,url),true);
		if(bitmap!=null){
			// An L1 hit is shown synchronously with FIT_XY; a miss records the request for this
			// view and shows the default with CENTER_INSIDE, or leaves the current image if no
			// default is given.
			imageView.setScaleType(ScaleType.FIT_XY);
			if (imageView instanceof SohuImageView) {
				((SohuImageView) imageView).setDisplayImage(bitmap);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}else{
			this.imageViewRequests.put(imageView, request);
			if(defaultBmp!=null){
				imageView.setScaleType(ScaleType.CENTER_INSIDE);
				imageView.setImageBitmap(defaultBmp);
			}
		}
	}
	
	/**
	 * Returns false only when the view's recorded request is still processing for the same URL.
	 * E.g. the view last asked for A: requesting A again returns false; requesting B flags A as
	 * cancelled and returns true; no record, or A already finished, returns true.
	 */
	public boolean cancelPotentialWork(String url, ImageView imageView,ImageRequestPool requestPool) {
		ImageRequest imageRequest = (ImageRequest)imageViewRequests.get(imageView);
		if (imageRequest != null && requestPool.isRequestInProcessing(imageRequest)) {
			final String bitmapUrl = imageRequest.getUrl();
			if (!StringUtils.isEquals(url,bitmapUrl)) {
				imageRequest.setCanceled();
			} else {
				return false;
			}
		}
		return true;
	}
	
	
	public void displayImageNoCache(String url,ImageView imageView, Bitmap defaultBmp){
		if(imageView == null){
			return ;
		}
		ImageSize size = ImageSize.getImageSize(imageView);
		int w = size.getWidth();
		int h = size.getHeight();
		this.displayImageNoCache(url, imageView, defaultBmp, w, h);
	}
	
	public void displayImageNoCache(String url,ImageView imageView, Bitmap defaultBmp,int width,int height){
		if(imageView == null || StringUtils.isBlank(url)){
			return ;
		}
		ImageRequestPool requestPool = RequestPoolFactory.getImageRequestPool();
		if(!cancelPotentialWork(url, imageView, requestPool)){
			LogUtils.d(logTag, "!cancelPotentialWork imageView?"+imageView+"|url?"+url);
			return;
		}
		imageView.setTag(url);
		WeakReference<ImageView> weakImageView = new WeakReference<ImageView>(imageView);
		ImageRequest imageRequest = buildRequest(url,width,height);
		// With needCache false the call returns null in every path, so the bitmap arrives only
		// through the listener; the request is not recorded for the view, so cancelPotentialWork
		// cannot see it later.
		startImageRequestAsync(imageRequest,new ImageViewBitmapListenerAlt(this,weakImageView,url),false);
	}
}
