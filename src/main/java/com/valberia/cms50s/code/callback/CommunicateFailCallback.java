package com.valberia.cms50s.code.callback;

/**
 * 功能描述:通信错误接口
 */
public interface CommunicateFailCallback {

    /**
     * 通信错误回调
     *
     * @param errorCode 错误码
     */
    void onFail(int errorCode);

}
