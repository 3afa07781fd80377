/*
 * Immutable holder for one realtime waveform sample: signal, pulse-sound, wave, bar and finger-out
 * values. All five are final ints set once by the constructor and read through plain getters.
 * RealtimeWaveData extends it with shorter getter names.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:实时波形数据
 */
public class RealtimeData {

    private final int signal;
    private final int prSound;
    private final int waveData;
    private final int barData;
    private final int fingerOut;

    public RealtimeData(int signal, int prSound, int waveData, int barData, int fingerOut) {
        this.signal = signal;
        this.prSound = prSound;
        this.waveData = waveData;
        this.barData = barData;
        this.fingerOut = fingerOut;
    }

    public int getSignal() {
        return signal;
    }

    public int getPrSound() {
        return prSound;
    }

    public int getWaveData() {
        return waveData;
    }

    public int getBarData() {
        return barData;
    }

    public int getFingerOut() {
        return fingerOut;
    }
}
