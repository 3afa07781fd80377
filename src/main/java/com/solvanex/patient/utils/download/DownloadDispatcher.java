/*
 * Runs one background thread that takes requests from a blocking queue and starts a DownloadTask
 * for each, using a semaphore to cap how many run at once. A permit is taken before each task
 * starts and given back either when the task reports it finished or when starting it throws.
 * Errors from starting are posted through the Delivery for the request just taken. quit() ends the
 * loop by setting a flag and interrupting the thread.
 */
package com.solvanex.patient.utils.download;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class DownloadDispatcher {
    public static final int DEFAULT_PROCESS_COUNT = 1;
    private static final int MAX_PROCESS_COUNT = 10;
    private final BlockingQueue<DownloadRequest> mDownloadQueue;
    private Delivery mDownloadDelivery;
    private Semaphore mSemaphore;
    private DispatcherThread mDispatcherThread;
    private boolean mQuit = false;
    private int mProcessCount = DEFAULT_PROCESS_COUNT;

    public DownloadDispatcher(BlockingQueue<DownloadRequest> queue, Delivery delivery, int processCount) {
        mDownloadQueue = queue;
        mDownloadDelivery = delivery;
        setProcessCount(processCount);
        mDispatcherThread = new DispatcherThread();
        mDispatcherThread.start();
    }

    /**
     * Clamps the count to 1..10, e.g. 0 gives 1, 15 gives 10 and 4 stays 4, then sizes the
     * semaphore to that many permits.
     */
    private void setProcessCount(int processCount) {
        mProcessCount = Math.max(processCount, DEFAULT_PROCESS_COUNT);
        mProcessCount = Math.min(mProcessCount, MAX_PROCESS_COUNT);
        mSemaphore = new Semaphore(mProcessCount);
    }

    public void quit() {
        // The flag is set before the interrupt so the catch block sees it and returns instead of
        // looping.
        mQuit = true;
        mDispatcherThread.interrupt();
    }

    private class DispatcherThread extends Thread implements DownloadTask.DownloadFinishedListener {
        /**
         * Last request taken; the catch blocks use it to say which request failed.
         */
        DownloadRequest request;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    request = mDownloadQueue.take();
                    // Cancelled requests are finished without taking a permit.
                    if (request.isCancel()) {
                        request.finished();
                        continue;
                    }
                    // Blocks here while the maximum number of tasks is already running.
                    mSemaphore.acquire();
                    request.setDownloadExecuteStatus(DownloadInfo.STATUS_DOWNLOADING);
                    DownloadTask downloadTask = new DownloadTask(request, mDownloadDelivery);
                    downloadTask.setFinishedListener(this);
                    downloadTask.executeDownload();
                } catch (InterruptedException e) {
                    if (mQuit) {
                        return;
                    }
                    // An interrupt that is not a quit gives back a permit and the loop continues.
                    mSemaphore.release();
                } catch (DownloadException e) {
                    mDownloadDelivery.postError(request, e);
                    mSemaphore.release();
                } catch (Exception e) {
                    mDownloadDelivery.postError(request,
                            new DownloadException(DownloadException.ERROR_CODE_UNKNOWN));
                    mSemaphore.release();
                }
            }
        }

        /**
         * Called by the task when it ends, returning the permit taken for it.
         */
        @Override
        public void onDownloadFinished(DownloadRequest request) {
            mSemaphore.release();
        }
    }
}
