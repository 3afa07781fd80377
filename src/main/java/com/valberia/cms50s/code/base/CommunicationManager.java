package com.valberia.cms50s.code.base;

import com.valberia.cms50s.code.callback.ConnectCallback;

/**
 * 功能描述:不同的设备可能会以不同的方式进行通信
 */
public abstract class CommunicationManager {

    //标识通信是否在连接中
    public static boolean connecting = false;

    /**
     * 连接设备
     */
    public abstract void connect(ConnectCallback callback);

    /**
     * 断开连接
     */
    public abstract void disconnect();

    /**
     * 取消连接
     */
    public void cancelProcess() {
        //子类实现
    }

    /**
     * 发送数据
     */
    public abstract void sendData(byte[] data);

    /**
     * 设备同意解除连接后关闭链路
     */
    public abstract void closeConnection();

}
