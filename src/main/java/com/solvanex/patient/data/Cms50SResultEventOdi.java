/*
 * Holds one event class's i, count, total time, longest and average duration, and timebl, all as
 * text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Cms50SResultEventOdi implements Serializable {
	
	public String i;
	public String num;
	public String total_time;
	public String zctime;//最长持续时间
	public String pjtime;//平均持续时间
	public String timebl;
}
