/*
 * Holds one history record: time, readings, a list of data points and patient info.
 */
package com.solvanex.patient.data;

import java.util.ArrayList;
import java.util.List;

public class BPWHistoryData {

	public String TIME;//时间
	public int SYSHSYSL;//收缩压
	public String FG;
	public String DIA;//舒张压
	public String PUL;//脉率
	/**
	 * Both the list and the patient info start non-null, so callers can add or set into them
	 * without a null check.
	 */
	public List<String>Data=new ArrayList<>();  //数据点
	public NewPatientInfo PatientInfo=new NewPatientInfo();


}
