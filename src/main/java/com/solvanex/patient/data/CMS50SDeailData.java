/*
 * Holds one user's recording summary as text: start time, minimum, two threshold values, two ODI
 * values and the 6bpm value.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CMS50SDeailData implements Serializable{
	
	public String uid;
	public String start_time;
	public String min;
	public String crit_92;
	public String crit_90;
	public String odi_3;
	public String odi_4;

	/**
	 * Java names cannot start with a digit, so Gson maps the key 6bpm to bpm6.
	 */
	@SerializedName("6bpm")
	public String bpm6;
	 
}
