package com.valberia.cms50s.code.callback;

/**
 * 功能描述:获取设备时间回调
 */
public interface GetDeviceTimeCallback extends CommunicateFailCallback {

    /**
     * 获得设备时间成功回调
     *
     * @param time 设备时间
     */
    void onSuccess(String time);

}
