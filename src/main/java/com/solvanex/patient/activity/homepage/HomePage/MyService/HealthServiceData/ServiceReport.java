/*
 * Holds one patient's report counts: a total count and per-category counts for normal, positive,
 * light, mid, severe and invalid results. Each count has a getter and setter that only read or
 * write the field. Nothing here checks that the category counts add up to count. MainServiceReport
 * groups several of these in its list array.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class ServiceReport {
    public String getPatient_uid() {
        return patient_uid;
    }

    public void setPatient_uid(String patient_uid) {
        this.patient_uid = patient_uid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStatis_normalcount() {
        return statis_normalcount;
    }

    public void setStatis_normalcount(int statis_normalcount) {
        this.statis_normalcount = statis_normalcount;
    }

    public int getStatis_positivecount() {
        return statis_positivecount;
    }

    public void setStatis_positivecount(int statis_positivecount) {
        this.statis_positivecount = statis_positivecount;
    }

    public int getStatis_lightcount() {
        return statis_lightcount;
    }

    public void setStatis_lightcount(int statis_lightcount) {
        this.statis_lightcount = statis_lightcount;
    }

    public int getStatis_midcount() {
        return statis_midcount;
    }

    public void setStatis_midcount(int statis_midcount) {
        this.statis_midcount = statis_midcount;
    }

    public int getStatis_severecount() {
        return statis_severecount;
    }

    public void setStatis_severecount(int statis_severecount) {
        this.statis_severecount = statis_severecount;
    }

    public int getStatis_invalidcount() {
        return statis_invalidcount;
    }

    public void setStatis_invalidcount(int statis_invalidcount) {
        this.statis_invalidcount = statis_invalidcount;
    }

    /**
     * patient_uid is a string here, while AccessUser and ServiceDetailData keep the patient id as
     * an int patientUid.
     */
    public String patient_uid;
    public int count;
    /**
     * The counts are ints that start at 0, so a category left unset reads the same as a zero
     * count.
     */
    public int statis_normalcount;
    public int statis_positivecount;
    public int statis_lightcount;
    public int statis_midcount;
    public int statis_severecount;
    public int statis_invalidcount;
}
