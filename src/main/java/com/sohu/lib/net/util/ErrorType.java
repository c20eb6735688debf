package com.sohu.lib.net.util;

/**
 * 网络请求返回的结果类型
 *
 */
public enum ErrorType {

    /** 成功 */
    SUCCESS, 
    /** 无网络 */
    ERROR_NO_NET, 
    /** 网络请求异常 */
    ERROR_SERVICE_EXCEPTION, 
    /** 默认的网络请求失败 */
    ERROR_DEFAULT_NET_FAILED,
    /** 网络连接超时 */
    ERROR_SOCKET_TIMEOUT,
    /** 端侧参数验证失败 */
    ERROR_CLIENT_PARAM_INVALID,
    /** 仅返回缓存错误,即没有缓存数据 */
    ERROR_CACHE_ONLY_NO_DATA;

}
