/*
 * Groups a main value, item values, sleep items and a last-time string.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoDetailData implements Serializable {
    public SpoMainData main;
    public String lasttime;
    public SpoItemsData items;
    public SpoSleepItemsData sleepitems;
}
