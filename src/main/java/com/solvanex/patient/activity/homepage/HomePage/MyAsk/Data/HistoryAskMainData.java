/*
 * Holds a count and the array of HistoryAskData entries.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data;

/**
 * 问询历史主返回数据
 */

public class HistoryAskMainData {

    public int count;

    public HistoryAskData[] plist;
}
