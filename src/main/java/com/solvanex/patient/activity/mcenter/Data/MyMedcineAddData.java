/*
 * One dose row for MyAddMedcineAdapter, holding count, unit and time as text.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyMedcineAddData
{
    public String medcinetimes;
    public String usecount;
    public String unit;
    public String usemedcinetime;

}
