/*
 * Contract that each DownloadTask segment runs through performDownload, with failures thrown as
 * DownloadException.
 */
package com.solvanex.patient.utils.download;

public interface HttpConnection {

	void performDownload(DownloadRequest request) throws DownloadException;

	long getContentLength(String urlString) throws DownloadException;
}
