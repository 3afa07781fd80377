package com.valberia.spo2.code.callback;

/**
 * 功能描述:连接回调
 */
public interface ConnectCallback {

    /** 连接状态 (2 连接中, 3 已连接, 4 已断开, 5 连接失败) */
    void onConnectStatus(int status);

    /** 蓝牙开关状态 (0 关闭) */
    void onOpenStatus(int status);

}
