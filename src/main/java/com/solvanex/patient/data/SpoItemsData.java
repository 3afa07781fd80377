/*
 * Four SpoItemsDetailData entries, one each for min_spo2, ave_pr, ts90 and odi.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoItemsData implements Serializable {
    public SpoItemsDetailData min_spo2;
    public SpoItemsDetailData ave_pr;
    public SpoItemsDetailData ts90;
    public SpoItemsDetailData odi;
}
