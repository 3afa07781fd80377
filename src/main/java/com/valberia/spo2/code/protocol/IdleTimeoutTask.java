/*
 * A TimerTask that, when it fires, reports a timeout to the device and passes along the device's
 * own current failure callback.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:设备在规定时间内没有数据, 按当前操作回调失败
 */
public class IdleTimeoutTask extends TimerTask {

    protected final CmsBleDevice device;

    public IdleTimeoutTask(CmsBleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.timeout(device.getFailCallback());
    }
}
