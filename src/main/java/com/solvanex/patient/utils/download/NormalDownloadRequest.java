/*
 * A DownloadRequest with no extra behaviour; its constructor passes listener, destination
 * directory, URL, download id and context to the parent.
 */
package com.solvanex.patient.utils.download;

import android.content.Context;

public class NormalDownloadRequest extends DownloadRequest {


	public NormalDownloadRequest(DownloadListener downloadListener, String destFileDir, String url, long downloadId, Context context) {
		super(downloadListener, destFileDir, url, downloadId, context);
	}
}
