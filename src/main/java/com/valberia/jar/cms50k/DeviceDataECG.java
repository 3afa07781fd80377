package com.valberia.jar.cms50k;

/**
 * One ECG recording: Point_data is yy-2000, mm, dd, hh, mi, ss, heart rate (high and low 7 bits),
 * then the feature bytes; ECG_Data holds the samples as 16-bit little-endian words.
 */
public class DeviceDataECG {
	public byte[] Point_data;
	/**
	 * Two bytes per sample, so its length is the sample count times two.
	 */
	public byte[] ECG_Data;
}
