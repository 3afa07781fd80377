/*
 * Detailed personal record with identity, contact, body measures, health data, smoking fields and
 * timestamps, almost all as strings. Only sex is an int. Height, weight, bmi and waist stay as
 * text, so any numeric use needs parsing first.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class RealInfo implements Serializable {
	public String uuid;
	public String name;
	public String mobile;
	public String phone;
	public int sex; // 0女 1男
	public String idnumber;
	public String realname;
	public String height;
	public String weight;
	public String bmi;
	public String waist;
	public String birthday;
	public String avatar;
	public String bloodpressure_data;
	public String bloodfat_data;
	public String bloodsugar_data;
	public String is_smoke; // 1 是吸烟者
	public String smoke_year;
	public String smoke_count;
	public String ctime;
	public String mtime;

	public String country;
	public String nation;
	public String patient_uid;
	public String calibration_mpr;
	public String patcode;
}
