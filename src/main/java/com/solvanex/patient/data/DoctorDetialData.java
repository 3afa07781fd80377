/*
 * Serializable aggregate of doctor_info, a calendar array, services keyed by string, a Reclist
 * array and a report.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.Map;

public class DoctorDetialData implements Serializable {
	public DoctorInfo doctor_info;
	public Calendar[] calendar;
	public Map<String,ServiceData> service_list;
	public Reclist[] reclist;
	public Report report;

}
