/*
 * Carries one response: status, raw bytes, headers and the 304 flag, plus an optional parsed
 * object and a freshness window. The two short constructors default to status 200 and notModified
 * false. The save time (milliseconds) and valid interval (seconds) are set separately and only
 * isExpired reads them together.
 */
package com.sohu.lib.net.request;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * Data and headers returned from {@link Network#performRequest(DataRequest, android.content.Context)}.
 */
public class NetworkResponse implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/** The HTTP status code. */
	public int statusCode;

	/** Raw data from this response. */
	public byte[] data;

	/** Response headers. */
	public Map headers;

	/** True if the server returned a 304 (Not Modified). */
	public boolean notModified;
	
	public Object parsedData;
	
	protected int validInterval;
	
	protected long saveTime;

	
	public NetworkResponse(byte[] data) {
		this(HttpStatus.SC_OK, data, Collections.<String, String> emptyMap(), false);
	}

	public NetworkResponse(byte[] data, Map headers) {
		this(HttpStatus.SC_OK, data, headers, false);
	}

	public NetworkResponse(int statusCode, byte[] data, Map headers,
			boolean notModified) {
		super();
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.notModified = notModified;
	}

	public boolean isExpired() {
		// Math.abs makes a save time in the future count like one in the past. E.g. interval 60
		// and a save 30000 ms ago gives 30000 < 60000, so not expired; an interval of 0 or less is
		// always expired.
		if (Math.abs(System.currentTimeMillis() - saveTime) < validInterval * 1000L) {
			return false;
		}
		return true;
	}

	public void setValidInterval(int interval) {
		this.validInterval = interval;
	}

	public void setSaveTime(long localTime) {
		this.saveTime = localTime;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public int getValidInterval() {
		return validInterval;
	}
	
	public void setParsedData(Object data){
		this.parsedData = data;
	}
	
	public Object getParsedData(){
		return this.parsedData;
	}
}
