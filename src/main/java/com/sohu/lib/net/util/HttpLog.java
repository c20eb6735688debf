/*
 * Thin wrappers over LogUtils that tag network messages with an HTTP prefix, optionally including
 * the request.
 */
package com.sohu.lib.net.util;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.utils.LogUtils;

/**
 * 网络日志
 *
 */
public class HttpLog {

    public static void debug(String msg) {
        // Appending "" turns a null message into the text null.
        LogUtils.d("HTTP : ", msg + "");
    }
    
    public static void debug(DataRequest req, String msg) {
        LogUtils.d("HTTP : " + req, msg + "");
    }
    
    public static void error(Throwable t) {
        LogUtils.e("HTTP : ", t.toString(), t);
    }
    
    /**
     * Unlike error, this logs only the throwable's text and does not pass the throwable itself.
     */
    public static void e(Throwable t) {
        LogUtils.e("HTTP : ", t.toString());
    }

}
