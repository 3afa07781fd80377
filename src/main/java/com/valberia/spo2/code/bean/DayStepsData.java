/*
 * An immutable date string and step count, both fixed by the constructor.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:一天的步数
 */
public class DayStepsData {

    private final String date;
    private final int steps;

    public DayStepsData(String date, int steps) {
        this.date = date;
        this.steps = steps;
    }
}
