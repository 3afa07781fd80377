package com.solvanex.patient.activity.mcenter.Data;

/**
 * One selectable option; isselect marks whether it is chosen.
 */
public class MyHealthOptionItemsitem
{
    /**
     {
     "id": 1,
     "name": "高盐",
     "isselect": 1
     */

    public String id;
    public String name;
    public String isselect;

}
