/*
 * Listener that receives the firmware version as a string, or failure through the inherited
 * onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:固件版本回调
 */
public interface GetFirmwareVersionCallback extends CommunicateFailCallback {

    void onSuccess(String version);

}
