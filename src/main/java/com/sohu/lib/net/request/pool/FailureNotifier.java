/*
 * Runnable that delivers a failure and its ErrorType to the wrapper's response listener, but
 * reports cancellation instead if the request is cancelled when it runs.
 */
package com.sohu.lib.net.request.pool;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.util.ErrorType;

final class FailureNotifier implements Runnable {
    private final RequestWrapper wrapper;
    private final ErrorType      errorType;

    FailureNotifier(DataRequestPool rp, RequestWrapper wrapper, ErrorType errorType) {
        this.wrapper = wrapper;
        this.errorType = errorType;
    }

    @Override
    public final void run() {
        DataRequest req = wrapper.getRequest();
        DataResponseListener respListener = wrapper.getResponseListener();
        if (respListener != null) {
            // Cancellation wins over failure, so a cancelled request gets only onCancelled and
            // never onFailure; a null request skips this check.
            if (req != null && req.isCanceled()) {
                respListener.onCancelled();
                return;
            }
            respListener.onFailure(errorType);
        }
    }
}
