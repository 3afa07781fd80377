/*
 * Describes one report with diagnostic text, file name, severity, times, case and type labels and
 * child-related flags, all as strings. The only int field is mcgillscore, which starts at 0.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * 报告详细数据
 */
public class NewReportDataDetail implements Serializable{
    public String report_diagnostic; //报告诊断数据
    public String version;
	public String report_odi;
    public String reportfilename; //报告文件
    public NewReportDataDetailSeverity severity; //报告严重程度
    public String report_time; //报告生成时间
    public String casetype;
    public String typename;
    public String id;//Id值
    public String is_child;
    public String is_child_confirmed;
    public String report_time2;

    //临时数据
    public int mcgillscore = 0;
}
