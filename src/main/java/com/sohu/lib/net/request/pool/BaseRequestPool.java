/*
 * Base for request pools. It holds the Context, a Handler to which runOnUiThread posts callbacks,
 * and one busy flag per worker slot. Subclasses allocate the flags, and resetProcessState clears
 * one when its worker ends.
 */
package com.sohu.lib.net.request.pool;

import android.content.Context;
import android.os.Handler;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.util.HttpLog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRequestPool {

    protected Context context;
    /**
     * Static, so every pool shares it; new Handler() binds to the Looper of the thread that first
     * initialises this class.
     */
    public static Handler mHandler = new Handler();
    protected AtomicBoolean[] mProcessState;


    public final void runOnUiThread(Runnable r) {
        mHandler.post(r);
    }

    public Context getContext() {
        return context;
    }

    public BaseRequestPool(Context context) {
        this.context = context;
    }

    protected abstract String getDefaultCacheDir();

    /**
     * Logs the cancellation as a side effect, so each call on a canceled request adds a log line.
     */
    protected boolean isRequestCanceled(DataRequest req) {
        if (req.isCanceled()) {
            HttpLog.debug(req, "request " + req + " canceled");
            return true;
        }
        return false;
    }

    protected void resetProcessState(int threadIndex){
    	mProcessState[threadIndex].set(false);
    }
}
