/*
 * One selectable entry; isselect keeps the selection flag as text, which is 1 in the sample.
 */
package com.solvanex.patient.activity.mcenter.Data;

import java.io.Serializable;

public class MyHealthOptionItemsitem implements Serializable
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
