/*
 * Holds one report: its id, status, type, download link, timing fields, risk message, patient
 * info, severity and a nested data block that carries the measured values.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class AllReportData implements Serializable{
    public String id;
    public String status;

    public RiskMessageData risk_message;   //风险信息
    public PatientInfo patientInfo;

    public String type;
    public String type_title;
    public String downloadUrl;


    public String casetype;
    public String dashboard_show;
    public String caseCheckTime;

    public long report_time;
    public AllReportDataItem data;
    public SeverityData severity;

}
