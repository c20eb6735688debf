/*
 * Runnable that tells a response listener its request was cancelled; a null listener makes run do
 * nothing.
 */
package com.sohu.lib.net.request.pool;

import com.sohu.lib.net.request.listener.DataResponseListener;

final class CancelNotifier implements Runnable {
    private final DataResponseListener listener;

    CancelNotifier(DataRequestPool rp, DataResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
