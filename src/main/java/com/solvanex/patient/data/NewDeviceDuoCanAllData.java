/*
 * Serializable wrapper of a start time, patient info and combined head/chest data. Both inner
 * objects are created up front, so neither starts out null.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewDeviceDuoCanAllData implements Serializable{
	public long start_time;
	public NewPatientInfo PatientInfo = new NewPatientInfo();
	public NewDeviceDuoCanData Data = new NewDeviceDuoCanData();

	public NewDeviceDuoCanAllData(){

	}
}
