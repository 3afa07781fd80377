/*
 * A mutable holder for one day of five-minute step counts: the block's year, month and day, a
 * length, and the array of counts, each with a plain getter and setter.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:一天中每五分钟的步数
 */
public class FiveMinStepsData {

    private int year;
    private int month;
    private int day;
    private int length;
    private short[] stepFiveDataBean;

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * The array is kept by reference, so later changes the caller makes to it show through
     * getStepFiveDataBean.
     */
    public void setStepFiveDataBean(short[] stepFiveDataBean) {
        this.stepFiveDataBean = stepFiveDataBean;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getLength() {
        return length;
    }

    public short[] getStepFiveDataBean() {
        return stepFiveDataBean;
    }
}
