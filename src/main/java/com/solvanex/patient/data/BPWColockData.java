/*
 * Holds a timed-measurement window as start and end HH:mm text, plus the interval as decimal text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class BPWColockData implements Serializable{

	public String starttime;
	public String endtime;
	public String jiange;
	
}
