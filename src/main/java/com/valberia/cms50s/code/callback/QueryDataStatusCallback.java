package com.valberia.cms50s.code.callback;

/**
 * 功能描述:查询设备状态回调
 */
public interface QueryDataStatusCallback extends CommunicateFailCallback {

    /**
     * 查询设备状态
     * @param deviceResultDataNum 其他设备返回值
     */
    void onSuccess(int deviceResultDataNum);

}
