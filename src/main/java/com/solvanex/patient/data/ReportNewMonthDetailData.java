/*
 * Holds a report type, uid, total, severity and check date as one entry.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportNewMonthDetailData implements Serializable {
	public String report_type; // pulmonary
	public String uid; // UID
	public String total;
	public SeverityData severity;
	public String checkdate;
}
