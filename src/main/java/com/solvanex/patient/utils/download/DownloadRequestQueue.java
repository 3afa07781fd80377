/*
 * Tracks each request from add until it finishes and feeds requests to one DownloadDispatcher
 * through the subclass's blocking queue. The request set is guarded by its own lock and the
 * dispatcher field by the queue object, and no method holds both locks at once. shutDown cancels
 * the tracked requests, empties the queue, stops the dispatcher and exits the delivery. Because it
 * sets the dispatcher field back to null, a later add starts a new dispatcher.
 */
package com.solvanex.patient.utils.download;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * 下载请求队列. 记录所有排队中和下载中的请求, 由一个 DownloadDispatcher 按子类提供的队列顺序取出执行,
 * 同时最多执行 threadDispatcherNum 个下载.
 */
public abstract class DownloadRequestQueue {

    /** 排队中和下载中的请求, 请求结束时移除 */
    private final Set<DownloadRequest> mCurrentRequests = new HashSet<DownloadRequest>();
    private Delivery mDelivery;
    private int mThreadDispatcherNum;
    private DownloadDispatcher mDispatcher;

    public DownloadRequestQueue(Delivery delivery, int threadDispatcherNum) {
        mDelivery = delivery;
        mThreadDispatcherNum = threadDispatcherNum;
    }

    /**
     * 决定请求被取出顺序的阻塞队列, 每次调用须返回同一个队列
     */
    protected abstract BlockingQueue<DownloadRequest> getDownloadQueue();

    /**
     * 添加下载请求; 调度线程在第一次添加时启动, 因为子类的队列可能在构造完成后才可用
     */
    public void add(DownloadRequest request) {
        // Set before the request is queued, so finished() can always reach this queue.
        request.setRequestQueue(this);
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        synchronized (this) {
            // Created once, before the first request enters the queue; the check and the creation
            // happen under one lock.
            if (mDispatcher == null) {
                mDispatcher = new DownloadDispatcher(getDownloadQueue(), mDelivery, mThreadDispatcherNum);
            }
        }
        getDownloadQueue().add(request);
    }

    /**
     * 请求结束时由 DownloadRequest.finished() 调用
     */
    void finish(DownloadRequest request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    /**
     * 请求是否在本队列中并且正在下载
     */
    public boolean isDownloading(DownloadRequest request) {
        synchronized (mCurrentRequests) {
            return mCurrentRequests.contains(request)
                    && request.getDownloadExecuteStatus() == DownloadInfo.STATUS_DOWNLOADING;
        }
    }

    /**
     * @return 排队中或下载中的对应地址的请求, 没有时返回null
     */
    public DownloadRequest getRequestByUrl(String url) {
        synchronized (mCurrentRequests) {
            for (DownloadRequest request : mCurrentRequests) {
                // Returns the first match in HashSet iteration order, which is unspecified when
                // two requests share a url.
                if (url.equals(request.getUrl())) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * 更新所有请求是否允许使用移动网络下载; 已经开始下载的请求不受影响
     */
    public void updateMobileDownloadSetting(boolean allowMobileDownload) {
        synchronized (mCurrentRequests) {
            for (DownloadRequest request : mCurrentRequests) {
                request.setAllowMobileDownload(allowMobileDownload);
            }
        }
    }

    /**
     * 取消所有请求并停止调度线程
     */
    public void shutDown() {
        synchronized (mCurrentRequests) {
            for (DownloadRequest request : mCurrentRequests) {
                request.cancel();
            }
        }
        // Requests still waiting are dropped from the queue; the loop above only sets each
        // request's cancel flag.
        getDownloadQueue().clear();
        synchronized (this) {
            if (mDispatcher != null) {
                mDispatcher.quit();
                mDispatcher = null;
            }
        }
        mDelivery.exit();
    }
}
