/*
 * Health record container: a medicine list, option groups in option, and extra readings in other.
 */
package com.solvanex.patient.activity.mcenter.Data;

import java.util.ArrayList;

public class MyHealthMainData
{
    public ArrayList<MyMedcineData>medicine;
    public MyHealthOption option;
    public MyHealthOther other;

}
