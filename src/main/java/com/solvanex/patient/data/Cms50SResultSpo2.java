/*
 * Holds SpO2 statistics: the average, the minimum entry, a list of minimum entries, and a
 * percentage-and-duration entry for each crit_ threshold field.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Cms50SResultSpo2 implements Serializable{
	
	public String avg;
	public Cms50SResultSpo2MinData min;
	public ArrayList<Cms50SResultSpo2MinData> min_list;
	/**
	 * Numbered fields run from crit_95 down to crit_60; crit_x uses the same
	 * percentage-and-duration type.
	 */
	public Cms50SResultSpo2CritData crit_95;
	public Cms50SResultSpo2CritData crit_92;
	public Cms50SResultSpo2CritData crit_90;
	public Cms50SResultSpo2CritData crit_88;
	public Cms50SResultSpo2CritData crit_85;

	public Cms50SResultSpo2CritData crit_80;
	public Cms50SResultSpo2CritData crit_70;
	public Cms50SResultSpo2CritData crit_60;
	public Cms50SResultSpo2CritData crit_x;


}
