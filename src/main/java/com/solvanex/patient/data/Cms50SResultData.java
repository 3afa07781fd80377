/*
 * Holds one recording's result: start date and times, analysis duration, and nested event, SpO2,
 * pulse and hypoxemia sections, each null until filled.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

//CMS50S记录数据
public class Cms50SResultData implements Serializable{

	public String start_d; //开始日期
	public String start_t;
	public String end_t;
	public String analy_dur;
	public Cms50SResultEvent event=null;
	
	public Cms50SResultSpo2 spo2=null;
	public Cms50SResultPulse pulse=null;
	
	public Hypoxemia hypoxemia=null;
	
}
