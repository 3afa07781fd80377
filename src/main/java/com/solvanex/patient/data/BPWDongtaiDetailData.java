/*
 * Holds a user's summary readings as text: day, night, morning and all-day systolic and diastolic
 * pairs, TD and TS, and a start time.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class BPWDongtaiDetailData implements Serializable{
	
	public String uid;
	public String DaySBP;  //白天平均收缩压
	public String DayDBP;
	public String NightSBP;
	public String NightDBP;
	public String MorningSBP2;
	public String MorningDBP2;
	public String AllDaySBP;
	public String AllDayDBP;
	public String TD;   //谷峰差
	public String TS;
	public String start_time;

}
