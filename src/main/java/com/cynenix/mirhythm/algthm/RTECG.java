package com.cynenix.mirhythm.algthm;

/**
 * Native entry points; the code that fills the result objects sits in the native library, which
 * must be loaded before any call.
 */
public class RTECG {

    /**
     * Get Rtecg Version
     */
    public static native double getRTECGVersion();


    /**
     * 初始化
     *
     * @param sampleRate 采样率
     * @param gain       增益
     * @param isOriginSR 是否原始采样率
     */
    public static native void initRTECGAnly(int sampleRate, double gain, short isOriginSR);

    /**
     * 数据滤波处理
     *
     * @param buf    原始数据
     * @param bufLen 数据长度
     */
    public static native void filter(short[] buf, int bufLen);

    /**
     * 获取ST数据
     */
    public static native int getSTAnlyResult(int param);

    /**
     * 非实时ECG数据分析
     */
    public static native int getNonRTECGResult(short[] buf, int bufLen, SArrhymiaResult[] obj, int len, int[] start, int rLen);

    /**
     * 获取用户健康指数
     */
    public static native short getUserHealthIndex();

    /**
     * 心律诊断
     *
     * @param ecgBuf  数据
     * @param isGoing 是否还在采集
     * @param qrsBuf  返回的QRS数据
     */
    public static native boolean diagnose(short[] ecgBuf, boolean isGoing, short[] qrsBuf);

    /**
     * Fills the fields of res in place; the return value reports whether a result was available.
     */
    public static native boolean getArrhymiaInfo(SArrhymiaResult res);

    /**
     * The native code writes the rate, width and QT into the value field of the Integer objects
     * that the caller passes, so each must be its own instance; pbResult carries the flags.
     */
    public static native int getNonRTECGInterface(short[] pData, int iDataLen, int iRespiratory, Integer pbRate, Integer pbWidth, Integer pbQT, boolean[] pbResult);

}
