/*
 * Holds a percentage and a duration, both as text, for one threshold or range.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Cms50SResultSpo2CritData implements Serializable{

	public String pct; // 百分比
	public String dur; // 持续时间

}
