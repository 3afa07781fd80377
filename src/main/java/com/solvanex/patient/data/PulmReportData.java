/*
 * One report entry: id, case type, a long report_time, status and type strings, severity, a
 * display flag, check time, a download link and PulmDetailsData.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PulmReportData implements Serializable {
    public String id;
    public String casetype;
    public long report_time;
    public String status;
    public SeverityData severity;
    public String type;
    public String dashboard_show;
    public String caseCheckTime;
    public String downloadUrl;
    public PulmDetailsData data;
}
