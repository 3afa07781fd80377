/*
 * Holds one arrhythmia result that Java reads only through getters, and RTECG.getArrhymiaInfo and
 * getNonRTECGResult take instances of it. eArrhymiaCode starts at -1, below every EArrhymiaType
 * code.
 */
package com.cynenix.mirhythm.algthm;

/**
 * 心律分析结果
 *
 */
public class SArrhymiaResult {
    // 是否心律异常
    private byte bArrResult;
    // 当前心律类型代码
    private short eArrhymiaCode = -1;
    // 上一次心律类型代码
    private short eLastArrCode;
    private int iArrPos;
    private int iWidth;

    public byte getbArrResult() {
        return bArrResult;
    }

    public short geteArrhymiaCode() {
        return eArrhymiaCode;
    }

    public short geteLastArrCode() {
        return eLastArrCode;
    }

    public int getiArrPos() {
        return iArrPos;
    }

    public int getiWidth() {
        return iWidth;
    }
}
