package com.sohu.lib.net.request.pool;

import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.error.VolleyError;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.net.util.HttpLog;

import java.util.concurrent.TimeUnit;

public abstract class DataRequestPool$NetworkDispatcher extends Thread {

    /**
     * Index into the pool's runningRequests and mProcessState arrays.
     */
    protected int runId = 0;
    private DataRequestPool pool;

    public DataRequestPool$NetworkDispatcher(DataRequestPool pool, int runId) {
        super();
        this.pool = pool;
        this.runId = runId;
    }

    protected abstract boolean onReadCache(RequestWrapper rw);

    protected abstract void onCacheData(RequestWrapper rw, NetworkResponse response);

    @Override
    public void run() {
        RequestWrapper realReq = null;

        // serve queued requests until none arrives within 20 seconds
        while (true) {
            try {
                // Waits up to 20 seconds; if nothing arrives the thread exits.
                realReq = (RequestWrapper) pool.mHttpPrepareQueue
                        .poll(20, TimeUnit.SECONDS);
                // Set before the null check, so the slot is cleared when the thread stops idle.
                pool.runningRequests[runId] = realReq;
                if (realReq == null) {
                    break;
                }

                DataRequest request = realReq.getRequest();
                // A null request or listener is skipped with no callback.
                if (request == null)
                    continue;
                HttpLog.debug(request,
                        "async Request starts!!!--->" + request.getUrlWithQueryString());

                DataResponseListener responseListener = realReq
                        .getResponseListener();
                ResultParser parser = realReq.getParser();
                if (responseListener == null || parser == null) {
                    continue;
                }
                // Canceled requests are reported through onRecvCanceled and not fetched.
                if (request.isCanceled()) {
                    HttpLog.debug(request, "request " + request + " canceled");
                    pool.onRecvCanceled(responseListener);
                    continue;
                }

                // get from cache begin
                HttpLog.debug(request, "get data from cache");

                DataCache cacheListener = realReq.getCacheListener();
                // A true result means the listener has already been notified from cache.
                if ((cacheListener != null && onReadCache(realReq))) {
                    continue;
                }

                // cached data was not found
                // if request r is cache-only, then the error occurred
                if (realReq.isCacheOnly()) {
                    // Cache-only requests never reach the network.
                    pool.onErrorInUI(realReq, ErrorType.ERROR_CACHE_ONLY_NO_DATA);
                    continue;
                }

                // Checked again because the cache lookup may have taken time.
                if (request.isCanceled()) {
                    HttpLog.debug(request, "request " + request + " canceled");
                    pool.onRecvCanceled(responseListener);
                    continue;
                }

                HttpLog.debug(request,
                        "cache did not hit, get data from net");

                NetworkResponse response = pool.network.performRequest(request, pool.context);

                HttpLog.debug(request,
                        "get " + response + "from net , begin to parse it");

                Object parseD = pool.parseResponse2Data(request, parser,
                        response);

                // Null after parsing is reported as a network failure.
                if (parseD == null) {
                    HttpLog.debug("parsed Data is null");
                    pool.onErrorInUI(realReq,
                            ErrorType.ERROR_DEFAULT_NET_FAILED);
                    continue;
                }

                HttpLog.debug(request, "get " + parseD + " after parse, save to cache");
                // Attached before caching so the cache can store the parsed form.
                response.setParsedData(parseD);
                if (cacheListener != null) {
                    onCacheData(realReq, response);
                }

                HttpLog.debug(request, "refresh ui success");

                pool.onSuccessInUI(realReq, parseD, false);
            } catch (VolleyError e) {
                HttpLog.error(e);
                // realReq is the current request, so the failure goes to its listener.
                pool.onErrorInUI(realReq,
                        ErrorType.ERROR_DEFAULT_NET_FAILED);
            } catch (Exception e) {
                HttpLog.error(e);
                pool.onErrorInUI(realReq,
                        ErrorType.ERROR_DEFAULT_NET_FAILED);
            }

        }

        // Runs only after the idle timeout, freeing the slot for addTask.
        pool.resetProcessState(runId);

    }

}
