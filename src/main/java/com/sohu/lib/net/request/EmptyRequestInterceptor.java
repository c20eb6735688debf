/*
 * An Apache HttpClient request interceptor whose process method does nothing, so requests pass
 * through it unchanged.
 */
package com.sohu.lib.net.request;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * A request interceptor that leaves requests unchanged.
 */
final class EmptyRequestInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) {
    }
}
