/*
 * A TimerTask that, each time it runs, asks CommandBuilder for a realtime request with argument
 * 0x02 and sends it through the device.
 */
package com.valberia.spo2.code.protocol;

import java.util.TimerTask;

/**
 * 功能描述:原始数据进行中, 定时重发原始数据请求
 */
public class OriginalDataTask extends TimerTask {

    protected final CmsBleDevice device;

    public OriginalDataTask(CmsBleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.sendCommand(CommandBuilder.requestRealtime(0x02));
    }
}
