package com.sohu.lib.net.parse;

import com.sohu.lib.net.request.NetworkResponse;

/**
 * Turns a response into the object that the listener receives.
 */
public interface ResultParser {

	/**
	 * @param response the response, with its raw data
	 * @param body the data as a UTF-8 string
	 * @return the parsed object; null counts as a failure
	 */
	Object parse(NetworkResponse response, String body) throws Exception;
}
