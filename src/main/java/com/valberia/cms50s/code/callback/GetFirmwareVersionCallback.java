package com.valberia.cms50s.code.callback;

/**
 * 功能描述:获取固件版本
 */
public interface GetFirmwareVersionCallback extends CommunicateFailCallback{

    /**
     * 获取固件版本成功回调
     *
     * @param version 固件版本号
     */
    void onSuccess(String version);

}
