/*
 * Holds one ECG recording's sample count and pulse rate, fixed at construction, plus progress
 * counters and a sample array that are set afterwards.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:一段心电数据
 */
public class EcgData {

    private final int size;
    private final int pr;
    /**
     * uploadCount and currentCount start at 0 and change only through their setters.
     */
    private int uploadCount;
    private int currentCount;
    private int[] ecgData;

    public EcgData(int size, int pr) {
        this.size = size;
        this.pr = pr;
    }

    public int getSize() {
        return size;
    }

    public int getPr() {
        return pr;
    }

    public int getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(int uploadCount) {
        this.uploadCount = uploadCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void setEcgData(int[] ecgData) {
        this.ecgData = ecgData;
    }
}
