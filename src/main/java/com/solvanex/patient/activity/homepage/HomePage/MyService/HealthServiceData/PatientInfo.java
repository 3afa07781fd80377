/*
 * Holds a patient's history and examination answers, mostly as strings, plus two int codes,
 * is_married and culture. Converters map those codes to and from their Chinese labels.
 * GetMarriedString and GetCultureString produce labels, and GetMarried and GetCulture parse a
 * label back to a code for the caller to store. GetMarriedString reads the field, while
 * GetCultureString takes the code as an argument.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

import com.solvanex.patient.utils.StringUtils;

public class PatientInfo {
    public int is_married;//1未婚 2已婚 3离异 4丧偶
    public String drink_history;
    public String medication_history;
    public String smoke_history;
    public String comorbidities;

    public String is_second_degree_tonsils;
    public String is_tongue_hypertrophy;
    public String is_uvula_hypertrophy;
    public int culture; //1小学及以下 2初中 3高中 4中专 5大学专科 6大学本科 7硕士研究生及以上
    public String s_time;//sleep time

    public String is_drink;
    /**
     * degree_snoring and degree_snoring2 are plain ints with no converter here.
     */
    public int degree_snoring;
    public int degree_snoring2;
    public String blood;//血压
    public String spo2;
    public String heart_rate;
    public String breath_rate;
    public String is_nasal_check;
    public String is_Jaw_contraction;
    public String is_adenoid_hypertrophy;
    public String is_deviated_nasal_septum;
    public String is_turbinate_hypertrophy;
    public String is_nasal_polyps;
    public String else_disease;
    public String neck_girth;



    public int getIs_married() {
        return is_married;
    }
    public void setIs_married(int is_married) {
        this.is_married = is_married;
    }

    /**
     * Codes outside 1 to 4, including 0 for an unset field, give an empty label.
     */
    public String GetMarriedString(){
        return is_married==1?"未婚":is_married==2?"已婚":is_married==3?"离异":is_married==4?"丧偶":"";
    }
    /**
     * Unknown or empty labels give 1 rather than an error. So parsing the empty label that
     * GetMarriedString returns for an unset record yields 1, not 0.
     */
    public int GetMarried(String value){
        if(StringUtils.isNotEmptyWithTrim(value)){
            if("未婚".equals(value)){
                return 1;
            }else if("已婚".equals(value)){
                return 2;
            }else if("离异".equals(value)){
                return 3;
            }else if("丧偶".equals(value)){
                return 4;
            }else{
                return 1;
            }
        }else{
            return 1;
        }

    }
    /**
     * 解析文化水平
     */
    public int GetCulture(String value){
        // Maps the labels to 1 through 7 in the order listed on the culture field; anything else,
        // including empty input, gives 1.
        if(StringUtils.isNotEmptyWithTrim(value)){
            if("小学及以下".equals(value)){
                return 1;
            }else if("初中".equals(value)){
                return 2;
            }else if("高中".equals(value)){
                return 3;
            }else if("中专".equals(value)){
                return 4;
            }else if("大学专科".equals(value)){
                return 5;
            }else if("大学本科".equals(value)){
                return 6;
            }else if("硕士研究生及以上".equals(value)){
                return 7;
            }else{
                return 1;
            }
        }else{
            return 1;
        }

    }
    public String GetCultureString(int culture){
        // Values outside 1 to 7 give "", so GetCulture(GetCultureString(0)) returns 1, not 0.
        return culture==1?"小学及以下":culture==2?"初中":culture==3?"高中":culture==4?"中专":culture==5?"大学专科":culture==6?"大学本科":culture==7?"硕士研究生及以上":"";
    }
}
