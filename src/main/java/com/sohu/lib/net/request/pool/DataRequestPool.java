/*
 * Runs DataRequests on up to poolSize worker threads that take RequestWrappers from a bounded
 * queue. addTask enqueues a request and claims a free slot with compareAndSet on mProcessState to
 * start a dispatcher. Each dispatcher checks for cancellation, tries the cache through
 * onReadCache, falls back to the shared network, parses, caches, and posts success, failure or
 * cancel notifiers to the Handler. A dispatcher exits after 20 idle seconds and frees its slot.
 * startSyncRequest does cache-then-network on the caller's thread and returns the raw body.
 */
package com.sohu.lib.net.request.pool;

import android.content.Context;
import android.os.Build;

import com.sohu.lib.common.task.manager.LIFOBlockingQueue;
import com.sohu.lib.net.cache.CacheReturnData;
import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.error.ParseError;
import com.sohu.lib.net.error.VolleyError;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.BasicNetwork;
import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.HttpClientFactory;
import com.sohu.lib.net.request.HttpClientStack;
import com.sohu.lib.net.request.HttpStack;
import com.sohu.lib.net.request.HurlStack;
import com.sohu.lib.net.request.ImageRequest;
import com.sohu.lib.net.request.Network;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.request.listener.DataResponseListener;
import com.sohu.lib.net.util.ErrorType;
import com.sohu.lib.net.util.HttpLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 缺省数据队列实现类
 */
public class DataRequestPool extends BaseRequestPool {

    /**
     * Capacity of the prepare queue; addTask drops requests once it is full, telling only a
     * registered IQueueFull.
     */
    protected static final int MAX_PREPARE_NUM = 40;
    /**
     * Index i holds the dispatcher started for slot i; it is replaced whenever addTask restarts
     * that slot.
     */
    protected final NetworkDispatcher[] mHttpThread;
    /**
     * One instance is shared by every dispatcher and by startSyncRequest.
     */
    protected Network network;
    protected LIFOBlockingQueue mHttpPrepareQueue;
    /**
     * Slot i holds the wrapper dispatcher i is working on, or null while it waits on the queue;
     * isRequestInProcessing scans it.
     */
    final RequestWrapper[] runningRequests;
    private final int threadCount;

    /**
     * Four worker slots by default.
     */
    public DataRequestPool(Context context) {
        this(context, 4);
    }

    /**
     * poolSize sizes all three per-slot arrays. With 0, requests are queued but no worker is ever
     * started; a negative size throws NegativeArraySizeException.
     */
    public DataRequestPool(Context context, int poolSize) {
        super(context);
        threadCount = poolSize;
        final HttpStack stack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            // below API 9 the Apache HttpClient stack is used
            stack = new HttpClientStack(HttpClientFactory.getHttpClient(context));
        }
        network = new BasicNetwork(stack);
        runningRequests = new RequestWrapper[poolSize];
        mHttpThread = new NetworkDispatcher[poolSize];
        // Every flag starts false, so the first addTask calls claim slots 0, 1, 2 and so on in
        // order.
        mProcessState = new AtomicBoolean[poolSize];
        for (int i = 0; i < poolSize; i++) {
            mProcessState[i] = new AtomicBoolean(false);
        }
        mHttpPrepareQueue = new LIFOBlockingQueue(MAX_PREPARE_NUM);
    }

    /**
     * Wraps the request and queues it. If the queue accepts it, the loop starts a new dispatcher
     * in the lowest free slot. For example, with 4 slots and slots 0 to 2 busy, slot 3 is claimed.
     * If every slot is busy, the request waits for a running dispatcher's next poll. A free slot
     * is claimed even when a running dispatcher is idle, so the thread count grows up to
     * threadCount.
     */
    public void addTask(DataRequest req, DataResponseListener listener,
                        ResultParser parser, DataCache cacheListener,
                        boolean isCacheOnly) {

        RequestWrapper reqW = new RequestWrapper(req, listener, parser,
                cacheListener, isCacheOnly);

        // When the queue is full the request is dropped: the data pool tells no one, the image
        // pool fails the listener through IQueueFull.
        if (!mHttpPrepareQueue.offer(reqW)) {
            return;
        }

        for (int i = 0; i < threadCount; i++) {
            // compareAndSet lets only one of several concurrent callers claim a given slot. The
            // flag returns to false only when that slot's thread leaves its loop.
            if (mProcessState[i].compareAndSet(false, true)) {
                // Overwriting is safe here: a false flag means the previous thread in this slot
                // has already left its loop.
                mHttpThread[i] = newDispitcher(i);
                setPriorityForThread(mHttpThread[i]);
                mHttpThread[i].start();
                return;
            }
        }
    }

    /**
     * NORM_PRIORITY - 1, which is 4, keeps workers just below normal threads; subclasses may
     * override.
     */
    protected void setPriorityForThread(Thread httpThread) {
        httpThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Hook for subclasses; the default dispatcher reads and writes cache through each wrapper's
     * DataCache.
     */
    protected NetworkDispatcher newDispitcher(int id) {
        return new DataDispatcher(this, id);
    }

    /**
     * Runs on the calling thread and applies no ResultParser: it returns the body decoded as
     * UTF-8. It returns null if the request is canceled at any of three checkpoints, or if a
     * VolleyError is caught.
     */
    public String startSyncRequest(DataRequest req, DataCache cacheListener) {
        try {
            HttpLog.debug(req, "startSyncRequest : ");
            String reqUrl = req.getUrlWithQueryString();
            HttpLog.debug(req, "sync Request starts!!!--->" + reqUrl);

            if (isRequestCanceled(req)) {
                return null;
            }

            // get from cache begin
            HttpLog.debug("sync get from cache begin");

            CacheReturnData ret = null;
            // The short-circuit chain calls loadLocalData only with a non-null cache, and treats
            // it as a hit only for successful, non-null, original data that is a NetworkResponse.
            if (cacheListener != null
                    && (ret = cacheListener.loadLocalData(req)) != null
                    && ret.isSuccess() && ret.getData() != null
                    && ret.isOriginalData()
                    && ret.getData() instanceof NetworkResponse) {
                NetworkResponse rqCache = (NetworkResponse) ret.getData();
                String strResult = responseBodyToString(rqCache);
                HttpLog.debug("sync get from cache success");
                return strResult;
            }
            HttpLog.debug("sync get from cache fail");

            if (isRequestCanceled(req)) {
                return null;
            }

            // get from net begin
            HttpLog.debug("sync get from net");

            NetworkResponse response = network.performRequest(req, context);

            // A cancel during the network call discards the response, and it is not cached either.
            if (isRequestCanceled(req)) {
                return null;
            }

            HttpLog.debug("sync get from net success");

            String strResult = responseBodyToString(response);
            // Saving comes after the body has been converted, so a response whose conversion
            // throws is not stored.
            if (cacheListener != null) {
                cacheListener.saveData(req, response);
            }
            return strResult;
        } catch (VolleyError e) {
            // A failure on a canceled request returns null without logging the error.
            if (isRequestCanceled(req)) {
                return null;
            }
            HttpLog.debug("Request Failed!!!, could not open response entity!!!");
            HttpLog.error(e);

        }
        return null;
    }

    @Override
    protected String getDefaultCacheDir() {
        return "data_cache";
    }

    /**
     * @param req             请求
     * @param responseEntity  数据
     * @param isFromCache     是否缓存
     */
    final protected void onSuccessInUI(RequestWrapper req,
                                       Object responseEntity, boolean isFromCache) {
        // Posting to the shared Handler makes listener callbacks run on the Handler's thread, not
        // on the worker.
        runOnUiThread(new SuccessNotifier(this, req, responseEntity,
                isFromCache));
    }

    /**
     * @param req      请求
     * @param code     错误码
     */
    protected void onErrorInUI(RequestWrapper req, ErrorType code) {
        // Same delivery path as onSuccessInUI, carrying the ErrorType instead of data.
        runOnUiThread(new FailureNotifier(this, req, code));
    }

    protected void onRecvCanceled(DataResponseListener listener) {
        // Only the listener is passed, since a cancellation carries no result.
        runOnUiThread(new CancelNotifier(this, listener));
    }

    /**
     * @param req      请求
     * @param response 网络数据
     * @param parser   解析
     * @return parsedData  解析
     * @throws ParseError
     */
    protected Object parseResponse2Data(DataRequest req, ResultParser parser,
                                        NetworkResponse response) throws ParseError {
        // The body is decoded by getResponseBody, then the response and the string go to the
        // parser. Any Exception, checked or not, becomes a ParseError, so callers face one error
        // type. A null returned by the parser passes through, and callers treat it as failure.
        Object parsedData = null;
        try {
            String netResult = getResponseBody(req, response);
            parsedData = parser.parse(response, netResult);
        } catch (Exception e) {
            HttpLog.debug(req, "exception occured when parsing data");
            HttpLog.error(e);
            throw new ParseError();
        }
        return parsedData;
    }

    protected String getResponseBody(DataRequest req, NetworkResponse response) {
        // Null data yields "", and a decoding exception is logged and also yields "". The whole
        // body is written to the debug log.
        String netResult = "";
        try {
            if (response.data != null) {
                netResult = new String(response.data, "UTF-8");
            }
        } catch (Exception e) {
            HttpLog.error(e);
        }
        HttpLog.debug(req, "net response string is : " + netResult);
        return netResult;
    }

    /**
     * Unlike getResponseBody, null data here raises ParseError, because the String constructor
     * throws on a null array and that exception is converted.
     */
    private static String responseBodyToString(NetworkResponse response) throws ParseError {
        String responseBody = "";
        try {
            responseBody = new String(response.data, "UTF-8");
        } catch (Exception e) {
            throw new ParseError();
        }
        return responseBody;
    }

    /**
     * A linear scan of the worker slots. Matching relies on RequestWrapper.equals, and a null
     * argument is never found.
     */
    protected boolean isRequestInProcessing(RequestWrapper request) {
        if (request == null)
            return false;
        for (int i = 0; i < runningRequests.length; i++) {
            if (runningRequests[i] != null
                    && runningRequests[i].equals(request))
                return true;
        }

        return false;
    }

    /**
     * Builds a probe wrapper with no listener, parser or cache, then checks the waiting queue
     * before the running slots. The answer is a snapshot that can change as soon as it returns.
     */
    public boolean isRequestInProcessing(ImageRequest request) {
        RequestWrapper realReq = new RequestWrapper(request, null, null, null,
                false);
        if (mHttpPrepareQueue.contains(realReq)
                || isRequestInProcessing(realReq))
            return true;

        return false;
    }

    /**
     * Worker thread bound to one slot (runId). Subclasses supply the cache read and write steps.
     */
    public static abstract class NetworkDispatcher extends Thread {

        protected int runId = 0;
        private DataRequestPool pool;

        public NetworkDispatcher(DataRequestPool pool, int runId) {
            super();
            this.pool = pool;
            this.runId = runId;
        }

        /**
         * Returns true once a result from cache has been delivered, so the loop skips the network.
         * It is only called when the wrapper has a DataCache.
         */
        protected abstract boolean onReadCache(RequestWrapper rw);

        /**
         * Called only after a successful parse, with the response already carrying its parsed
         * data.
         */
        protected abstract void onCacheData(RequestWrapper rw, NetworkResponse response);

        @Override
        public void run() {
            RequestWrapper realReq = null;

            // serve queued requests until none arrives within 20 seconds
            while (true) {
                try {
                    // Waits up to 20 seconds with the slot free; if nothing arrives the thread exits.
                    pool.runningRequests[runId] = null;
                    realReq = (RequestWrapper) pool.mHttpPrepareQueue
                            .poll(20, TimeUnit.SECONDS);
                    // Publishing the polled wrapper lets isRequestInProcessing see it. On timeout
                    // this stores null before the loop breaks.
                    pool.runningRequests[runId] = realReq;
                    if (realReq == null) {
                        break;
                    }

                    DataRequest request = realReq.getRequest();
                    // A wrapper without a request is skipped with no callback.
                    if (request == null)
                        continue;
                    HttpLog.debug(request,
                            "async Request starts!!!--->" + request.getUrlWithQueryString());

                    DataResponseListener responseListener = realReq
                            .getResponseListener();
                    ResultParser parser = realReq.getParser();
                    // Without a listener or a parser there is no one to notify and no way to
                    // parse, so the request is dropped silently.
                    if (responseListener == null || parser == null) {
                        continue;
                    }
                    if (request.isCanceled()) {
                        HttpLog.debug(request, "request " + request + " canceled");
                        pool.onRecvCanceled(responseListener);
                        continue;
                    }

                    // get from cache begin
                    HttpLog.debug(request, "get data from cache");

                    DataCache cacheListener = realReq.getCacheListener();
                    // A DataCache is required before onReadCache is called. When it returns true
                    // the result has already been posted.
                    if ((cacheListener != null && onReadCache(realReq))) {
                        continue;
                    }

                    // cached data was not found
                    // if request r is cache-only, then the error occurred
                    if (realReq.isCacheOnly()) {
                        // This also covers a cache-only request that has no DataCache, since the
                        // cache step was skipped.
                        pool.onErrorInUI(realReq, ErrorType.ERROR_CACHE_ONLY_NO_DATA);
                        continue;
                    }

                    // A second check, so a cancel made during the cache lookup avoids the network
                    // call.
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

                    Object parsedData = pool.parseResponse2Data(request, parser,
                            response);

                    // A null parse result is reported as a network failure and nothing is cached.
                    if (parsedData == null) {
                        HttpLog.debug("parsed Data is null");
                        pool.onErrorInUI(realReq,
                                ErrorType.ERROR_DEFAULT_NET_FAILED);
                        continue;
                    }

                    HttpLog.debug(request, "get " + parsedData + " after parse, save to cache");
                    // The parsed data is attached before caching, so onCacheData stores it along
                    // with the raw response.
                    response.setParsedData(parsedData);
                    if (cacheListener != null) {
                        onCacheData(realReq, response);
                    }

                    HttpLog.debug(request, "refresh ui success");

                    pool.onSuccessInUI(realReq, parsedData, false);
                } catch (VolleyError e) {
                    HttpLog.error(e);
                    pool.onErrorInUI(realReq,
                            ErrorType.ERROR_DEFAULT_NET_FAILED);
                } catch (Exception e) {
                    HttpLog.error(e);
                    pool.onErrorInUI(realReq,
                            ErrorType.ERROR_DEFAULT_NET_FAILED);
                }

            }

            // Clearing the flag only after the loop ends lets a later addTask start a fresh
            // dispatcher in this slot.
            pool.resetProcessState(runId);

        }

    }

    /**
     * Default dispatcher that reads and writes cache through the wrapper's DataCache.
     */
    public static class DataDispatcher extends NetworkDispatcher {

        /**
         * NetworkDispatcher's pool field is private, so this subclass keeps its own reference.
         */
        private DataRequestPool pool;

        public DataDispatcher(DataRequestPool pool, int runId) {
            super(pool, runId);
            this.pool = pool;
        }

        /**
         * Returns false, sending the request to the network, when cachedRet is null, unsuccessful
         * or empty. It also returns false when original data is not a NetworkResponse, when
         * parsing throws ParseError, or when parsing yields null. Data that is not original is
         * delivered as-is without parsing. Every delivery sets isFromCache to true.
         */
        @Override
        protected boolean onReadCache(RequestWrapper req) {
            DataRequest request = req.getRequest();
            DataCache cacheListener = req.getCacheListener();

            // 检查缓存.
            CacheReturnData cachedRet = cacheListener.loadLocalData(request);

            ResultParser parser = req.getParser();
            // cache was found
            if (cachedRet != null && cachedRet.isSuccess()
                    && cachedRet.getData() != null) {
                if (cachedRet.isOriginalData()) {
                    // cache hit and is original data, so here we have to parse it
                    HttpLog.debug(request, "original data");
                    if (cachedRet.getData() instanceof NetworkResponse) {
                        NetworkResponse rqCache = (NetworkResponse) cachedRet
                                .getData();
                        Object parsedData = null;
                        try {
                            parsedData = pool.parseResponse2Data(request, parser,
                                    rqCache);
                        } catch (ParseError e) {
                            return false;
                        }
                        if (parsedData != null) {
                            pool.onSuccessInUI(req, parsedData, true);
                            return true;
                        }
                        HttpLog.debug(request,
                                " data from cache parse error, getting from net");
                    }

                } else {
                    HttpLog.debug(request, "parsed data, invoke onRecvSuccess");
                    pool.onSuccessInUI(req, cachedRet.getData(), true);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onCacheData(RequestWrapper rw, NetworkResponse response) {
            DataRequest request = rw.getRequest();
            DataCache cacheListener = rw.getCacheListener();
            // Stores the whole response, which by now also carries its parsed data.
            cacheListener.saveData(request, response);
        }

    }
}
