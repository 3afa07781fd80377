/*
 * A TimerTask that, when it fires, calls timeout on a DeviceProtocol with that protocol's current
 * failure callback.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:设备未应答, 按当前操作回调失败
 */
public class TimeoutTask extends TimerTask {

    protected final DeviceProtocol device;

    public TimeoutTask(DeviceProtocol device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.timeout(device.getFailCallback());
    }
}
