/*
 * Supplies DownloadRequestQueue with a priority-ordered blocking queue: requests are ordered by
 * DownloadRequestComparable with initial capacity 16, the queue is created on the first
 * getDownloadQueue call and that same queue is returned afterwards.
 */
package com.solvanex.patient.utils.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 带优先级的下载队列
 */
public class PriorityRequestQueue extends DownloadRequestQueue {

	private static final int DEFAULT_QUEUE_SIZE = 16;

	// Used for caching.
	private PriorityBlockingQueue<DownloadRequest> mQueue = null;

	public PriorityRequestQueue(Delivery downloadDelivery, int threadDispatcherNum) {
		super(downloadDelivery, threadDispatcherNum);
	}

	@Override
	protected BlockingQueue<DownloadRequest> getDownloadQueue() {
		if (mQueue == null) {
			mQueue = new PriorityBlockingQueue<DownloadRequest>(DEFAULT_QUEUE_SIZE,
					new DownloadRequestComparable());
		}
		return mQueue;
	}
}
