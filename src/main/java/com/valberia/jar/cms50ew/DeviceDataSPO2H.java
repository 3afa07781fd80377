package com.valberia.jar.cms50ew;

/**
 * The continuous segments of a new-generation device. The times hold year - 2000, month, day,
 * hour, minute and second; a segment stays null until its 0xD0 header gives its length.
 */
public class DeviceDataSPO2H {
	/**
	 * The check code, eight bytes.
	 */
	public byte[] mCodedata = new byte[8];
	/**
	 * Six bytes, one per time field listed above.
	 */
	public byte[] PulseTime = new byte[6];
	public byte[] Spo2Time = new byte[6];
	public byte[] PulseSegment;
	public byte[] Spo2Segment;
}
