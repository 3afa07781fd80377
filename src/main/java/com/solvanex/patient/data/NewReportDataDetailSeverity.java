/*
 * Severity of one report as strings: a degree level, its title, description, color and a name.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * 报告严重程度
 */
public class NewReportDataDetailSeverity implements Serializable {
    public String degree; //level0 - level5
    public String degree_description; //无呼吸暂停
    public String name; //doctor
    public String degree_title; //正常
    public String degree_color;
}
