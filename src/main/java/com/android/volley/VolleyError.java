package com.android.volley;

/**
 * Exception style class encapsulating Volley errors; patched to also carry an error code
 * (new VolleyError(401) for an expired login, read back through getErrorCode()).
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	public final NetworkResponse networkResponse;
	private long networkTimeMs;
	private int errorCode;

	public VolleyError() {
		networkResponse = null;
	}

	/**
	 * Only the code is kept; networkResponse stays null, so callers read getErrorCode, not a
	 * response status.
	 */
	public VolleyError(int errorCode) {
		networkResponse = null;
		this.errorCode = errorCode;
	}

	public VolleyError(NetworkResponse response) {
		networkResponse = response;
		if (response != null) {
			errorCode = response.statusCode;
		}
	}

	public VolleyError(String exceptionMessage) {
		super(exceptionMessage);
		networkResponse = null;
	}

	public VolleyError(String exceptionMessage, Throwable reason) {
		super(exceptionMessage, reason);
		networkResponse = null;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}

	/* package */ void setNetworkTimeMs(long networkTimeMs) {
		this.networkTimeMs = networkTimeMs;
	}

	public long getNetworkTimeMs() {
		return networkTimeMs;
	}

	/** The code given to the constructor, or the HTTP status of the response; 0 when neither. */
	public int getErrorCode() {
		return errorCode;
	}
}
