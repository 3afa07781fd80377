package com.valberia.jar.cms50k;

import java.util.ArrayList;
import java.util.List;

/**
 * The day step records: yy-2000, mm, dd, calories (bytes 3-4) and steps (bytes 5-6),
 * little-endian.
 */
public class PedometerJar {
	private List<byte[]> mPedometerDataDayList = new ArrayList<byte[]>();

	/**
	 * Returns the live list, not a copy, so callers' changes show here.
	 */
	public List<byte[]> getmPedometerDataDayList() {
		return mPedometerDataDayList;
	}
}
