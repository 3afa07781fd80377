/*
 * One question: its subject text, number and answer-type string, the full option list, and a
 * separate list of selected options.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *  量表问题
 */
public class PaperContent implements Serializable
{
    public String subject; //题目、问题
    public String question_no;//问题对应编号
    public ArrayList<Options> options;//标准问答题对应选项
    public ArrayList<Options> selected_options;//最近一次选择的选项

    public String select_type;//问题答案类型
}
