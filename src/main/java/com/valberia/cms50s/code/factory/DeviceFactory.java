/*
 * Singleton that maps a Bluetooth device to a device object by its advertised name.
 */
package com.valberia.cms50s.code.factory;

import android.bluetooth.BluetoothDevice;

import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.device.Cms50sDevice;

/**
 * 功能描述:按蓝牙名称创建设备
 */
public class DeviceFactory {

    private static final DeviceFactory instance = new DeviceFactory();

    public static DeviceFactory getInstance() {
        return instance;
    }

    /**
     * CMS50S 的蓝牙名称以 "SpO211" 开头；其他设备不支持，返回 null
     */
    public ValberiaDevice createDevice(BluetoothDevice bluetoothDevice) {
        String name = bluetoothDevice.getName();
        // getName can return null when the name is not yet known, and that gives null just like an
        // unmatched prefix.
        if (name != null && name.startsWith("SpO211")) {
            return new Cms50sDevice();
        }
        return null;
    }
}
