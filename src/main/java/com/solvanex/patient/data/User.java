/*
 * Holds an account's profile, credentials, body measures, calibration values and settings as
 * public fields. SerializedName maps the underscore JSON keys of the token and IM fields onto
 * camel-case fields. isEmpty reports whether the record lacks any of the identifiers it checks.
 */
package com.solvanex.patient.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {


    /**
     * Codes for the type field. They are not contiguous: 0, 1, 2, 6 and 9.
     */
    public static final int TYPE_NON = 0;
    public static final int TYPE_PATIENT = 1;
    public static final int TYPE_DOCTOR = 2;
    public static final int TYPE_SERVICE = 6;
    public static final int TYPE_MANAGER = 9;

    public String oid;
    public String uid;
    public int id;
    public String nickname;
    public String mobile;
    public String email;
    public String username;
    public String password;
    public String medicareno;
    public String idcardno;
    public int sex;
    public String birthday;
    public int type;
    public String avatar;
    public String localAvatar;
    public long registerTime;
    public int verifyCode;
    @SerializedName("oauth_token")
    public String oauthToken;
    @SerializedName("oauth_token_secret")
    public String oauthTokenSecret;
    public FtpData ftpconfig;
    public String patient_uid;
    public String smsCode;
    public String telephone;
    public int intstatus;
    public int validtime;
    public String name;
    public int weight;
    public int height;
    public int age;
    public float bmi;

    @SerializedName("im_password")
    public String imPassword;
    @SerializedName("im_username")
    public String imUserName;
    @SerializedName("im_nickname")
    public String imNickName;

    public int calibration_sp;
    public int calibration_dp;
    public int calibration_pr;
    public int calibration_mpr;

    public CodeNameData[] district_city;
    public RealInfo real_info;
    public String report_config;


    /**
     * True when any of uid, oauthToken or oauthTokenSecret is null or empty. For example, a record
     * with a uid and token but no token secret counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(uid) || TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthTokenSecret);
    }
}
