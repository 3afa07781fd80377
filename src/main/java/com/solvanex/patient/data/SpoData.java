/*
 * Same shape as PulmData: an im_id string and an AllReportData array.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoData implements Serializable {
    public String im_id;
    public AllReportData[] report_list;
}
