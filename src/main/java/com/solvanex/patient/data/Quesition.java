/*
 * Holds a question type id and name in private fields that are reached only through getters and
 * setters. Unlike QuestionTypeData, which has the same two fields, it is not Serializable.
 */
package com.solvanex.patient.data;

public class Quesition {
    private String question_tid;
    private String qtname;

    public String getQuestion_tid() {
        return question_tid;
    }
    public void setQuestion_tid(String question_tid) {
        this.question_tid = question_tid;
    }
    public String getQtname() {
        return qtname;
    }
    public void setQtname(String qtname) {
        this.qtname = qtname;
    }

}
