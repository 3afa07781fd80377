/*
 * Holds a result's title, content, severity and type fields as strings, plus an array of
 * FvcOneDataDetailDiaitem entries.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ZdResult implements Serializable {

    public String title;
    public String content;
    public String severity;
    public String severityname;
    public String isyy;
    public String typename;
    public String plumage;
    public String total;
    public String type;
    public String operator;
    public FvcOneDataDetailDiaitem analy_result[];
}
