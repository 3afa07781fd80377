package com.valberia.cms50s.code.callback;

/**
 * 功能描述:取消连接回调
 */
public interface CancelConnectCallback extends CommunicateFailCallback {
}
