/*
 * Stores and restores app data in Android SharedPreferences through static helpers, each opening a
 * named private preferences file from the context held in Oranger.S_CONTEXT. Login account data
 * lives in "user_info", profile data in "user", FTP settings in "ftp_data", temperature thresholds
 * in "temp_info", and per-type device IDs in files named "device_" plus the type. Every write goes
 * through Editor.apply, which updates the in-memory values at once and writes to disk in the
 * background, so a read that follows sees the new data.
 */
package com.solvanex.patient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.solvanex.patient.Oranger;
import com.solvanex.patient.data.FtpData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.RealInfo;
import com.solvanex.patient.data.TempInfo;
import com.solvanex.patient.data.User;

public class Preferences {
    /**
     * These are names of preferences files, not keys. Each name gives a separate store, so the
     * same key (e.g. "sex") can hold different data in "user_info" and "user".
     */
    private static String USER_INFO = "user_info", USER = "user",
            TEMP_INFO = "temp_info";             /* 温度信息 */
    private static String DEVICE = "device_";
    private static String LE_CACHE = "DEVICE_LE_";
    private static String FTP_DATA = "ftp_data";
    /**
     * Key names inside the files. Renaming one leaves data saved under the old name unreadable by
     * the getters, which then fall back to their defaults.
     */
    private static final String VALUE_UID = "uid", VALUE_PAIENT_UID = "paient_uid", VALUE_MAIL = "mail",
                                VALUE_AVATAR = "avatar", VALUE_TOKEN = "token",
                                VALUE_PASSWORD = "password", VALUE_SEX = "sex",
                                VALUE_REGISTER_TIME = "register_time", VALUE_TYPE = "type",
                                VALUE_VALIDTIME = "validtime",VALUE_TOKEN_SECRET="oauthTokenSecret",
                                VALUE_ID = "id",VALUE_MOBILE="mobile",VALUE_USERNAME="username",
                                VALUE_HEIGHT="height",VALUE_WEIGHT="weight",VALUE_OID="oid",
                                VALUE_BIRTHDAY="birthday",VALUE_INTSTATUS = "intstatus",
                                VALUE_NICKNAME = "nickname", VALUE_IM_USERNAME = "im_username",
                                VALUE_IM_PASSWORD = "im_password", VALUE_IM_NICKNAME = "im_nickname",
                                VALUE_BMI = "bmi", VALUE_LOCAL_AVATAR = "local_avatar", VALUE_DEVICE_ID = "device_id",
                                VALUE_FTP_IP = "ftp_ip", VALUE_FTP_USER = "ftp_user",
                                VALUE_FTP_PASSWORD = "ftp_password", VALUE_FTP_PORT = "ftp_port",
                                VALUE_MPR = "calibration_mpr";
    private static final String REAL_INFO = "real_info",REPORT_CONFIG = "report_config";
    /**
     * Keys in the "temp_info" file for the saved high and low temperature thresholds.
     */
    private static final String TEMP_HIGH_VALUE = "temp_high_value",
                                TEMP_LOW_VALUE = "temp_low_value";

    /**
     * 具体来保存user信息
     */
    @Nullable
    public static void saveUserInfo(User user) {
        // A null user leaves the stored record untouched.
        if (user == null) return;

        SharedPreferences pf = getSharedPreferences(USER_INFO);
        SharedPreferences.Editor editor = pf.edit();
        // Only the listed keys are overwritten. Keys missing from this chain, such as the local
        // avatar path set by updateAvatar, keep their previous value because the editor does not
        // clear the file first.
        editor.putString(VALUE_AVATAR, user.avatar)
                .putString(VALUE_BIRTHDAY, user.birthday)
                .putInt(VALUE_SEX, user.sex)
                .putString(VALUE_UID, user.uid)
                .putString(VALUE_PAIENT_UID, user.patient_uid)
                .putString(VALUE_MAIL, user.email)
                .putString(VALUE_TOKEN, user.oauthToken)
                .putString(VALUE_TOKEN_SECRET,user.oauthTokenSecret)
                .putInt(VALUE_VALIDTIME,user.validtime)
                .putInt(VALUE_ID,user.id)
                .putString(VALUE_MOBILE,user.mobile)
                .putString(VALUE_OID,user.oid)
                .putString(VALUE_USERNAME,user.username)
                .putString(VALUE_PASSWORD,user.password)
                .putString(VALUE_NICKNAME,user.nickname)
                .putInt(VALUE_INTSTATUS,user.intstatus)
                .putInt(VALUE_TYPE, user.type)
                .putLong(VALUE_REGISTER_TIME, user.registerTime)
                .putString(VALUE_IM_USERNAME, user.imUserName)
                .putString(VALUE_IM_PASSWORD, user.imPassword)
                .putString(VALUE_IM_NICKNAME, user.imNickName)
                .putString(REPORT_CONFIG,user.report_config)
                .apply();
    }

    /**
     * 具体来获取user信息
     */
    @Nullable
    public static User getUserInfo() {
        SharedPreferences pf = getSharedPreferences(USER_INFO);
        String user_avatar = pf.getString(VALUE_AVATAR,"");
        String user_uid = pf.getString(VALUE_UID,"");
        String paient_uid = pf.getString(VALUE_PAIENT_UID,"");
        String user_mail = pf.getString(VALUE_MAIL,"");
        String user_token = pf.getString(VALUE_TOKEN,"");
        String user_token_secret = pf.getString(VALUE_TOKEN_SECRET,"");
        String user_userName = pf.getString(VALUE_USERNAME,"");
        String user_nickname = pf.getString(VALUE_NICKNAME,"");
        String user_password = pf.getString(VALUE_PASSWORD,"");
        String user_mobile = pf.getString(VALUE_MOBILE,"");
        // No method in this class writes height or weight to the "user_info" file; saveUser stores
        // them in the "user" file instead.
        String user_height = pf.getString(VALUE_HEIGHT,"");
        String user_weight = pf.getString(VALUE_WEIGHT,"");
        String user_oid = pf.getString(VALUE_OID,"");
        String user_birthday = pf.getString(VALUE_BIRTHDAY,"");
        // The local avatar path comes from updateAvatar, not from saveUserInfo.
        String user_local_avatar = pf.getString(VALUE_LOCAL_AVATAR,"");
        // -1 is returned for id, status, type and sex when the key was never written.
        int user_id = pf.getInt(VALUE_ID,-1);
        int user_intstatus = pf.getInt(VALUE_INTSTATUS,-1);
        int user_type = pf.getInt(VALUE_TYPE,-1);
        int user_sex = pf.getInt(VALUE_SEX,-1);
        String user_im_userName = pf.getString(VALUE_IM_USERNAME, "");
        String user_im_password = pf.getString(VALUE_IM_PASSWORD, "");
        String user_im_nickname = pf.getString(VALUE_IM_NICKNAME, "");

        // Register time and valid time default to 0 when absent.
        long user_register_time = pf.getLong(VALUE_REGISTER_TIME,0);
        int user_validtime = pf.getInt(VALUE_VALIDTIME,0);
        String user_repor_config = pf.getString(REPORT_CONFIG,"");
        // A user is returned only when both uid and token are non-empty, so after clearUserInfo
        // this returns null. When it does return a user, other fields may still be empty strings
        // or -1.
        if (!TextUtils.isEmpty(user_uid) && !TextUtils.isEmpty(user_token)) {
            User user = new User();
            // A fresh RealInfo is attached, and only its weight and height are filled from this
            // file.
            user.real_info = new RealInfo();
            user.birthday = user_birthday;
            user.sex = user_sex;
            user.avatar = user_avatar;
            user.email = user_mail;
            user.id = user_id;
            user.intstatus = user_intstatus;
            user.mobile = user_mobile;
            user.real_info.weight = user_weight;
            user.real_info.height = user_height;
            user.oauthToken = user_token;
            user.oauthTokenSecret = user_token_secret;
            user.validtime = user_validtime;
            user.oid = user_oid;
            user.type = user_type;
            user.username = user_userName;
            user.password = user_password;
            user.nickname = user_nickname;
            user.registerTime = user_register_time;
            user.uid = user_uid;
            user.patient_uid = paient_uid;
            user.localAvatar = user_local_avatar;
            user.imUserName = user_im_userName;
            user.imPassword = user_im_password;
            user.imNickName = user_im_nickname;
            user.report_config = user_repor_config;
            return user;
        }
        return null;
    }


    /**
     * Writes only the local avatar path and leaves the rest of the record as it is; saveUserInfo
     * never touches this key.
     */
    public static void updateAvatar(String avatar){
        SharedPreferences pf = getSharedPreferences(USER_INFO);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString(VALUE_LOCAL_AVATAR, avatar).apply();
    }

    /**
     * Returns an empty string when no path has been saved, or after clearUserInfo.
     */
    public static String getAvatarPath(){
        SharedPreferences pf = getSharedPreferences(USER_INFO);
        return pf.getString(VALUE_LOCAL_AVATAR,"");
    }

    /**
     * Removes every key in "user_info", including token and local avatar path, so getUserInfo
     * returns null afterwards.
     */
    public static void clearUserInfo() {
        SharedPreferences pf = getSharedPreferences(USER_INFO);
        SharedPreferences.Editor editor = pf.edit();
        editor.clear().apply();
    }

    /**
     * Rewrites the current record, keeping identity and token fields but blanking the token
     * secret, password and IM password and setting valid time to 0. It reads through getUserInfo,
     * so the stored uid and token must be non-empty when this is called. Report config and local
     * avatar path are left out of the chain and keep their values.
     */
    public static void resetUserInfo() {
        User user = getUserInfo();
        SharedPreferences pf = getSharedPreferences(USER_INFO);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString(VALUE_AVATAR, user.avatar)
                .putString(VALUE_BIRTHDAY, user.birthday)
                .putInt(VALUE_SEX, user.sex)
                .putString(VALUE_UID, user.uid)
                .putString(VALUE_PAIENT_UID, user.patient_uid)
                .putString(VALUE_MAIL, user.email)
                .putString(VALUE_TOKEN, user.oauthToken)
                .putString(VALUE_TOKEN_SECRET, "")
                .putInt(VALUE_VALIDTIME, 0)
                .putInt(VALUE_ID,user.id)
                .putString(VALUE_MOBILE,user.mobile)
                .putString(VALUE_OID,user.oid)
                .putString(VALUE_USERNAME, user.username)
                .putString(VALUE_PASSWORD, "")
                .putString(VALUE_NICKNAME, user.nickname)
                .putInt(VALUE_INTSTATUS, user.intstatus)
                .putInt(VALUE_TYPE, user.type)
                .putLong(VALUE_REGISTER_TIME, user.registerTime)
                .putString(VALUE_IM_USERNAME, user.imUserName)
                .putString(VALUE_IM_PASSWORD, "")
                .putString(VALUE_IM_NICKNAME,user.imNickName)
                .apply();
    }


    /**
     * All the file-name based helpers share one context and private mode, so the files are
     * accessible only to this app.
     */
    private static SharedPreferences getSharedPreferences(String name) {
        return Oranger.S_CONTEXT.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each register type has its own file; e.g. type "phone" reads key "device_id" from file
     * "device_phone". A type with nothing saved gives an empty string.
     */
    public static String getRegisterDeviceId(String registerType) {
        String key = DEVICE + registerType;
        SharedPreferences sp = Oranger.S_CONTEXT.getSharedPreferences(key,Context.MODE_PRIVATE);
        return sp.getString(VALUE_DEVICE_ID,"");
    }

    /**
     * Writes to the same file and key that getRegisterDeviceId reads, replacing any earlier ID for
     * that type.
     */
    public static void saveRegisterDeviceId(String registerType,String value) {
        String key = DEVICE + registerType;
        SharedPreferences sp = Oranger.S_CONTEXT.getSharedPreferences(key,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VALUE_DEVICE_ID, value).apply();
    }

    private class SaveTask extends Thread {

        private String name;

        public SaveTask(String name) {
            this.name = name;
        }

    }

    public static void saveLeDevice(String address){
    }

    /**
     * 具体来保存user信息
     */
    public static void saveUser(NewUser newUser) {
        // Null input writes nothing. A non-null user must also carry a non-null real_info, since
        // its fields are read directly below.
        if (newUser == null) return;

        SharedPreferences pf = getSharedPreferences(USER);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString(VALUE_HEIGHT, newUser.real_info.height);
        editor.putString(VALUE_WEIGHT, newUser.real_info.weight);
        editor.putString(VALUE_NICKNAME, newUser.nickname);
        editor.putInt(VALUE_SEX, newUser.real_info.sex);
        editor.putString(VALUE_BIRTHDAY, newUser.real_info.birthday);
        editor.putString(VALUE_MOBILE,newUser.mobile);
        editor.putString(VALUE_BMI, newUser.real_info.bmi);
        editor.putString(VALUE_MPR, newUser.real_info.calibration_mpr);
        // Besides the single fields above, the whole real_info object is stored as JSON under
        // "real_info", and getUser rebuilds the profile from this JSON copy.
        editor.putString(REAL_INFO, JsonUtils.toJson (newUser.real_info));
        editor.apply();
    }

    /**
     * 具体来获取user信息
     */
    public static NewUser getUser() {
        // Reads the "user" file written by saveUser, not "user_info".
        SharedPreferences pf = getSharedPreferences(USER);
        String user_height = pf.getString(VALUE_HEIGHT, "");
        String user_weight = pf.getString(VALUE_WEIGHT, "");
        String user_nickname = pf.getString(VALUE_NICKNAME, "");
        String user_birthday = pf.getString(VALUE_BIRTHDAY, "");
        String user_mobile = pf.getString(VALUE_MOBILE,"");
        String user_bmi = pf.getString(VALUE_BMI, "");
        String user_mpr = pf.getString(VALUE_MPR, "");
        String real_info = pf.getString(REAL_INFO,"");
        int sex = pf.getInt(VALUE_SEX, -1);

            // A NewUser is returned even when nothing has been saved.
            NewUser newUser = new NewUser();
            newUser.real_info = new RealInfo();
            // real_info comes from the JSON stored by saveUser and replaces the RealInfo created
            // just before. With nothing saved, the input string is empty, and the result then
            // depends on how JsonUtils treats it.
            newUser.real_info = JsonUtils.fromJson(real_info,RealInfo.class);
            // Of the top-level fields, only mobile and nickname are copied into the result.
            newUser.mobile = user_mobile;
            newUser.nickname = user_nickname;

            return newUser;

    }

    /**
     * Null input writes nothing. All four fields, including the port, are stored as strings.
     */
    public static void saveFtpData(FtpData ftpData){
        if (ftpData == null) return;
        SharedPreferences pf = getSharedPreferences(FTP_DATA);
        SharedPreferences.Editor editor = pf.edit();
        editor.putString(VALUE_FTP_IP, ftpData.ip);
        editor.putString(VALUE_FTP_USER,ftpData.user);
        editor.putString(VALUE_FTP_PASSWORD, ftpData.pass);
        editor.putString(VALUE_FTP_PORT, ftpData.port);
        editor.apply();
    }

    /**
     * Always returns a new FtpData; fields that were never saved come back as empty strings.
     */
    public static FtpData getFtpData(){
        SharedPreferences pf = getSharedPreferences(FTP_DATA);
        String ip = pf.getString(VALUE_FTP_IP, "");
        String user = pf.getString(VALUE_FTP_USER, "");
        String pass = pf.getString(VALUE_FTP_PASSWORD, "");
        String port = pf.getString(VALUE_FTP_PORT, "");
        FtpData ftpData = new FtpData();
        ftpData.ip = ip;
        ftpData.user = user;
        ftpData.pass = pass;
        ftpData.port = port;
        return ftpData;
    }

    /**
     * Both thresholds are written in one apply, so they are replaced together.
     */
    public static void saveTempInfo(float highValue,float lowValue){
        SharedPreferences pf = getSharedPreferences(TEMP_INFO);
        SharedPreferences.Editor edt = pf.edit();
        edt.putFloat(TEMP_HIGH_VALUE, highValue).putFloat(TEMP_LOW_VALUE, lowValue).apply();

    }

    /**
     * Defaults to 37 high and 36 low until saveTempInfo has been called. Values are returned as
     * stored, without checking that high exceeds low.
     */
    public static TempInfo getTempInfo(){
        SharedPreferences sp = getSharedPreferences(TEMP_INFO);
        TempInfo tempInfo = new TempInfo();
        tempInfo.highvalue = sp.getFloat(TEMP_HIGH_VALUE,37);
        tempInfo.lowvalue = sp.getFloat(TEMP_LOW_VALUE,36);
        return tempInfo;

    }


}
