/*
 * The single option value carried in the bloodpressure_data string of MyHealthOther.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyHealthOtherBloodpressureData
{
    public String option;

}
