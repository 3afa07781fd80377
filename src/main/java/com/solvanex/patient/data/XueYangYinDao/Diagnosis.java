/*
 * Holds a diagnosis text plus float summary values, integer limits, night window bounds and
 * morning values, with a string list in Data.
 */
package com.solvanex.patient.data.XueYangYinDao;

import java.util.ArrayList;

public class Diagnosis {

    public String content;
    public float AASI;
    public float AASINormalRefValue;
    public float AllDaySBP;
    public float AllDayDBP;
    public float DaySBP;
    public float DayDBP;
    public float NightSBP;
    public float NightDBP;
    public int SBP24hLimit;
    public int DPB24hLimit;
    public int DSBPLimit;
    public int DDPBLimit;
    public int NSBPLimit;
    public int NDPBLimit;

    /**
     * Data starts as an empty list rather than null.
     */
    public ArrayList<String> Data = new ArrayList<>();

    public int NightDBPEnd;
    public int NightDBPBegin;
    public int NightSBPBegin;
    public int NightSBPEnd;
    public float TS;
    public int NightStart;
    public int NightEnd;
    public float TD;

    public int BPTreatment;


    public int MorningSBP;
    public float MorningSBPValue;
    public int MorningPeakBP;
    public float MorningPeakBPValue;
    public int MorningDBP;
    public float MorningDBPValue;
}
