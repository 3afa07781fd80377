/*
 * An exception carrying a numeric error code that says why a download failed. The codes run from
 * 100000 (unknown) up to 100018; the no-argument and Throwable constructors leave the code at
 * ERROR_CODE_UNKNOWN.
 */
package com.solvanex.patient.utils.download;

public class DownloadException extends Exception {
	
	/**
	 * Fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -7865097308678811852L;

	/**
	 * Set by the field initializer, so the Throwable constructor, which does not assign it, keeps
	 * ERROR_CODE_UNKNOWN.
	 */
	private int errorCode = ERROR_CODE_UNKNOWN;

	public static final int ERROR_CODE_UNKNOWN = 100000;
	public static final int ERROR_CODE_SDCARD_NOT_AVAILABLE = 100001;
	public static final int ERROR_CODE_SDCARD_ALMOST_FULL = 100002;
	public static final int ERROR_CODE_NETWORK_NOT_AVAILABLE = 100003;
	public static final int ERROR_CODE_DO_NOT_ALLOW_MOBLIE_DOWNLOAD = 100004;
	public static final int ERROR_CODE_HTTP_CONNECTION_ERROR = 100005;
	public static final int ERROR_CODE_CONTENT_LENGTH_INVALID = 100006;
	public static final int ERROR_CODE_RE_DOWNLOAD = 100007;
	public static final int ERROR_CODE_LOW_MEMORY = 100008;
	public static final int ERROR_CODE_CREATE_OR_OPEN_FILE_FAILED = 100009;
	public static final int ERROR_CODE_READ_SOCKET_FAILED = 100010;
	public static final int ERROR_CODE_CLOSE_FILE_FAILED = 100011;
	public static final int ERROR_CODE_GETSIZE_TIMEOUT = 100012;
	public static final int ERROR_CODE_CANCELED = 100013;
	public static final int ERROR_CODE_SOME_THREAD_FAILED_OR_CANCELED = 100014;
	public static final int ERROR_CODE_TASK_ALREADY_RUNNING = 100015;
	public static final int ERROR_CODE_TASK_EXECUTED_ONLY_ONCE = 100016;
	public static final int ERROR_CODE_INSERT_DB_ERROR = 100017;
	public static final int ERROR_CODE_ILLEGAL_URL = 100018;
	
	
	

	public DownloadException() {
		this(ERROR_CODE_UNKNOWN);
	}

	/**
	 * Stores the given code without range checks; no message or cause is set.
	 */
	public DownloadException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public DownloadException(Throwable throwable) {
		super(throwable);
	}

	public int getErrorCode() {
		return errorCode;
	}

}
