/*
 * Turns a DataRequest into an Apache HttpGet or HttpPost, adds the caller's headers, and executes
 * it on the HttpClient passed to the constructor. It returns the raw HttpResponse for BasicNetwork
 * to read. The client is shared by all calls and is not closed here.
 */
package com.sohu.lib.net.request;

import android.content.Context;

import com.sohu.lib.net.error.VolleyError;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * An HttpStack over an Apache HttpClient.
 */
public class HttpClientStack implements HttpStack {

	private final HttpClient client;

	public HttpClientStack(HttpClient client) {
		this.client = client;
	}

	/**
	 * The same GET or POST as HurlStack sends; an IOException becomes VolleyError.
	 */
	@Override
	public HttpResponse performRequest(DataRequest request, Map<String, String> additionalHeaders, Context context) {
		try {
			HttpUriRequest httpRequest;
			// Any method value other than POST is sent as a GET.
			if (request.getMethod() == DataRequest.POST) {
				HttpPost post = new HttpPost(request.getUrl());
				// For a POST the encoded parameters become a UTF-8 form body and are not put on
				// the URL, unlike a GET, which carries them in its query string.
				StringEntity form = new StringEntity(request.getEncodedParams(), "UTF-8");
				form.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
				post.setEntity(form);
				httpRequest = post;
			} else {
				httpRequest = new HttpGet(request.getUrlWithQueryString());
			}
			for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
				httpRequest.addHeader(header.getKey(), header.getValue());
			}
			return client.execute(httpRequest);
		} catch (IOException e) {
			throw new VolleyError(e);
		}
	}
}
