package com.valberia.cms50s.code.callback;

/**
 * 功能描述:设置设备时间接口求
 */
public interface SetDeviceTimeCallback extends CommunicateFailCallback{

    /**
     * 设置设备时间成功回调
     * @param result 其他设备返回值
     */
    void onSuccess(int result);

}
