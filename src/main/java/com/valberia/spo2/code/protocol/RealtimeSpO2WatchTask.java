/*
 * A TimerTask that, each time it runs, sends CommandBuilder.realtime(0x01) through a
 * DeviceProtocol, so it works with any implementation of that interface.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:实时血氧进行中, 定时重发实时参数请求
 */
public class RealtimeSpO2WatchTask extends TimerTask {

    protected final DeviceProtocol device;

    public RealtimeSpO2WatchTask(DeviceProtocol device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.sendCommand(CommandBuilder.realtime(0x01));
    }
}
