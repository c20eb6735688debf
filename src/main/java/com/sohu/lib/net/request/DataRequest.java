package com.sohu.lib.net.request;

import com.sohu.lib.net.parse.ResultParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: URL, method, parameters, and how its answer is parsed and cached. The URL with
 * its query string names the request in the cache, in RequestWrapper's equality and in the logs.
 */
public class DataRequest {

	public static final int GET = 0;
	public static final int POST = 1;

	private final String url;
	private final int method;
	/**
	 * Kept in insertion order. Duplicate names are all sent.
	 */
	private final List<String[]> params = new ArrayList<String[]>();
	/**
	 * Set on the main thread, read by the pool threads.
	 */
	private volatile boolean canceled;
	private ResultParser resultParser;
	private boolean needCache;

	public DataRequest(String url, int method) {
		this.url = url;
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public int getMethod() {
		return method;
	}

	public void addQueryParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	/**
	 * The parameters URL-encoded as name=value pairs joined by '&', "" when there are none: the
	 * query string of a GET and the form body of a POST.
	 */
	public String getEncodedParams() {
		StringBuilder encoded = new StringBuilder();
		try {
			for (String[] param : params) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				// URLEncoder writes a space as '+', so "a value" becomes name=a+value. A null name
				// or value throws NullPointerException.
				encoded.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
						.append(URLEncoder.encode(param[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this is not expected to run.
			throw new IllegalStateException(e);
		}
		return encoded.toString();
	}

	public String getUrlWithQueryString() {
		if (params.isEmpty()) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? '?' : '&') + getEncodedParams();
	}

	public String getCacheKey() {
		return getUrlWithQueryString();
	}

	public void setCanceled() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public ResultParser getResultParser() {
		return resultParser;
	}

	public void setResultParser(ResultParser resultParser) {
		this.resultParser = resultParser;
	}

	public boolean isNeedCache() {
		return needCache;
	}

	public void setNeedCache(boolean needCache) {
		this.needCache = needCache;
	}

	/**
	 * From the URL with query string, which ImageRequest's equals compares.
	 */
	@Override
	public int hashCode() {
		// Adding a parameter changes the hash, so add none after the request is put in a hash set.
		String urlWithQueryString = getUrlWithQueryString();
		return urlWithQueryString == null ? 0 : urlWithQueryString.hashCode();
	}
}
