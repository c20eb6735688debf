package com.sohu.lib.net.request.pool;

import com.sohu.lib.net.cache.CacheReturnData;
import com.sohu.lib.net.cache.DataCache;
import com.sohu.lib.net.error.ParseError;
import com.sohu.lib.net.parse.ResultParser;
import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;
import com.sohu.lib.net.request.RequestWrapper;
import com.sohu.lib.net.util.HttpLog;

/**
 * Reads and writes the cache through the request's DataCache.
 */
public class DataRequestPool$DataDispatcher extends DataRequestPool$NetworkDispatcher {

    private DataRequestPool pool;

    public DataRequestPool$DataDispatcher(DataRequestPool pool, int runId) {
        super(pool, runId);
        this.pool = pool;
    }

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
            // Raw entries need parsing; already parsed entries are delivered directly.
            if (cachedRet.isOriginalData()) {
                // cache hit and is original data, so here we have to parse it
                HttpLog.debug(request, "original data");
                if (cachedRet.getData() instanceof NetworkResponse) {
                    NetworkResponse rqCache = (NetworkResponse) cachedRet
                            .getData();
                    Object parseData = null;
                    try {
                        parseData = pool.parseResponse2Data(request, parser,
                                rqCache);
                    } catch (ParseError e) {
                        // A parse error counts as a cache miss, so the network is tried next.
                        return false;
                    }
                    // A null parse result also falls back to the network.
                    if (parseData != null) {
                        pool.onSuccessInUI(req, parseData, true);
                        return true;
                    }
                    HttpLog.debug(request,
                            " data from cache parse error, getting from net");
                }

            } else {
                HttpLog.debug(request, "parsed data, invoke onRecvSuccess");
                // Delivered with isFromCache true, without parsing again.
                pool.onSuccessInUI(req, cachedRet.getData(), true);
                return true;
            }
        }
        // Unusable or non-NetworkResponse entries fall through to the network.
        return false;
    }

    @Override
    protected void onCacheData(RequestWrapper rw, NetworkResponse response) {
        DataRequest request = rw.getRequest();
        DataCache cacheListener = rw.getCacheListener();
        // The response has its parsed data attached by this point.
        cacheListener.saveData(request, response);
    }

}
