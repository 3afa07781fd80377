/*
 * Report page data: ids, version and severity fields, and patientInfo typed as Object so it can
 * hold any value. It also carries diagnosis, results, items and a risk message.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportNewBootPageData implements Serializable {
    public int id; // 报告编号
    public int uid;
    public String version; //soft_version
    public String severity_name; // APNEA
    public int severity_new;
    public Object patientInfo;
    public Diagnosis diagnosis;
    public ZdResult zdresult;
    public PulmItemsData items;
    public RiskMessage risk_message;
}
