/*
 * Plain patient profile holder that is not Serializable. Most values are strings, while sex, wigh
 * and high are ints, so callers must convert types when they mix these fields.
 */
package com.solvanex.patient.data;

public class MycenterPaientInfo {
	public String uuid;
	public String realname;
	public String birthday;
	public String country;
	public int sex;
	public String idnumber;
	public String patcode;
	public String mobile;
	public String weight;
	public String height;
	public String bmi;
	public String waist;
	public String smoke_count;
	public String smoke_year;
	public String is_smoke;
	public String avatar;
	public String mtime;
	public String ctime;
	public String patient_uid;
	public int wigh;
	public int high;
	public String calibration_mpr;
}
