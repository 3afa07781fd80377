/*
 * Pairs patient info with a test result for one measurement.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DeviceDataJar implements Serializable {
	public PatientInfo PatientInfo;
	public ParamInfo TestResult;

	/**
	 * Stores the given references directly.
	 */
	public DeviceDataJar(PatientInfo patientInfo, ParamInfo testResult) {
		PatientInfo = patientInfo;
		TestResult = testResult;
	}
}
