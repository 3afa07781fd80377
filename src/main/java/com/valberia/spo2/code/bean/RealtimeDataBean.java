/*
 * Immutable holder for one realtime parameter reading: status, SpO2, pulse rate and PI, all fixed
 * by the constructor. PI is kept as an integer count of tenths, so a stored 25 means 2.5.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:实时血氧参数 (PI以0.1为单位)
 */
public class RealtimeDataBean {

    private final int status;
    private final int spo2;
    private final int pr;
    private final int pi;

    public RealtimeDataBean(int status, int spo2, int pr, int pi) {
        this.status = status;
        this.spo2 = spo2;
        this.pr = pr;
        this.pi = pi;
    }

    public int getStatus() {
        return status;
    }

    public int getSpo2() {
        return spo2;
    }

    public int getPr() {
        return pr;
    }

    public int getPi() {
        return pi;
    }
}
