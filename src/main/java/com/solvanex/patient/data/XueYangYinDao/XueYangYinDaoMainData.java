/*
 * Links report ids and severity with an XueYangYinDaoData and a LineMainData. patientInfo is typed
 * Object, so this class fixes no shape for it.
 */
package com.solvanex.patient.data.XueYangYinDao;

public class XueYangYinDaoMainData {

    public int id;
    public int uid;
    public int  severity_new;
    public String severity_name;
    public String version;
    public Object patientInfo;

    public XueYangYinDaoData items;
    public LineMainData data;

}
