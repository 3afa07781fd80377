/*
 * Immutable record of one spot measurement: a date string plus integer SpO2 and pulse-rate values.
 * The date is stored exactly as passed, with no parsing or format check.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:一次点测的血氧与脉率
 */
public class SpO2PointData {

    private final String date;
    private final int spo2Data;
    private final int prData;

    public SpO2PointData(String date, int spo2Data, int prData) {
        this.date = date;
        this.spo2Data = spo2Data;
        this.prData = prData;
    }

    public String getDate() {
        return date;
    }

    public int getSpo2Data() {
        return spo2Data;
    }

    public int getPrData() {
        return prData;
    }
}
