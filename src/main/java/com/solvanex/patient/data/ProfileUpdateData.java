/*
 * Gathers profile values: text fields, plus float body and calibration values that default to 0
 * when unset. Unlike most classes here, it does not implement Serializable.
 */
package com.solvanex.patient.data;

public class ProfileUpdateData {
    public String nickname;
    public String sex;
    public String birthday;    // yyyy-MM-dd HH:mm:ss
    public String medicareno;

    public float weight;
    public float height;

    public float calibration_sp;
    public float calibration_dp;
    public float calibration_pr;
    public float calibration_mpr;

    public String district_city;

    public String idcardno;
    public String telephone;
}
