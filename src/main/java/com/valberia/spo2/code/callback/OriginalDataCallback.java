/*
 * Receives the red and infrared raw values of each sample. BaseDevice maps initCmd 12 to this
 * listener for failures.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:原始数据回调
 */
public interface OriginalDataCallback extends CommunicateFailCallback {

    void onOriginalData(int red, int ir);

}
