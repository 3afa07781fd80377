/*
 * Holder for a batch of device records together with collection and clinic settings. Data and
 * PatientInfo are created with the object, so they are never null on a new instance, while
 * Medicine stays null until it is assigned. The class is not Serializable, unlike the other New*
 * data classes shown here.
 */
package com.solvanex.patient.data;

import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;

import java.util.ArrayList;
import java.util.List;

public class NewDeviceBpwData {
    public int deviceType;
    public List<String> Data = new ArrayList<String>();
    public String TotalCount;
    public String did;
    public String sdk;
    public String sn_name;
    public String BPTreatment;
    public String NightStart;
    public String NightEnd;

    public String ClinicSystolicBP;
    public String ClinicDiastolicBP;
    public String ClinicBP;
    public long mStartCollectTime;
    public long mEndCollectTime;
    public long start_time;

    public NewPatientInfo PatientInfo = new NewPatientInfo();

    public ArrayList<MyMedcineData> Medicine;


    public NewDeviceBpwData(){

	}
}
