/*
 * Bundles a Bitmap and a Movie in one immutable holder; the constructor stores either unchecked,
 * so each getter may return null.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.Movie;

public class DrawableWrap {
	private final Bitmap mBtimap;
	private final Movie mGif;

	public DrawableWrap(Bitmap bitmap, Movie gif) {
		mBtimap = bitmap;
		mGif = gif;
	}

	public Movie getGif() {
		return mGif;
	}

	public Bitmap getBitmap() {
		return mBtimap;
	}

}
