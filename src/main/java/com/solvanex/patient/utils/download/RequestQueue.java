/*
 * Supplies the download queue as a PriorityBlockingQueue, so requests are taken in their natural
 * ordering rather than in arrival order; delivery and thread count pass straight to the parent.
 */
package com.solvanex.patient.utils.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class RequestQueue extends DownloadRequestQueue {
    private PriorityBlockingQueue<DownloadRequest> mQueue = new PriorityBlockingQueue<DownloadRequest>();

    public RequestQueue(Delivery delivery, int threadCnt) {
        super(delivery, threadCnt);
    }

    @Override
    protected BlockingQueue<DownloadRequest> getDownloadQueue() {
        return mQueue;
    }
}
