/*
 * Bundles what a pool needs to run one request: the request, its parser, its response listener, an
 * optional cache and a cache-only flag fixed at construction. Two wrappers are equal when their
 * requests have the same non-empty URL with query string, which lets duplicate requests be
 * detected.
 */
package com.sohu.lib.net.request;

import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.parse.DoNothingParser;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.utils.StringUtils;

public class RequestWrapper {
	
	private DataRequest request;
	
	private ResultParser parser;

	private DataResponseListener responseListener;
	
	private DataCache cacheListener;
	
	private final boolean cacheOnly;
	
	public RequestWrapper(DataRequest request,DataResponseListener responseListener, ResultParser parser,DataCache cacheListener,boolean cacheOnly){
		this.request = request;
		this.parser = parser;
		this.responseListener = responseListener;
		this.cacheListener = cacheListener;
		this.cacheOnly = cacheOnly;
	}
	
	public DataRequest getRequest() {
		return request;
	}

	public void setRequest(DataRequest request) {
		this.request = request;
	}

	public ResultParser getParser() {
		// A missing parser is replaced once with a DoNothingParser and kept, so callers never
		// receive null.
		if(parser == null){
			parser = new DoNothingParser();
		}
		return parser;
	}

	public void setParser(ResultParser parser) {
		this.parser = parser;
	}

	public DataResponseListener getResponseListener() {
		return responseListener;
	}

	public void setResponseListener(DataResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public DataCache getCacheListener() {
		return cacheListener;
	}

	public void setCacheListener(DataCache cacheListener) {
		this.cacheListener = cacheListener;
	}

	/**
	 * 
	 * @param otherRequestWrapper
	 * @return 当url完全一直是，就认为是同一个request
	 */
	@Override
	public boolean equals(Object otherRequestWrapper){
		// The argument is cast without a type check, so it must be a RequestWrapper or null.
		if(otherRequestWrapper == null) 
			return false;
		RequestWrapper other = (RequestWrapper)otherRequestWrapper;
	    if(request == null || other.request == null)
	    	return false;
		String url1 = request.getUrlWithQueryString();
		String url2 = other.request.getUrlWithQueryString();
		// Wrappers without a URL are never equal, not even a wrapper compared with itself.
		if(StringUtils.isEmpty(url1) || StringUtils.isEmpty(url2))
			return false;
		return url1.equals(url2);
	}

	@Override
	public int hashCode() {
		// Same URL with query string, same hash, as DataRequest's.
		return request == null ? 0 : request.hashCode();
	}

	public boolean isCacheOnly() {
		return cacheOnly;
	}
	
	
}
