package com.valberia.cms50s.code.callback;

/**
 * 功能描述:连接回调
 */
public interface ConnectCallback {

    /**
     * 设备连接状态回调
     *
     * @param status    连接结果 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile}
     */
    void onConnectStatus(int status);

}
