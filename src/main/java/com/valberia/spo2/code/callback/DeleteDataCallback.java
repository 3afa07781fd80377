/*
 * Listener for deleteData that adds a no-argument onSuccess to the inherited onFail.
 */
package com.valberia.spo2.code.callback;

/**
 * 功能描述:删除数据回调
 */
public interface DeleteDataCallback extends CommunicateFailCallback {

    void onSuccess();

}
