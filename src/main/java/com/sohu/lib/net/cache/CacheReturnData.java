/*
 * Result of a DataCache lookup: a success flag, the cached object, an error type and whether the
 * data is the raw response. originalData defaults to true, and ImageCache sets it false when it
 * returns a decoded Bitmap.
 */
package com.sohu.lib.net.cache;

import com.sohu.lib.net.util.ErrorType;

public class CacheReturnData {

	private boolean success;

	private Object data;

	private ErrorType errorType;

	private boolean originalData = true;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public boolean isOriginalData() {
		return originalData;
	}

	public void setOriginalData(boolean originalData) {
		this.originalData = originalData;
	}

}
