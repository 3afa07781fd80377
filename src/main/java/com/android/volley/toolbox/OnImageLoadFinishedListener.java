/*
 * Callback that NetworkImageView calls with the bitmap when a load response carries a non-null
 * one.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;

public interface OnImageLoadFinishedListener {
	void onImageLoadFinished(Bitmap bitmap);
}
