/*
 * Holds one service record: advice text, ctime, doctor and patient ids, an embedded AccessUser,
 * and device, parameter and patient details as strings.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class ServiceDetailData {
    public String ques_info;
    public String advice;
    public String adjust;
    public long ctime;
    public int docUid;
    public AccessUser accessUser;
    public String others;
    public int patientUid;
    public String device_info;
    public String para_info;
    public String patient_info;
    public int type;
    public int id;
}
