/*
 * Four blood lipid values, named as in the bloodfat_data string of MyHealthOther.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyHealthOtherBloodFatData
{
    public String total_cholesterol;
    public String triglyceride;
    public String high_cholesterol;
    public String low_cholesterol;

}
