package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * One report shown on the month calendar. Instances sort by report_time, oldest first, so reports
 * of the same day end up next to each other.
 */
public class ReportCalendarNewData implements Serializable, Comparable<ReportCalendarNewData> {
    /**
     * Seconds; multiply by 1000L before building a date, as MyReportActivity does.
     */
    public long report_time; // 报告时间 (秒)
    public int report_type; // 报告类型
    /**
     * Severity 0 to 3 maps to normal, mild, moderate, severe; the calendar draws 10 as normal.
     */
    public int severity; // 严重程度

    public int getReport_type() {
        return report_type;
    }

    public int getSeverity() {
        return severity;
    }

    @Override
    public int compareTo(ReportCalendarNewData data) {
        // Long.compare cannot overflow as a subtraction cast to int could; equal times give 0.
        return Long.compare(this.report_time, data.report_time);
    }
}
