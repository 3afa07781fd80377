package com.solvanex.patient.activity.mcenter.Data;

/**
 * One tag entry with its id, owner uid, name and type.
 */
public class MyMedcineAddTagData
{
    /**
     * "id": 9,
     * "uid": 6,
     * "name": "编辑",
     * "type": 3
     */
    public String id;
    public String uid;
    public String name;
    public String type;

}
