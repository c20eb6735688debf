/*
 * Runnable that hands a result and its from-cache flag to the wrapper's response listener, or
 * reports cancellation instead when the request is cancelled by the time it runs.
 */
package com.sohu.lib.net.request.pool;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.request.listener.DataResponseListener;

final class SuccessNotifier implements Runnable {
    private final RequestWrapper wrapper;
    private final Object         result;
    private final boolean        fromCache;

    SuccessNotifier(DataRequestPool rp, RequestWrapper wrapper, Object result, boolean fromCache) {
        this.wrapper = wrapper;
        this.result = result;
        this.fromCache = fromCache;
    }

    @Override
    public final void run() {
        DataRequest req = wrapper.getRequest();
        DataResponseListener respListener = wrapper.getResponseListener();
        if (respListener != null) {
            // Cancellation is checked at run time, not at construction, so a cancel that comes
            // after the result was queued still stops onSuccess.
            if (req != null && req.isCanceled()) {
                respListener.onCancelled();
                return;
            }
            respListener.onSuccess(result, fromCache);
        }
    }
}
