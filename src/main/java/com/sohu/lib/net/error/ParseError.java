package com.sohu.lib.net.error;

/**
 * A response that could not be parsed.
 */
public class ParseError extends VolleyError {

	private static final long serialVersionUID = 1L;
}
