/*
 * Listener that receives SpO2, pulse rate and PI samples, then onRealtimeSpo2End, or failure
 * through onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:实时血氧回调
 */
public interface RealtimeSpO2Callback extends CommunicateFailCallback {

    void onRealtimeSpo2Data(int spo2, int pr, int pi);

    void onRealtimeSpo2End();

}
