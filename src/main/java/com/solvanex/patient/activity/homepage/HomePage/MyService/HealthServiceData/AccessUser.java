/*
 * Holds a patient's demographic, body-measure and smoking fields as public ints and strings, plus
 * device_info, patient_info and para_info as raw strings; ServiceDetailData carries one as
 * accessUser.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class AccessUser {
    public int age;
    public int sex;
    public String nation;
    public String address;
    public int height;
    public int weight;
    public int waist;
    public String bmi;
    public int is_smoke;
    public int smoke_year;
    public int smoke_count;
    public int patientUid;
    public String mobile;
    public int id;
    public String birthday;
    public String uname;
    public String device_info;
    public int calibration_mpr;
    public String patient_info;
    public String para_info;
}
