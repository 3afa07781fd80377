/*
 * Holds a byte array and a Bitmap in two private fields, with no methods.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;

public class BtimapWrap {
	private byte[] originalData;
	private Bitmap mBitmap;
}
