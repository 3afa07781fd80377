/*
 * Holds the per-metric details of a report: four oximetry items that share SpoItemsDetailData and
 * sixteen spirometry items that share PulmItemsDetailsData.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class AllReportDataItems implements Serializable{


    public SpoItemsDetailData ave_pr;
    public SpoItemsDetailData odi;
    public SpoItemsDetailData min_spo2;
    public SpoItemsDetailData ts90;


    /**
     * Each spirometry quantity with a _p field and an _r field has two separate objects, so
     * reading one never fills the other.
     */
    public PulmItemsDetailsData  fev1_p;
    public PulmItemsDetailsData  pef_p;
    public PulmItemsDetailsData  pef_r;
    public PulmItemsDetailsData  fef25_p;
    public PulmItemsDetailsData  fef25_r;
    public PulmItemsDetailsData  fef50_p;
    public PulmItemsDetailsData  fef50_r;
    public PulmItemsDetailsData  fef75_p;
    public PulmItemsDetailsData  fef75_r;
    public PulmItemsDetailsData  fev1_fvc;
    public PulmItemsDetailsData  fev1_fvc_p;
    public PulmItemsDetailsData  fvc_p;
    public PulmItemsDetailsData  fvc_r;
    public PulmItemsDetailsData  fef2575_p;
    public PulmItemsDetailsData  fef2575_r;
    public PulmItemsDetailsData  fev1_r;

}
