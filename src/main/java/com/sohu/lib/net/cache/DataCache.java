/*
 * Contract shared by the disk caches: look up a request's stored data, store a response, and trim
 * the stored files.
 */
package com.sohu.lib.net.cache;

import com.sohu.lib.net.request.DataRequest;
import com.sohu.lib.net.request.NetworkResponse;

public interface DataCache {

	CacheReturnData loadLocalData(DataRequest request);

	void saveData(DataRequest request, NetworkResponse response);

	void reduceSizeIfRequired();

}
