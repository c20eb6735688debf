/*
 * Callback for a data request: success with a cache flag, cancellation, or failure with an
 * ErrorType.
 */
package com.sohu.lib.net.request.listener;

import com.sohu.lib.net.util.ErrorType;

public interface DataResponseListener {
	void onSuccess(Object response, boolean isFromCache);

	void onCancelled();

	void onFailure(ErrorType errorType);
}
