package com.sohu.lib.net.request.listener;

import com.sohu.lib.net.request.DataRequest;

/**
 * Notified when a request is finished.
 */
public interface RequestListener {
    /**
     * Called when the request is finished.
     *
     * @param request the finished request
     */
    void finish(DataRequest request);
}
