/*
 * Wraps a caller's DataResponseListener for one DataRequest. On success, failure or cancellation
 * it first removes the request from the RequestManager's data requests, then forwards the same
 * call to the wrapped listener if there is one. Success and failure are logged; cancellation is
 * not.
 */
package com.sohu.lib.net.request;

import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.net.util.HttpLog;

/**
 * 请求响应回调
 */
final class DataRequestCallback implements DataResponseListener {

    private final DataRequest request;
    private final DataResponseListener listener;
    private RequestManager manager ;

    /**
     * A null listener is allowed: the request is still unregistered, but nothing is forwarded.
     */
    DataRequestCallback(RequestManager manager, DataRequest request, DataResponseListener listener) {
    	this.manager = manager ;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final void onCancelled() {
    	manager.removeFromDataRequests(request);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public final void onSuccess(Object httpResponse, boolean isFromCache) {
    	manager.removeFromDataRequests(request);

        HttpLog.debug(request, "request " + request + " completed");
        if (listener != null) {
            listener.onSuccess(httpResponse, isFromCache);
        }
    }

    @Override
    public final void onFailure(ErrorType errorType) {
    	manager.removeFromDataRequests(request);
    	

        HttpLog.debug(request, "request " + request + " failed");
        if (listener != null) {
            listener.onFailure(errorType);
        }
    }
}
