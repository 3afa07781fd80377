/*
 * Holds pulse statistics: avg and sd, min and max entries, and three range items for pu40, pu90
 * and pu40_90.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Cms50SResultPulse implements Serializable{

	public String avg;
	public String sd;
	public Cms50SResultSpo2MinData min;
	public Cms50SResultSpo2MinData max;
	public Cms50SResultSpo2CritData pu40;
	public Cms50SResultSpo2CritData pu90;
	public Cms50SResultSpo2CritData pu40_90;
}
