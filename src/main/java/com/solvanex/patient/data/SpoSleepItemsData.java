/*
 * Groups five detail entries for a sleep period, each held as a SpoItemsDetailData.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoSleepItemsData implements Serializable {
	public SpoItemsDetailData start_time;
	public SpoItemsDetailData end_time;
	public SpoItemsDetailData sleep_time;
	public SpoItemsDetailData sleep_light_time;
	public SpoItemsDetailData sleep_deep_time;

}
