/*
 * Groups a report's main values, its detail items, its sleep items and the last-time text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class AllReportDataItem implements Serializable{

    public SpoMainData main;
    public AllReportDataItems items;
    public SpoSleepItemsData sleepitems;
    public String  lasttime;

}
