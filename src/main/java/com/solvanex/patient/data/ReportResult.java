/*
 * Groups one main ReportData with three ReportData arrays and a last-time string.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportResult implements Serializable {
	public ReportData main;
	public ReportData[] items;
	public ReportData[] timeitems;
	public ReportData[] sleepitems;

	public String lasttime;

}
