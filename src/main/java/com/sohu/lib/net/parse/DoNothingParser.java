package com.sohu.lib.net.parse;

import com.sohu.lib.net.request.NetworkResponse;

/**
 * Hands on the body string as it is.
 */
public class DoNothingParser implements ResultParser {

	@Override
	public Object parse(NetworkResponse response, String body) {
		// A null body stays null, which ResultParser counts as a failure.
		return body;
	}
}
