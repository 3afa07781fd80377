/*
 * Holds desaturation event statistics: the average drop and one Cms50SResultEventOdi per threshold
 * from 2 to 5, plus the 6bpm entry.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Cms50SResultEvent implements Serializable{
	
	public String avg_drop; //平均下降百分比
	public Cms50SResultEventOdi odi_2;
	public Cms50SResultEventOdi odi_3;
	public Cms50SResultEventOdi odi_4;
	public Cms50SResultEventOdi odi_5;
	/**
	 * A Java field cannot begin with a digit, so Gson maps the key 6bpm here.
	 */
	@SerializedName("6bpm")
	public Cms50SResultEventOdi bpm6;  //心率变异
	

}
