/*
 * Contract for running a DataRequest over HTTP with extra headers, returning Apache's raw
 * HttpResponse.
 */
package com.sohu.lib.net.request;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpResponse;

public interface HttpStack {

	public HttpResponse performRequest(DataRequest request,Map<String,String> additionalHeaders,Context context);
}
