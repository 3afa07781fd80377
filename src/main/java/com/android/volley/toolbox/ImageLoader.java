/*
 * Loads an image by URL and answers through the listener once or twice. get first checks the
 * memory cache under a key built from the size bounds, the onlyImage flag and the URL, and on a
 * hit answers at once with the bitmap. On a miss it answers at once with an empty container, then
 * queues a GET that decodes the bytes as a GIF Movie or a downsampled Bitmap, caches still images
 * and answers again with isImmediate false. ImageContainer carries the request so callers can
 * cancel it.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Patched image loader: hands back a {@link DrawableWrap} (a Bitmap, or a Movie for a GIF unless
 * onlyImage is set) and reports progress to its listener. Used by the project's NetworkImageView.
 */
public class ImageLoader {
	private final RequestQueue mRequestQueue;
	private final ImageCache mCache;

	/** Memory cache of decoded still images, keyed by URL and size. */
	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}

	public interface ImageListener extends Response.ErrorListener {
		void onResponse(ImageContainer response, boolean isImmediate);

		/** Percent of the image received; may be called off the main thread. */
		void onProgress(int progress);
	}

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		mRequestQueue = queue;
		mCache = imageCache;
	}

	public ImageContainer get(String requestUrl, final ImageListener listener, final int maxWidth,
			final int maxHeight, final boolean onlyImage) {
		// Example: maxWidth 200, maxHeight 0, onlyImage true and URL u give "#W200#H0#Itrueu", so
		// one URL at two sizes is cached twice.
		final String cacheKey = "#W" + maxWidth + "#H" + maxHeight + "#I" + onlyImage + requestUrl;
		Bitmap cached = mCache.getBitmap(cacheKey);
		if (cached != null) {
			ImageContainer container = new ImageContainer(new DrawableWrap(cached, null), requestUrl, null);
			listener.onResponse(container, true);
			return container;
		}
		// The empty container lets the caller show a placeholder; its request is attached only
		// after this callback, so cancelling inside it does nothing.
		final ImageContainer container = new ImageContainer(null, requestUrl, null);
		listener.onResponse(container, true);
		Request<DrawableWrap> request = new Request<DrawableWrap>(Request.Method.GET, requestUrl, listener) {
			@Override
			protected Response<DrawableWrap> parseNetworkResponse(NetworkResponse response) {
				listener.onProgress(100);
				byte[] data = response.data;
				// Needs more than three bytes starting with ASCII GIF; with onlyImage set, or when
				// Movie decoding returns null, a GIF falls through to the bitmap path.
				boolean gif = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
				if (gif && !onlyImage) {
					Movie movie = Movie.decodeByteArray(data, 0, data.length);
					if (movie != null) {
						return Response.success(new DrawableWrap(null, movie), null);
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sample = 1;
				// Doubles the power-of-two sample while halving again would still meet a bound, so
				// the decoded size stays at or above it: width 1000 with maxWidth 200 gives sample
				// 4 and width 250.
				while ((maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth)
						|| (maxHeight > 0 && options.outHeight / (sample * 2) >= maxHeight)) {
					sample *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				if (bitmap == null) {
					return Response.error(new VolleyError(response));
				}
				return Response.success(new DrawableWrap(bitmap, null), null);
			}

			@Override
			protected void deliverResponse(DrawableWrap response) {
				if (response.getBitmap() != null) {
					mCache.putBitmap(cacheKey, response.getBitmap());
				}
				// A new container carries the result, so the one get returned keeps a null
				// drawable; Movies are never put in the memory cache, so a GIF goes through the
				// request queue again on each call.
				listener.onResponse(new ImageContainer(response, container.mRequestUrl, null), false);
			}
		};
		container.mRequest = request;
		mRequestQueue.add(request);
		return container;
	}

	/** One image request: what has arrived so far, and the means to cancel it. */
	public class ImageContainer {
		private final DrawableWrap mDrawableWrap;
		private final String mRequestUrl;
		private Request<?> mRequest;

		ImageContainer(DrawableWrap drawableWrap, String requestUrl, Request<?> request) {
			mDrawableWrap = drawableWrap;
			mRequestUrl = requestUrl;
			mRequest = request;
		}

		public void cancelRequest() {
			if (mRequest != null) {
				mRequest.cancel();
			}
		}

		public DrawableWrap getDrawableWrap() {
			return mDrawableWrap;
		}

		public String getRequestUrl() {
			return mRequestUrl;
		}
	}
}
