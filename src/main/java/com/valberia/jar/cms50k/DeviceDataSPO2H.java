package com.valberia.jar.cms50k;

import java.util.List;

/**
 * What the wrist oximeter holds: the continuous pulse, SpO2 and movement fragments (one value a
 * second), the verify code of the SpO2 fragment and the single SpO2 readings.
 */
public class DeviceDataSPO2H {
	/**
	 * Null until a 0xCF frame arrives.
	 */
	public byte[] mCodedata;// 校验码, 8 bytes
	public byte[] Spo2Time = new byte[6];// yy-2000, mm, dd, hh, mi, ss
	public byte[] PulseSegment;
	public byte[] Spo2Segment;
	public byte[] MovementPoint;
	/**
	 * Null until a record count with entries arrives. Then there is one 8-byte entry per reading.
	 */
	public List<byte[]> Spo2Point;// each: yy mm dd hh mi ss spo2 pr
}
