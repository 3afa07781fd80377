package com.valberia.cms50s.code.callback;

/**
 * 功能描述:电量回调
 */
public interface GetDeviceBatteryCallback extends CommunicateFailCallback {

    /**
     * 获得设备电量成功回调
     *
     * @param battery 电量
     */
    void onSuccess(int battery);

}
