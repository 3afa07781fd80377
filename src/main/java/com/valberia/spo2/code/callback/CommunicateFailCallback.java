/*
 * Base failure listener. BaseDevice.timeout passes the awaited reply code, and ValberiaSdk passes
 * NOT_CONNECTED.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:通信错误接口
 */
public interface CommunicateFailCallback {

    void onFail(int errorCode);

}
