/*
 * Listener for setStepsTime that adds a no-argument onSuccess to the inherited onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:设置结果回调
 */
public interface SetStepsTimeCallback extends CommunicateFailCallback {

    void onSuccess();

}
