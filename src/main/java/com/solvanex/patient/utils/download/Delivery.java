/*
 * Defines how a download's success, error and progress are handed back to the request's callbacks.
 */
package com.solvanex.patient.utils.download;

public interface Delivery {

    void postResponse(DownloadRequest request);

    void postError(DownloadRequest request, DownloadException exception);

    void postProcess(DownloadRequest request, long completed, long total);

    void exit();
}
