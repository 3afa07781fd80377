/*
 * One medicine as read from JSON and shown by both medicine adapters; the numeric id, uid and
 * label_id in the sample are kept here as String fields.
 */
package com.solvanex.patient.activity.mcenter.Data;

import java.io.Serializable;

public class MyMedcineData implements Serializable
{
    /**
     * "id": 1,
     * "uid": 6,
     * "label_id": 2,
     * "medicine_name": "你要吗wa",
     * "take_time": "13:11",
     * "take_dosage": "1",
     * "unit": "片"
     */

    public String id;
    public String uid;
    public String label_id;
    public String medicine_name;
    public String take_time;
    public String take_dosage;
    public String unit;


}
