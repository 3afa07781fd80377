/*
 * Holds report fields as plain strings; report_diagnostic is a String here, not a
 * Report_diagnostic object.
 */
package com.solvanex.patient.data.XueYangYinDao;

public class XueYangYinDaoData {

    public String report_time;
    public String report_dashboard;
    public String report_diagnostic;
    public String casefid;
}
