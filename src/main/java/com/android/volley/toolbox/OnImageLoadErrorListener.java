package com.android.volley.toolbox;

import android.widget.ImageView;

/**
 * Callback for supplying a custom view when an image fails to load.
 */
public interface OnImageLoadErrorListener {
	/**
	 * self define the error view
	 *
	 * @param currentView
	 */
	void onImageLoadError(ImageView currentView);
}
