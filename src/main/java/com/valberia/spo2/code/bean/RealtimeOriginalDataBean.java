/*
 * Immutable pair holding the raw red-light and infrared values of one realtime sample, both fixed
 * at construction.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:实时红光与红外原始数据
 */
public class RealtimeOriginalDataBean {

    private final int redData;
    private final int irData;

    public RealtimeOriginalDataBean(int redData, int irData) {
        this.redData = redData;
        this.irData = irData;
    }

    public int getRedData() {
        return redData;
    }

    public int getIrData() {
        return irData;
    }
}
