/*
 * One option group with its type, name and entries; Gson reads the numeric type shown in the
 * sample into this String field.
 */
package com.solvanex.patient.activity.mcenter.Data;

import java.io.Serializable;
import java.util.List;

public class MyHealthOptionItem implements Serializable
{
    /**
    *  "one": {
    "type": 1,
    "type_name": "饮食习惯",
    "item": [
         */

    public String type;
    public String type_name;
    public List<MyHealthOptionItemsitem>item;
}
