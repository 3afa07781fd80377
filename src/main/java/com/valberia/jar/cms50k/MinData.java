package com.valberia.jar.cms50k;

import java.util.List;

/**
 * One block of five-minute step counts: mStartDate is yy-2000, mm, dd, hh; each entry holds the
 * steps (bytes 0-1) and the calories (bytes 2-3), little-endian.
 */
public class MinData {
	/**
	 * Four bytes; the year byte is the year minus 2000, so 24 stands for 2024.
	 */
	public byte[] mStartDate;
	public List<byte[]> mMinDataList;
}
