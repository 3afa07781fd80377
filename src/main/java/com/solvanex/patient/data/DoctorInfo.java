/*
 * Serializable subset of doctor fields (identifiers, name, grade, hospital, speciality list,
 * photos and avatar) with no behaviour.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DoctorInfo implements Serializable {

	public String hospital_name;

	public String doctor_uuid;
	public String doctor_uid;
	public String specialityList;
	public String photoUrls;
	public String avatar;
	public String doctor_name;
	public String grade;
}
