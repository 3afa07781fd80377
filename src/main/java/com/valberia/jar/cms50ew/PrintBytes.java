/*
 * Logs bytes as uppercase two-digit hex, space-separated, under the tag PrintBytes.
 */
package com.valberia.jar.cms50ew;

import android.util.Log;

/**
 * Logs packets as hex.
 */
public class PrintBytes {

	public static void printData(byte[] bytes) {
		printData(bytes, bytes.length);
	}

	public static void printData(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder();
		// Stops at whichever is shorter, the given length or the array.
		for (int i = 0; i < length && i < bytes.length; i++) {
			sb.append(String.format("%02X ", bytes[i] & 0xff));
		}
		Log.d("PrintBytes", sb.toString());
	}
}
