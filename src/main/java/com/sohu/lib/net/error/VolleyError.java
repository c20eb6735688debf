package com.sohu.lib.net.error;

/**
 * A failed request. Unchecked, since Network and HttpStack declare no exceptions.
 */
public class VolleyError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * No message and no cause, so getMessage returns null.
	 */
	public VolleyError() {
	}

	public VolleyError(String message) {
		super(message);
	}

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
