/*
 * Holds UUID constants only, with no logic; the four data-service UUIDs match in every group but
 * the first, where the low digits 0001 to 0004 separate the service, ECG stream, command write and
 * step stream.
 */
package com.cynenix.micms.connection.filters;

import java.util.UUID;

/**
 * 贴片的蓝牙服务和特征UUID。电量、设备信息服务及通知描述符为蓝牙标准UUID，数据服务为贴片自有UUID。
 */
public class UuidAndBroadcastFilter {

    public static final UUID UUID_SERVICE_DATA = UUID.fromString("c7e10001-5b2a-4f3e-9d61-0a8b4e2f7c30");
    public static final UUID UUID_CHARACTERISTIC_ECG_DATA = UUID.fromString("c7e10002-5b2a-4f3e-9d61-0a8b4e2f7c30");
    public static final UUID UUID_CHARACTERISTIC_WRITEABLE_COMMAND = UUID.fromString("c7e10003-5b2a-4f3e-9d61-0a8b4e2f7c30");
    public static final UUID UUID_CHARACTERISTIC_STEP_DATA = UUID.fromString("c7e10004-5b2a-4f3e-9d61-0a8b4e2f7c30");

    public static final UUID UUID_SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * 电量
     */
    public static final UUID UUID_CHARACTERISTIC_PRESENTATION = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard device information service; the four characteristics after it are its manufacturer
     * name, serial number, hardware revision and firmware revision strings.
     */
    public static final UUID UUID_SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTERISTIC_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTERISTIC_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTERISTIC_HARDWARE_VERSION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTERISTIC_FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * The standard client characteristic configuration descriptor; writing the enable-notification
     * value to it for a characteristic makes the device start sending that characteristic's
     * notifications.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
