/*
 * Blood sugar level and option, named as in the bloodsugar_data string of MyHealthOther.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyHealthOtherBloodSugarData
{
    public String bloodsuger_level;
    public String option;

}
