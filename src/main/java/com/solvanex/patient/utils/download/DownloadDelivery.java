/*
 * Delivers download outcomes and progress to a DownloadRequest, either on a given Handler's thread
 * or on one shared background thread. Each post wraps the call in a Runnable and hands it to an
 * executor that picks the target when the Runnable runs.
 */
package com.solvanex.patient.utils.download;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadDelivery implements Delivery {

	/**
	 * One thread shared by all instances without a Handler, so their callbacks run one at a time
	 * in the order posted.
	 */
	private static final ExecutorService S_EXECUTOR = Executors.newSingleThreadExecutor();

	private Executor mExecutor;

	private Handler mUiHandler;

	public DownloadDelivery() {
		mExecutor = new Executor() {
			@Override
			public void execute(Runnable command) {
				// The Handler is read at each execute, so the one set after this() in the other
				// constructor still takes effect.
				if (mUiHandler != null) {
					mUiHandler.post(command);
				} else {
					S_EXECUTOR.execute(command);
				}
			}
		};
	}

	public DownloadDelivery(Handler handler) {
		this();
		mUiHandler = handler;
	}

	@Override
	public void postResponse(DownloadRequest request) {
		if (request != null) {
			mExecutor.execute(new ResponseDeliveryRunnable(request, new DownloadResponse(request)));
		}
	}

	@Override
	public void postError(DownloadRequest request, DownloadException e) {
		if (request != null) {
			mExecutor.execute(new ResponseDeliveryRunnable(request, new DownloadResponse(request, e)));
		}
	}

	@Override
	public void postProcess(DownloadRequest request, long completed, long total) {
		if (request != null) {
			// Only the completed count is passed on; the total is dropped here.
			mExecutor.execute(new ProcessDeliverRunnable(request, completed));
		}
	}

	/**
	 * Nothing to release: the shared executor is static and the Handler is not owned.
	 */
	@Override
	public void exit() {
	}

	private class ProcessDeliverRunnable implements Runnable {

		private DownloadRequest mRequest;
		private long mCompleteSize;

		public ProcessDeliverRunnable(DownloadRequest request, long completeSize) {
			mRequest = request;
			mCompleteSize = completeSize;
		}

		@Override
		public void run() {
			if (mRequest != null) {
				mRequest.onDownloadProcess(mCompleteSize);
				// Cleared so a second run of the same Runnable does nothing.
				mRequest = null;
			}
		}
	}

	private class ResponseDeliveryRunnable implements Runnable {
		private DownloadRequest mRequest;
		private DownloadResponse mResponse;

		public ResponseDeliveryRunnable(DownloadRequest request, DownloadResponse response) {
			mRequest = request;
			mResponse = response;
		}

		@Override
		public void run() {
			// The request is marked finished before its success or error callback runs.
			mRequest.finished();
			if (mResponse.isSuccess()) {
				mRequest.deliverDownloadSuccessResponse(mResponse);
			} else {
				mRequest.deliverDownloadError(mResponse.getException());
			}
		}
	}

}
