/*
 * Callbacks a caller implements to hear about a download's completion, progress, lifecycle events
 * and errors.
 */
package com.solvanex.patient.utils.download;

public interface DownloadListener {

    /**
     * Event codes 1001 to 1007 passed as the event argument of onDownloadEvent.
     */
    int EVENT_PREPARE = 1001;
    int EVENT_START = 1002;
    int EVENT_PAUSE = 1003;
    int EVENT_RESUME = 1004;
    int EVENT_DELETE = 1005;
    int EVENT_INSTALLING = 1006;
    int EVENT_INSTALLED = 1007;

    void onDownloadComplete(DownloadResponse response);

    void onProcess(DownloadRequest request, long total, long completed);

    void onDownloadEvent(DownloadRequest request, int event);

    void onDeownloadError(DownloadRequest request, DownloadException exception);
}
