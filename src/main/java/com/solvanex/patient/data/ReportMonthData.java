package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportMonthData implements Serializable {
	public int report_total; // 月报告数
	/**
	 * Severity 0 to 3 maps to normal, mild, moderate, severe.
	 */
	public SeverityData severity; // 报告严重程度 0正常 1轻 2中 3重
	public long report_time; // 月份
}
