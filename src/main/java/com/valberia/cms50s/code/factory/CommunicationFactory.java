/*
 * Eagerly created singleton that picks a communication manager for a Bluetooth device.
 */
package com.valberia.cms50s.code.factory;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valberia.cms50s.code.base.BleCommunicationManager;
import com.valberia.cms50s.code.base.CommunicationManager;
import com.valberia.cms50s.code.base.ValberiaDevice;

/**
 * 功能描述:按蓝牙类型创建通信方式
 */
public class CommunicationFactory {

    private static final CommunicationFactory instance = new CommunicationFactory();

    public static CommunicationFactory getInstance() {
        return instance;
    }

    /**
     * CMS50S 只走 BLE；经典蓝牙设备不支持，返回 null
     */
    public CommunicationManager createCommunicationManager(Context context, BluetoothDevice bluetoothDevice, ValberiaDevice device) {
        // Only DEVICE_TYPE_CLASSIC is refused; LE, dual-mode and unknown types all get a BLE
        // manager, so a null result means a classic device.
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return null;
        }
        return new BleCommunicationManager(context, bluetoothDevice, device);
    }
}
