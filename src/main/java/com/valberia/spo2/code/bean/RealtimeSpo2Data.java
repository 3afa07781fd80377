/*
 * Subclass of RealtimeDataBean whose getFlag returns the value passed to the constructor as flag,
 * which is stored as status.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:实时血氧参数, DeviceProtocol 读取的形式
 */
public class RealtimeSpo2Data extends RealtimeDataBean {

    public RealtimeSpo2Data(int flag, int spo2, int pr, int pi) {
        super(flag, spo2, pr, pi);
    }

    public int getFlag() {
        return getStatus();
    }
}
