/*
 * Subclass of RealtimeData that passes all five values straight to the parent and adds getWave and
 * getBar as aliases of getWaveData and getBarData.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:实时波形数据, DeviceProtocol 读取的形式
 */
public class RealtimeWaveData extends RealtimeData {

    public RealtimeWaveData(int signal, int prSound, int wave, int bar, int fingerOut) {
        super(signal, prSound, wave, bar, fingerOut);
    }

    public int getWave() {
        return getWaveData();
    }

    public int getBar() {
        return getBarData();
    }
}
