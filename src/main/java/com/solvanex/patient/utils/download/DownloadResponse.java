/*
 * Carries the outcome of one download: its url and, on failure, the exception; a null exception
 * means success.
 */
package com.solvanex.patient.utils.download;

/**
 * 下载结果: 成功时只带请求的地址, 失败时还带上出错的原因
 */
public class DownloadResponse {

    private String mUrl;
    private DownloadException mException;

    /**
     * 下载成功
     */
    public DownloadResponse(DownloadRequest request) {
        this(request, null);
    }

    /**
     * 下载失败
     */
    public DownloadResponse(DownloadRequest request, DownloadException exception) {
        // Only the url is kept, not the request itself.
        mUrl = request.getUrl();
        mException = exception;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isSuccess() {
        return mException == null;
    }

    public DownloadException getException() {
        return mException;
    }
}
