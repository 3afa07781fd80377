/*
 * Entry point that drives the Android GATT connection and hands operations to a device object.
 * connect checks the adapter, tears down any earlier link and opens GATT. The callback chain then
 * runs: state connected, service discovery, enabling notifications on the notify characteristic by
 * writing its config descriptor, and finally onDescriptorWrite, which creates a CmsBleDevice bound
 * to the write characteristic and sets connected. Each notification on the notify characteristic
 * is passed raw to device.onDataReceived. Public operations delegate only while connected is true,
 * and otherwise report NOT_CONNECTED through the given callback.
 */
package com.valberia.spo2.code.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.valberia.spo2.code.callback.CommunicateCallback;
import com.valberia.spo2.code.callback.ConnectCallback;
import com.valberia.spo2.code.callback.DeleteDataCallback;
import com.valberia.spo2.code.callback.GetFirmwareVersionCallback;
import com.valberia.spo2.code.callback.RealtimeCallback;
import com.valberia.spo2.code.device.BaseDevice;
import com.valberia.spo2.code.protocol.CmsBleDevice;

import java.util.UUID;

/**
 * 功能描述:SDK入口. 打开GATT连接, 开启通知后创建设备对象, 连接期间转发各项调用.
 */
public class ValberiaSdk {

    /** 连接状态 */
    public static final int DEVICE_CONNECTING = 2;
    public static final int DEVICE_CONNECTED = 3;
    public static final int DEVICE_DISCONNECTED = 4;
    public static final int DEVICE_CONNECT_FAIL = 5;
    /** 未连接设备时的失败码 */
    public static final int NOT_CONNECTED = 0;
    /** 蓝牙未打开 */
    public static final int BLUETOOTH_CLOSE = 0;

    /** 设备的数据服务: 写命令与接收通知的特征 */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard client characteristic configuration descriptor. onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE to it so the peripheral starts sending notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 同步后删除设备数据 */
    public static boolean isDelete = false;
    /** 同步与删除前校验设备 */
    private static boolean isCheckDevice = false;
    /** 校验设备用的SDK识别号 */
    private static final int RANG_ID = 0x2D4B;

    private final String tag = "ValberiaSdk";
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced on every connect call. reportStatus skips reporting while it is null.
     */
    private ConnectCallback connectCallback;
    /**
     * Handle returned by connectGatt. disconnect closes and nulls it so the next connect starts
     * from a fresh handle.
     */
    private BluetoothGatt gatt;
    /**
     * Created only in onDescriptorWrite. disconnect releases and nulls it, while a remote
     * disconnect releases it but keeps the reference until the next successful descriptor write
     * replaces it.
     */
    private BaseDevice device;
    /**
     * Volatile because the GATT callbacks write it on a different thread from the one where
     * callers invoke the public methods. It turns true only after notifications are enabled and
     * the device exists.
     */
    private volatile boolean connected = false;

    /**
     * One callback object shared by every connectGatt call from this instance.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Connection alone is not enough. The device becomes usable only after discovery and
            // the notification descriptor write both succeed.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // connected is cleared before the device is released, so the forwarding methods
                // stop using it.
                connected = false;
                if (device != null) {
                    device.release();
                }
                reportStatus(DEVICE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // Both the write and notify characteristics must exist. Otherwise the connection is
            // reported as failed and dropped before anything is enabled.
            if (service == null || service.getCharacteristic(WRITE_UUID) == null
                    || service.getCharacteristic(NOTIFY_UUID) == null) {
                Log.e(tag, "没有数据服务");
                reportStatus(DEVICE_CONNECT_FAIL);
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // This only enables local delivery of notifications. The descriptor write below tells
            // the peripheral to send them.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result arrives in onDescriptorWrite, which completes the connection.
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves notifications off, so replies could never arrive;
            // the link is reported as failed and dropped.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reportStatus(DEVICE_CONNECT_FAIL);
                g.disconnect();
                return;
            }
            // The device is built only once notifications work, so the reply to its first command
            // can be received.
            device = new CmsBleDevice();
            device.setConnection(g, g.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID));
            // connected is set before DEVICE_CONNECTED is reported, so a listener reacting to that
            // status can issue commands right away.
            connected = true;
            reportStatus(DEVICE_CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Data is forwarded only from the notify characteristic, and nothing is forwarded
            // before the device exists.
            if (device != null && NOTIFY_UUID.equals(characteristic.getUuid())) {
                device.onDataReceived(characteristic.getValue());
            }
        }
    };

    public ValberiaSdk(Context context) {
        this.context = context;
        // getDefaultAdapter returns null on hardware without Bluetooth. connect and
        // stopBluetoothSearch both check for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @param checkDevice 同步与删除前是否校验设备
     */
    public void init(boolean checkDevice) {
        // Writes a static field, so the setting is shared by every instance and read through
        // getIsCheckDevice.
        isCheckDevice = checkDevice;
    }

    public static boolean getIsCheckDevice() {
        return isCheckDevice;
    }

    public static int getRangID() {
        return RANG_ID;
    }

    /**
     * 连接设备; 结果由 onConnectStatus 返回
     */
    public void connect(BluetoothDevice bluetoothDevice, ConnectCallback callback) {
        connectCallback = callback;
        // With no adapter, or with Bluetooth off, only onOpenStatus(BLUETOOTH_CLOSE) is sent and
        // no connection status is reported.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            if (connectCallback != null) {
                connectCallback.onOpenStatus(BLUETOOTH_CLOSE);
            }
            return;
        }
        if (bluetoothDevice == null) {
            reportStatus(DEVICE_CONNECT_FAIL);
            return;
        }
        // Tears down any earlier device and GATT handle first, so the old connection is closed
        // before gatt is overwritten.
        disconnect();
        reportStatus(DEVICE_CONNECTING);
        // autoConnect false asks for a direct connection attempt. The outcome comes back through
        // gattCallback.
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    /**
     * Each forwarding method follows the same pattern: delegate to the device when connected,
     * otherwise call onFail(NOT_CONNECTED) if a callback was given.
     */
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        if (connected) {
            device.getFirmwareVersion(callback);
        } else if (callback != null) {
            callback.onFail(NOT_CONNECTED);
        }
    }

    /**
     * 同步设备存储的数据
     */
    public void communicate(CommunicateCallback callback) {
        if (connected) {
            device.communicate(callback);
        } else if (callback != null) {
            callback.onFail(NOT_CONNECTED);
        }
    }

    public void deleteData(DeleteDataCallback callback) {
        if (connected) {
            device.deleteData(callback);
        } else if (callback != null) {
            callback.onFail(NOT_CONNECTED);
        }
    }

    public void startRealtime(RealtimeCallback callback) {
        if (connected) {
            device.startRealtime(callback);
        } else if (callback != null) {
            callback.onFail(NOT_CONNECTED);
        }
    }

    /**
     * Does nothing when not connected, since there is no callback to report to.
     */
    public void stopRealtime() {
        if (connected) {
            device.stopRealtime();
        }
    }

    /**
     * Cancels device discovery only if it is running. It does not touch the GATT link.
     */
    public void stopBluetoothSearch() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * The order matters: connected is cleared first so forwarding stops, then the device releases
     * its timers and queue, and only then is GATT disconnected and closed. Each handle is nulled,
     * so a repeated call does nothing further. It reports no status itself.
     */
    public void disconnect() {
        connected = false;
        if (device != null) {
            device.release();
            device = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * All connection status reports go through here, so a null ConnectCallback silences every one
     * of them.
     */
    private void reportStatus(int status) {
        if (connectCallback != null) {
            connectCallback.onConnectStatus(status);
        }
    }
}
