/*
 * A TimerTask that, each time it runs, sends CommandBuilder.requestRealtime(0x01) through its
 * CmsBleDevice, the same request RealtimeSpo2Task sends.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:实时波形进行中, 定时重发实时参数请求
 */
public class RealtimeWaveTask extends TimerTask {

    protected final CmsBleDevice device;

    public RealtimeWaveTask(CmsBleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.sendCommand(CommandBuilder.requestRealtime(0x01));
    }
}
