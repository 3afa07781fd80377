/*
 * One family member for the rows of MyFamilyMainAdapter, with every value kept as a string.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyFamilyMainData
{
    public String uid;
    public String nickname;
    public String account;
    public String avatar;
    public String family_uid;

}
