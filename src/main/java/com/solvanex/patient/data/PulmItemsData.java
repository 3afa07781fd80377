/*
 * Holds one PulmItemsDetailsData per named value, mostly as _r and _p pairs. It also has a
 * last-time string and nested main, items and sleepitems blocks of the Spo types. Here the field
 * items is a SpoItemsData, which is different from the items field of PulmDetailsData that holds
 * this class.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PulmItemsData implements Serializable {
    public PulmItemsDetailsData fvc_r;
    public PulmItemsDetailsData fvc_p;
    public PulmItemsDetailsData fev1_r;
    public PulmItemsDetailsData fev1_p;
    public PulmItemsDetailsData pef_r;
    public PulmItemsDetailsData pef_p;
    public PulmItemsDetailsData fev1_fvc;
    public PulmItemsDetailsData fev1_fvc_p;
    public PulmItemsDetailsData fef25_r;
    public PulmItemsDetailsData fef25_p;
    public PulmItemsDetailsData fef50_r;
    public PulmItemsDetailsData fef50_p;
    public PulmItemsDetailsData fef75_r;
    public PulmItemsDetailsData fef75_p;
    public PulmItemsDetailsData fef2575_r;
    public PulmItemsDetailsData fef2575_p;
    public String lasttime;
    public SpoMainData main;
    public SpoItemsData items;
    public SpoSleepItemsData sleepitems;
}
