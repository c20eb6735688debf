/*
 * Holds one DataRequestPool and one ImageRequestPool for the process, both created by initialize.
 */
package com.sohu.lib.net.request.pool;

import android.content.Context;

public class RequestPoolFactory {
    
    private static DataRequestPool dataRequestPool;
    private static ImageRequestPool imageRequestPool;

    public static synchronized void initialize(Context context) {
        if (dataRequestPool == null)
            dataRequestPool = new DataRequestPool(context);

        if (imageRequestPool == null)
            imageRequestPool = new ImageRequestPool(context);
    }
    
    /**
     * Returns null until initialize has run; later initialize calls keep the pools that already
     * exist.
     */
    public static DataRequestPool getDataRequestPool() {
        return dataRequestPool;
    }
    
    public static ImageRequestPool getImageRequestPool() {
        return imageRequestPool;
    }
}
