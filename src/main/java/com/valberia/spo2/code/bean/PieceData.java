/*
 * A mutable holder for one stored piece from a sync: its data type, total and case counts, PI
 * support flag, length, start time string, and the per-sample SpO2, pulse-rate and PI arrays. Each
 * field has a plain getter and setter and stays 0 or null until it is set.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:一段存储数据 (血氧、脉率与可选的PI, PI以0.1为单位)
 */
public class PieceData {

    private int dataType;
    private int totalNumber;
    private int caseCount;
    /**
     * Nothing here ties supportPI to piData; piData stays null until setPiData is called, whatever
     * supportPI holds.
     */
    private int supportPI;
    private int length;
    private String startTime;
    private int[] spo2Data;
    private int[] prData;
    private int[] piData;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public int getCaseCount() {
        return caseCount;
    }

    public void setCaseCount(int caseCount) {
        this.caseCount = caseCount;
    }

    public int getSupportPI() {
        return supportPI;
    }

    public void setSupportPI(int supportPI) {
        this.supportPI = supportPI;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int[] getSpo2Data() {
        return spo2Data;
    }

    /**
     * The arrays are stored by reference and the getters return those same arrays, so a change
     * made through either side is shared.
     */
    public void setSpo2Data(int[] spo2Data) {
        this.spo2Data = spo2Data;
    }

    public int[] getPrData() {
        return prData;
    }

    public void setPrData(int[] prData) {
        this.prData = prData;
    }

    public int[] getPiData() {
        return piData;
    }

    public void setPiData(int[] piData) {
        this.piData = piData;
    }
}
