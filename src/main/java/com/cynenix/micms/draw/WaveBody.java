/*
 * Plain mutable holder for one wave display's settings: sample rate, speed, gain, big-grid pixel
 * size, drawing rectangle, start position and the sample array. It has only getters and setters,
 * no setter checks its value, and none is synchronized, so callers decide valid ranges and
 * threading.
 */
package com.cynenix.micms.draw;

import android.graphics.Rect;

/**
 * 波形的状态变量
 */

public class WaveBody {
    /**
     * Defaults of 128 for the sample rate, 25 for the speed and 10 for the gain stay in effect
     * until the matching setter is called.
     */
    private int sampleRate = 128;//采样率
    /**
     * The start x is a float and the start y is an int, so sub-pixel horizontal positions survive
     * but vertical ones are truncated by the caller.
     */
    private float startXPos;

    private int startYPos;
    private int sampleTime;
    private float mSpeed = 25.0f;//波形的走速
    private float mGain = 10.0f;//波形增益
    private Rect waveRect;//波形区域
    /**
     * The sample array and the Rect are stored by reference, not copied, so the caller and this
     * object share the same data.
     */
    private short[] waveDataLists;
    /**
     * 大格象素
     */
    private float mBigGridSize;

    public float getmBigGridSize() {
        return mBigGridSize;
    }

    public void setmBigGridSize(float mBigGridSize) {
        this.mBigGridSize = mBigGridSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public float getmSpeed() {
        return mSpeed;
    }

    public void setmSpeed(float mSpeed) {
        this.mSpeed = mSpeed;
    }

    public float getmGain() {
        return mGain;
    }

    public void setmGain(float mGain) {
        this.mGain = mGain;
    }

    public short[] getWaveDataLists() {
        return waveDataLists;
    }

    public void setWaveDataLists(short[] waveDataLists) {
        this.waveDataLists = waveDataLists;
    }

    public Rect getWaveRect() {
        return waveRect;
    }

    public void setWaveRect(Rect waveRect) {
        this.waveRect = waveRect;
    }

    public void setSampleTime(int sec) {
        this.sampleTime = sec;
    }

    public float getStartXPos() {
        return startXPos;
    }

    public void setStartXPos(float startXPos) {
        this.startXPos = startXPos;
    }

    public int getStartYPos() {
        return startYPos;
    }

    public void setStartYPos(int startYPos) {
        this.startYPos = startYPos;
    }
}
