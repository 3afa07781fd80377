/*
 * A TimerTask that, each time it runs, sends CommandBuilder.requestRealtime(0x01) through the
 * CmsBleDevice it was built with.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:实时血氧进行中, 定时重发实时参数请求
 */
public class RealtimeSpo2Task extends TimerTask {

    protected final CmsBleDevice device;

    public RealtimeSpo2Task(CmsBleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.sendCommand(CommandBuilder.requestRealtime(0x01));
    }
}
