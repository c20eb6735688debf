/*
 * Performs one request on HttpURLConnection and wraps the result in an Apache BasicHttpResponse,
 * so BasicNetwork can read it the same way as an answer from HttpClientStack. Each call opens a
 * new connection, going through the active APN's WAP proxy when WapApnUtil returns one, with
 * 15-second timeouts and caching turned off. The body stream is passed on unread inside a
 * BasicHttpEntity, and the caller reads and closes it.
 */
package com.sohu.lib.net.request;

import android.content.Context;

import com.sohu.lib.net.error.VolleyError;
import com.sohu.lib.utils.WapApnUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * An HttpStack over HttpURLConnection.
 */
public class HurlStack implements HttpStack {

	private static final int TIMEOUT_MS = 15000;

	/**
	 * A GET opens the URL with its query string; a POST opens the URL and sends the parameters as
	 * a form body. An IOException becomes VolleyError.
	 */
	@Override
	public HttpResponse performRequest(DataRequest request, Map<String, String> additionalHeaders, Context context) {
		try {
			boolean post = request.getMethod() == DataRequest.POST;
			URL url = new URL(post ? request.getUrl() : request.getUrlWithQueryString());
			Proxy proxy = WapApnUtil.getHttpProxy(context);
			HttpURLConnection connection = (HttpURLConnection) (proxy == null ? url.openConnection()
					: url.openConnection(proxy));
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// With setUseCaches(false) the platform's HTTP cache is left out, so every call
			// reaches the server.
			connection.setUseCaches(false);
			for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
				connection.addRequestProperty(header.getKey(), header.getValue());
			}
			// The method and headers must be set before getOutputStream, because that call starts
			// the request and later changes throw.
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(request.getEncodedParams().getBytes("UTF-8"));
				out.close();
			}
			int statusCode = connection.getResponseCode();
			// getResponseCode gives -1 when the answer is not valid HTTP, and that case is turned
			// into an IOException and then a VolleyError.
			if (statusCode == -1) {
				throw new IOException("no response code from " + url);
			}
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
					new ProtocolVersion("HTTP", 1, 1), statusCode, connection.getResponseMessage()));
			// For a status of 400 or more, getInputStream would throw, so the error stream is
			// used. It can be null, and then the response has no entity and BasicNetwork reads an
			// empty body.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContent(in);
				entity.setContentLength(connection.getContentLength());
				entity.setContentType(connection.getContentType());
				response.setEntity(entity);
			}
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The null key holds the status line.
				if (header.getKey() != null) {
					// Only the first value of each header is copied.
					response.addHeader(header.getKey(), header.getValue().get(0));
				}
			}
			return response;
		} catch (IOException e) {
			throw new VolleyError(e);
		}
	}
}
