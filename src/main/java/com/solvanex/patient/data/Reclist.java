/*
 * One record holding patient and doctor uids, start and end times, status, price and timestamps,
 * all as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Reclist implements Serializable {
	public String cid;
	public String hxcg_id;
	public String patient_uid;
	public String doctor_uid;
	public String start_time;
	public String end_time;
	public String status;
	public String price;
	public String ctime;
	public String mtime;
}
