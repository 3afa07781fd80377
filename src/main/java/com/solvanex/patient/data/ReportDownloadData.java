/*
 * One report with typed fields: int id and status, a long report_time, a ReportResult, severity, a
 * display flag, a download link and a risk message.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportDownloadData implements Serializable {
	public int id; // 报告编号
	public String type;
	public int status; // Authorized=1, Unauthorized=0
	public long report_time; // millis long
	public ReportResult data;
	public SeverityData severity;
    public int dashboard_show; // 0隐藏，正常显示
	public String downloadUrl;
    public RiskMessage risk_message;
}
