/*
 * Listener that receives the storage mode as a raw int, or failure through the inherited onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:存储模式回调
 */
public interface GetStorageModeCallback extends CommunicateFailCallback {

    void onSuccess(int mode);

}
