/*
 * Provides a Serializable patient profile whose body measures and smoking amounts are strings,
 * unlike the ints in AccessUser. Converters map the sex and is_smoke codes to and from their
 * Chinese labels.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

import com.solvanex.patient.utils.StringUtils;

import java.io.Serializable;

public class UserInfo  implements Serializable {

    public String address;
    public String birthday;

    public int age;
    public String nation;
    public String uname;
    public int sex;
    public String patient_uid;
    public String mobile;

    public String bmi;
    public String weight;
    public String height;
    public int is_smoke;
    public String smoke_year;
    public String smoke_count;
    public String waist;

    public String patient_info;
    public String para_info;
    public String device_info;
    public String calibration_mpr;

    public String GetSexString(){
        // Any sex other than 1, including 0 for an unset field, shows the second label.
        return sex==1?"男":"女";
    }
    public String GetSmokeString(){
        // Code 0 is the first smoking label, so an unset is_smoke displays as that label; values
        // outside 0 to 2 give "".
        return is_smoke==0?"吸烟":is_smoke==1?"不吸烟":is_smoke==2?"已戒烟":"";
    }
    /**
     * Unknown or empty input gives 1. Because GetSexString maps every code but 1 to the second
     * label, GetSex(GetSexString()) returns 2 when sex is 0.
     */
    public int GetSex(String value){
        if(StringUtils.isNotEmptyWithTrim(value)){
            if("男".equals(value)){
                return 1;
            }else if("女".equals(value)){
                return 2;
            }else{
                return 1;
            }
        }else{
            return 1;
        }

    }
    /**
     * Unknown or empty input gives 0, the same code as the first label.
     */
    public int GetSmoke(String value){
        if(StringUtils.isNotEmptyWithTrim(value)){
            if("吸烟".equals(value)){
                return 0;
            }else if("不吸烟".equals(value)){
                return 1;
            }else if("已戒烟".equals(value)){
                return 2;
            }else{
                return 0;
            }
        }else{
            return 0;
        }

    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

}
