package com.android.volley.toolbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView {
	/**
	 * The URL of the network image to load
	 */
	private String mUrl;

	/**
	 * Resource ID of the image to be used when the response carries no
	 * bitmap.
	 */
	private int mDefaultImageId;

	/**
	 * Resource ID of the image to be used if the network response fails.
	 */
	private int mErrorImageId;

	/**
	 * Local copy of the ImageLoader.
	 */
	private ImageLoader mImageLoader;

	/**
	 * Current ImageContainer. (either in-flight or finished)
	 */
	private ImageLoader.ImageContainer mImageContainer;

	/**
	 * Told of each bitmap that arrives, before it is applied and even when that application is
	 * deferred to a later post.
	 */
	private OnImageLoadFinishedListener mListener;

	protected View mProgressBar;

	private View mErrorView;
	/**
	 * Remembered so that loads started from onLayout pass the same flag the last three-argument
	 * setImageUrl call gave.
	 */
	private boolean mOnlyImage;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnImageLoadFinishedListener(
			OnImageLoadFinishedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets URL of the image that should be loaded into this view, together
	 * with the onlyImage flag passed on to the ImageLoader.
	 * 
	 * @param onlyImage
	 */
	public synchronized void setImageUrl(String url, ImageLoader imageLoader,
			boolean onlyImage) {
		mUrl = url;
		mImageLoader = imageLoader;
		mOnlyImage = onlyImage;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false, onlyImage);
	}

	/**
	 * Sets URL of the image that should be loaded into this view.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 */
	public synchronized void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		// The URL has potentially changed. See if we need to load it.
		loadImageIfNecessary(false, false);
	}

	/**
	 * Sets the default image resource ID to be used for this view when the
	 * response carries no bitmap.
	 * 
	 * @param defaultImage
	 *            Default image resource ID.
	 */
	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	/**
	 * Sets the error image resource ID to be used for this view in the event
	 * that the image requested fails to load.
	 * 
	 * @param errorImage
	 *            Error image resource ID.
	 */
	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/**
	 * Loads the image for the view if it isn't already loaded.
	 * 
	 * @param isInLayoutPass
	 *            True if this was invoked from a layout pass, false otherwise.
	 */
	private void loadImageIfNecessary(final boolean isInLayoutPass,
			boolean onlyImage) {
		// Width and height are zero until the first layout, so calls made before layout usually
		// return early and onLayout repeats them.
		int width = getWidth();
		int height = getHeight();

		// wrap_content height with match_parent width may still be measured
		// as zero, so such a view is loaded anyway
		boolean wrapHeightMatchWidth = false;
		if (getLayoutParams() != null) {
			wrapHeightMatchWidth = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
					&& getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Do not request the image if the view has no size yet; the first
		// layout pass will trigger the load.
		if (width == 0 && height == 0 && !wrapHeightMatchWidth) {
			return;
		}

		// if the URL to be loaded in this view is empty, cancel any old
		// requests.
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			return;
		}

		// if there was an old request in this view, check if it needs to be
		// canceled.
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			// A request for the same URL is left running rather than restarted, which keeps
			// repeated layout passes from refetching.
			if (mImageContainer.getRequestUrl().equals(mUrl)) {
				// if the request is from the same URL, return.
				return;
			} else {
				// if there is a pre-existing request, cancel it if it's
				// fetching a different URL.
				mImageContainer.cancelRequest();
				// Clears the old bitmap so the previous URL's image is not shown while the new one
				// loads.
				setImageBitmap(null);
			}
		}

		if (mProgressBar != null) {
			mProgressBar.setVisibility(VISIBLE);
			// The hook runs only when a progress view is set, so subclasses without one never see
			// beginLoadImage.
			beginLoadImage();
		}
		if (mErrorView != null) {
			mErrorView.setVisibility(GONE);
		}
		// The max height passed is the raw view height, which may be zero for a wrap_content view
		// that got past the size check.
		mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog
						.e("load image error  error view is null ="
								+ (mErrorView == null)
								+ NetworkImageView.this.mUrl);
				if (mProgressBar != null) {
					mProgressBar.setVisibility(GONE);
				}
				if (mErrorView != null) {
					mErrorView.setVisibility(VISIBLE);
				}
				// Zero means no error image was set; the current drawable is then left as it is.
				if (mErrorImageId != 0) {
					setImageResource(mErrorImageId);
				}
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response,
					boolean isImmediate) {
				// If this was an immediate response that was delivered inside
				// of a layout
				// pass do not set the image immediately as it will trigger a
				// requestLayout
				// inside of a layout. Instead, defer setting the image by
				// posting back to
				// the main thread.
				if (response.getDrawableWrap() != null
						&& response.getDrawableWrap().getBitmap() != null) {
					if (mListener != null) {
						mListener.onImageLoadFinished(response.getDrawableWrap().getBitmap());
					}
				}
				// Setting the bitmap inside a layout pass would request layout during layout, so
				// the response is reposted and replayed as not immediate.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
				} else {
					handleImageResponse(response.getDrawableWrap());
				}
			}

			@Override
			public void onProgress(int progress) {
				// Progress may arrive off the main thread; routing it through the handler makes
				// onLoadImageProgress run on the thread that created the view.
				mProgressHandler.sendEmptyMessage(progress);
			}

		}, getImageMaxWidth(), getHeight(), onlyImage);
	}

	/**
	 * reload image when user clicked the error view
	 * 
	 * @param urlToLoad
	 * @param imageLoader
	 */
	private synchronized void reloadImage(String urlToLoad,
			ImageLoader imageLoader) {
		// The container is dropped first so loadImageIfNecessary does not see the same URL and
		// return without loading.
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
		// The two-argument overload is used, so a reload always passes false for the onlyImage
		// flag.
		setImageUrl(urlToLoad, imageLoader);
	}

	/**
	 * 处理图片加载结果
	 * 
	 * @param wrap
	 */
	protected void handleImageResponse(DrawableWrap wrap) {
		// A response without a bitmap, such as the first immediate callback of a cache miss, shows
		// the default image only if one is set.
		if (wrap != null && wrap.getBitmap() != null) {
			setProgressBarVisibility(View.GONE);
			VolleyLog.d("on image response " + mUrl);
			setImageBitmap(wrap.getBitmap());
			invalidate();
		} else if (mDefaultImageId != 0) {
			setImageResource(mDefaultImageId);
		}

	}

	public void setProgressBar(View progressBar) {
		mProgressBar = progressBar;
	}

	/**
	 * Called just before a request starts, and only when a progress view is present; empty here
	 * for subclasses to override.
	 */
	protected void beginLoadImage() {
	}

	/**
	 * 处理进度
	 * 
	 * @param progress
	 */
	protected void onLoadImageProgress(int progress) {
	}

	protected void setProgressBarVisibility(int visibility) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(visibility);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onLoadImageProgress(msg.what);
		}
	};

	/**
	 * The listener captures mUrl and mImageLoader as they are now, so setImageUrl must be called
	 * before this for the reload to use them.
	 */
	public void setErrorView(View errorView) {
		mErrorView = errorView;
		mErrorView.setOnClickListener(new OnReloadClickListener(mUrl,
				mImageLoader, this));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout is where the view first gets its size, which triggers any load deferred by the
		// zero-size check.
		loadImageIfNecessary(true, mOnlyImage);
	}

	private static class OnReloadClickListener implements OnClickListener {
		private String url;
		private ImageLoader loader;
		private NetworkImageView imageView;

		public OnReloadClickListener(String url, ImageLoader loader,
				NetworkImageView imageView) {
			super();
			this.url = url;
			this.loader = loader;
			this.imageView = imageView;
		}

		@Override
		public void onClick(View v) {
			VolleyLog.d("reload image ....");
			imageView.reloadImage(url, loader);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the container lets a later attach and layout start the same URL again instead
		// of returning early.
		if (mImageContainer != null) {
			// If the view was bound to an image request, cancel it and clear
			// out the image from the view.
			mImageContainer.cancelRequest();
			setImageBitmap(null);
			// also clear out the container so we can reload the image if
			// necessary.
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	/**
	 * Subclasses may override to request a different decode width; by default it is the current
	 * view width.
	 */
	protected int getImageMaxWidth() {
		return getWidth();
	}

}
