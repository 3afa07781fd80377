/*
 * Pairs an im_id string with an array of AllReportData entries.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PulmData implements Serializable {
    public String im_id;
    public AllReportData[] report_list;
}
