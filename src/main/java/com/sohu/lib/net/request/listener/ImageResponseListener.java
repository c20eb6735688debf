/*
 * Receives either a decoded Bitmap with a cache flag, or a failure with no details.
 */
package com.sohu.lib.net.request.listener;

import android.graphics.Bitmap;

public interface ImageResponseListener {
    void onSuccess(Bitmap response, boolean isFromCache);

    void onFailure();
}
