package com.sohu.lib.net.request;

import android.content.Context;

/**
 * Turns a DataRequest into a NetworkResponse; LocalNetwork is one implementation that needs no
 * HTTP.
 */
public interface Network {

    /**
     * Performs the specified request.
     * @param request Request to process
     * @param mContext Context used while processing the request
     * @return A {@link NetworkResponse} with data and caching metadata
     */
    public NetworkResponse performRequest(DataRequest request, Context mContext);
}
