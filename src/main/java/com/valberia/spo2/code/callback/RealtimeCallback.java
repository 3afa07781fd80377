/*
 * Listener for a realtime session. It receives waveform samples and parameter readings as plain
 * ints, then onRealtimeEnd, or failure through onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:实时数据回调
 */
public interface RealtimeCallback extends CommunicateFailCallback {

    void onRealtimeWaveData(int signal, int prSound, int wave, int bar, int fingerOut);

    void onSpo2Data(int status, int spo2, int pr, int pi);

    void onRealtimeEnd();

}
