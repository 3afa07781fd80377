/*
 * Describes a paper with its titles, ids and name, plus its content as a list of PaperContent
 * entries.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class TestData implements Serializable {

    public String main_title;
    public String paper_id;
    public String qtname;
    public String sub_title;
    public String paper_name;
    public String question_tid;
    public ArrayList<PaperContent> paper_content;
}
