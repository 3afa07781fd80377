/*
 * Detail record with id, typeid, resname, resnum and a data list of the element type that the
 * detail adapter shows in pairs.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data;

import java.util.ArrayList;

public class HistoryAskDetailMainData {

    public float resnum;

    public String typeid;

    public String id;

    public String resname;

    public ArrayList<HistoryAskDetailData> data;
}
