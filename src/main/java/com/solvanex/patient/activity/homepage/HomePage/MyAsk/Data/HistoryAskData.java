/*
 * Serializable holder of one entry in the plist array of HistoryAskMainData: ctime, resnum, id and
 * resname.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data;

import java.io.Serializable;

public  class HistoryAskData implements Serializable{

    public long ctime;

    public float resnum;

    public String id;

    public String resname;
}
