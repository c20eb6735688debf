/*
 * In-memory Bitmap cache built on the support LruCache. Because sizeOf reports each bitmap's
 * memory use, maxSize is a byte budget, and the least recently used entries are evicted when puts
 * exceed it.
 */
package com.sohu.lib.net.cache;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.sohu.lib.net.util.HttpLog;

public class ImageLruCache extends LruCache<String, Bitmap> {

    /**
     *
     * @param maxSize unit:Byte
     */
    public ImageLruCache(final int maxSize) {
        super(maxSize);
    }

    /**
     * Uses the best byte count the running API level offers: allocation size from KitKat, byte
     * count from Honeycomb MR1, and otherwise row bytes times height.
     */
    @Override
    protected int sizeOf(final String key, final Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    public Bitmap getBitmap(final String key) {
        HttpLog.debug("Retrieved item from Mem Cache");
        return get(key);
    }

    public void putBitmap(final String key, final Bitmap bitmap) {
        HttpLog.debug("Added item to Mem Cache");
        put(key, bitmap);
    }

    public void clearCache() {
        HttpLog.debug("Clear mem cache");
        evictAll();
    }
}
