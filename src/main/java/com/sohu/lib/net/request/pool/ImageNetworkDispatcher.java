/*
 * Network dispatcher for image requests that wraps the base dispatcher's fetch in two cache
 * levels. On a read it checks the pool's in-memory L1 cache by cache key, then the wrapper's local
 * DataCache, and copies a local hit into L1. Either hit goes to the UI as a from-cache success.
 * After a network fetch it saves the response through the DataCache and puts the parsed bitmap
 * into that L1 cache, which is static in ImageRequestPool and so shared by every pool.
 */
package com.sohu.lib.net.request.pool;

import android.graphics.Bitmap;

import com.sohu.lib.net.cache.CacheReturnData;
import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.util.HttpLog;

final class ImageNetworkDispatcher extends DataRequestPool.NetworkDispatcher {
    
    private ImageRequestPool pool;
    
    public ImageNetworkDispatcher(ImageRequestPool pool, int queueMemberId) {
        super(pool, queueMemberId);
        this.pool = pool;
    }

    /**
     * 
     * @param wrapper
     * @return true 代表成功加载缓存
     */
    @Override
    protected final boolean onReadCache(RequestWrapper wrapper) {
        
        DataRequest request = wrapper.getRequest();
        String cacheKey = request.getCacheKey();
        
        // 获取l1cache缓存
        Bitmap bitmap = pool.getImageFromL1Cache(cacheKey);
        if (bitmap != null) {
            HttpLog.debug(request, "get bitmap from 1cache, return immediately");
            pool.onSuccessInUI(wrapper, bitmap, true);
            return true;
        }
        
        // 读取本地缓存，命中后放入l1cache
        DataCache cacheListener = wrapper.getCacheListener();
        // Unlike onCacheData, this path does not null-check the cache listener, so an image
        // request that reaches it needs a DataCache.
        CacheReturnData cacheData = cacheListener.loadLocalData(request);
        Object data = cacheData.getData();
        // instanceof is false for null, so a local miss or non-bitmap data falls through to return
        // false and the request goes to the network.
        if (data instanceof Bitmap) {
            Bitmap cacheBitmap = (Bitmap) data;
            if (cacheBitmap != null) {
                pool.putImageInL1Cache(request.getCacheKey(), cacheBitmap);
                HttpLog.debug(request, "get bitmap from 1cache, return immediately");
                pool.onSuccessInUI(wrapper, cacheBitmap, true);
                return true;
            }
        }
       
        return false;
    }

    /**
     * 将image数据存入缓存
     */
    @Override
    protected final void onCacheData(RequestWrapper wrapper, NetworkResponse response) {
        DataRequest request = wrapper.getRequest();
        DataCache cacheListener = wrapper.getCacheListener();
        if (cacheListener != null) {
            cacheListener.saveData(request, response);
            HttpLog.debug(request, "save image to lrucache and local");
            // The parsed data is cast to Bitmap, so the response must already have been parsed
            // into one.
            Bitmap bitmap = (Bitmap) response.getParsedData();
            String cacheKey = request.getCacheKey();
            // 存入l1 cache
            pool.putImageInL1Cache(cacheKey, bitmap);
        }
    }
}
