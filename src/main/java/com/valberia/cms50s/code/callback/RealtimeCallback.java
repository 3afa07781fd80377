package com.valberia.cms50s.code.callback;

/**
 * 功能描述:实时数据
 */
public interface RealtimeCallback extends CommunicateFailCallback {

    /**
     * Spo2数据
     *
     * @param spo2 血氧测量值
     * @param pr   脉率测量值
     * @param plus 脉率棒单元数据
     * @param bar  脉率棒条
     */
    void onSpo2Data(int spo2, int pr, int plus, int bar);

    /**
     * 波形数据
     *
     * @param waveformValue 波形值
     * @param barUnit       脉率棒条状测量单元
     * @param pulseBar      脉率棒条
     * @param freezeBar     棒条
     * @param probePosition 设备探头位置
     */
    void onRealtimeWaveData(int waveformValue, int barUnit, int pulseBar, int freezeBar, int probePosition);

    /**
     * 实时数据完成
     */
    void onRealtimeEnd();

}
