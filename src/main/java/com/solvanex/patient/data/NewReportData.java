/*
 * A set of report entries, with the total count stored as text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.List;

/**
 * 报告数据
 *
 */
public class NewReportData implements Serializable {

    public String count;
    public List<NewReportDataDetail> plist;

}
