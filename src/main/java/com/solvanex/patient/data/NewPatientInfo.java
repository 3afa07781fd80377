package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * Person a measurement belongs to, attached as PatientInfo to each device upload and read back from
 * the report boot page. Field names are the JSON keys. Height, weight, gender and birthday are kept
 * as text; gender may arrive as "1" or "1.0".
 */
public class NewPatientInfo implements Serializable {

    /**
     * Field names are the JSON keys, so renaming one changes what is sent and read.
     */
    public String UserName; // 姓名
    /**
     * "1" and "1.0" can mean the same gender, so compare the number, not the text.
     */
    public String Gender; // 性别
    public String Birthday; // 生日
    /**
     * The only numeric field; nothing here keeps it consistent with Birthday.
     */
    public int Age; // 年龄
    public String Height; // 身高
    public String Weight; // 体重
    public String Mobile; // 电话
    public String DeviceName; // 设备名
    public String DeviceCode; // 设备编号
    /**
     * "1" or "0" as text, as is IsSmoke.
     */
    public String BDT; // 是否用药 1是 0否
    public String IsSmoke; // 是否吸烟 1是 0否
    public String Standard; // 预计值标准

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public int getAge() {
        return Age;
    }

    public void setAge(int age) {
        Age = age;
    }

    public void setHeight(String height) {
        Height = height;
    }

    public void setWeight(String weight) {
        Weight = weight;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setDeviceCode(String deviceCode) {
        DeviceCode = deviceCode;
    }

    public void setBDT(String BDT) {
        this.BDT = BDT;
    }

    public void setIsSmoke(String isSmoke) {
        IsSmoke = isSmoke;
    }

    public void setStandard(String standard) {
        Standard = standard;
    }
}
