/*
 * An Apache HttpClient response interceptor whose process method does nothing, so responses pass
 * through it unchanged.
 */
package com.sohu.lib.net.request;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * A response interceptor that leaves responses unchanged.
 */
final class EmptyResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
    }
}
