/*
 * One answer option: its number, text and score, all stored as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * 选项
 */
public class Options implements Serializable
{
    public String option_no;
    public String option_content;
    public String option_score;
}
