/*
 * One report entry like PulmReportData, but carrying SpoDetailData. report_time is a long while
 * id, status and dashboard_show stay strings, and severity and risk_message are nested.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoReportData implements Serializable {
	public String id; // 报告编号
	public String status; // Authorized=1, Unauthorized=0
	public String type;
	public String casetype;
	public long report_time; // millis long
	public SpoDetailData data;
    public String dashboard_show; // 0隐藏，正常显示
	public String caseCheckTime;
	public String downloadUrl;
	public SeverityData severity;
    public RiskMessageData risk_message;
}
