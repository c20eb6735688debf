/*
 * Listener base that ignores cancellation and leaves success and failure to subclasses.
 */
package com.sohu.lib.net.request.listener;

public abstract class DefaultDataResponse implements DataResponseListener {
    @Override
    public void onCancelled() {
    }
}
