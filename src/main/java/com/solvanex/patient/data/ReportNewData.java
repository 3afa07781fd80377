/*
 * One report in which every scalar is a string, including id, status and report_time. Here data is
 * plain text rather than a nested object, while severity and risk_message stay nested.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportNewData implements Serializable {
	public String id; // 报告编号
	public String type;
	public String status; // Authorized=1, Unauthorized=0
    public String dashboard_show; // 0隐藏，正常显示
	public String type_title;
	public String report_time; // millis long
	public String data;
	public SeverityData severity;
	public String caseCheckTime;
	public String downloadUrl;
    public RiskMessageData risk_message;

	public String typename;
	public String casetype;
}
