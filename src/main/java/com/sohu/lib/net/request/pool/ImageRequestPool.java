/*
 * Request pool for images that creates ImageNetworkDispatcher workers at thread priority 3 and
 * keeps one bitmap L1 cache for the whole process, sized once when the class loads. When its
 * prepare queue reports it is full on offer, the rejected request fails on the UI thread with
 * ERROR_DEFAULT_NET_FAILED. Response bodies are not kept for image requests.
 */
package com.sohu.lib.net.request.pool;

import android.content.Context;
import android.graphics.Bitmap;

import com.sohu.lib.common.task.manager.IQueueFull;
import com.sohu.lib.net.cache.CacheConstants;
import com.sohu.lib.net.cache.ImageLruCache;
import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.utils.LogUtils;
import com.sohu.lib.utils.StringUtils;

public class ImageRequestPool extends DataRequestPool implements IQueueFull {

    private static final String  TAG       = ImageRequestPool.class.getSimpleName();
    private static int           MIN_CACHE_SIZE   = 5 * CacheConstants.MB;
    private static ImageLruCache l1Cache;
    static {
        long maxMemory = Runtime.getRuntime().maxMemory();
        LogUtils.d(TAG, "Runtime.getRuntime().maxMemory():" + maxMemory);
        // 一级缓存取最大内存的1/5，但不小于最小值
        int cacheSize = (int) (maxMemory / 5);
        if (cacheSize < MIN_CACHE_SIZE) {
            cacheSize = MIN_CACHE_SIZE;
        }
        LogUtils.d(TAG, "cacheSize:" + cacheSize);
        l1Cache = new ImageLruCache(cacheSize);
    }

    public ImageRequestPool(Context context) {
        super(context, 2);
        // Registering this pool as the queue-full callback sends each rejected offer to
        // queueFullWhenOffer.
        mHttpPrepareQueue.setQueueFull(this);
    }

    @Override
    protected NetworkDispatcher newDispitcher(int idx) {
        return new ImageNetworkDispatcher(this, idx);
    }
    
    public void queueFullWhenOffer(RequestWrapper wrapper) {
        onErrorInUI(wrapper, ErrorType.ERROR_DEFAULT_NET_FAILED);
    }

    @Override
    protected void setPriorityForThread(Thread t) {
        t.setPriority(3);
    }

    public Bitmap getImageFromL1Cache(String cacheKey) {
        // A blank key returns null without touching the cache, so it always misses.
        if (StringUtils.isBlank(cacheKey))
            return null;
        return l1Cache.get(cacheKey);
    }

    public void putImageInL1Cache(String cacheKey, Bitmap bitmap) {
        l1Cache.put(cacheKey, bitmap);
    }

    @Override
    protected String getResponseBody(DataRequest request, NetworkResponse response) {
        // 图片不需要记录返回的响应body
        return "";
    }

    public boolean needCheckUrl() {
        return true;
    }

    @Override
    public void queueFullWhenOffer(Object reqWrapper) {
        // Bridges the untyped IQueueFull callback to the typed overload; an argument that is not a
        // RequestWrapper throws ClassCastException.
        queueFullWhenOffer((RequestWrapper) reqWrapper);
    }
}
