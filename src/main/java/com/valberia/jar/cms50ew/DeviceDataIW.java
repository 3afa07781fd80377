package com.valberia.jar.cms50ew;

import java.util.ArrayList;

/**
 * One stored record of a legacy device: its start date and time (from the 0x07 and 0x12 packets),
 * its samples (from the 0x0F packets), the firmware version (0x06) and the check code (0x20).
 */
public class DeviceDataIW {
	public int _Year;
	public byte _Month;
	public byte _Day;
	public byte _Hour;
	public byte _Min;
	public byte _Sec;
	public int _DataLen;
	public int Version;
	public byte[] Code = new byte[8];
	/** One entry per sample: [0] SpO2, [1] pulse rate. */
	public ArrayList<byte[]> valueList = new ArrayList<byte[]>();

	/** The SpO2 value of every sample, in order. */
	public byte[] getSpO2() {
		byte[] spo2 = new byte[valueList.size()];
		// Each entry's first byte is its SpO2 value. An empty list gives an empty array, and the
		// array is new on every call.
		for (int i = 0; i < spo2.length; i++) {
			spo2[i] = valueList.get(i)[0];
		}
		return spo2;
	}
}
