/*
 * Subclass that keeps RealtimeWaveTask's resend behaviour and adds nothing of its own.
 */
package com.valberia.spo2.code.protocol;

/**
 * 功能描述:11版协议起的设备使用, 重发方式相同
 */
public class RealtimeWaveTaskV11 extends RealtimeWaveTask {

    public RealtimeWaveTaskV11(CmsBleDevice device) {
        super(device);
    }
}
