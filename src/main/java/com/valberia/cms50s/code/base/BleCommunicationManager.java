/*
 * Runs one BLE link to the device. connect starts a timeout and a GATT connection. The callback
 * then discovers the service, keeps the write characteristic and writes the client configuration
 * descriptor to enable notifications. Only a successful descriptor write marks the device
 * connected. Notified bytes go to the device object, commands go out through sendData, and every
 * state change reaches the ConnectCallback through report. closeStatus carries the reason for a
 * requested close into the later disconnect callback.
 */
package com.valberia.cms50s.code.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.connect.ValberiaSdk;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 功能描述:BLE 通信。连接 GATT、发现服务、打开通知后报告 NOTIFY_SUCCESS；
 * 指令写入写特征，设备通知的字节交给设备解析。
 */
public class BleCommunicationManager extends CommunicationManager implements ValberiaSdkProfile {

    private static final UUID SERVICE_UUID = UUID.fromString("5a7c0001-0e3d-4c1b-8f20-50c7a51b0d11");
    private static final UUID WRITE_UUID = UUID.fromString("5a7c0002-0e3d-4c1b-8f20-50c7a51b0d11");
    private static final UUID NOTIFY_UUID = UUID.fromString("5a7c0003-0e3d-4c1b-8f20-50c7a51b0d11");
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String tag = "BleCommunication";
    private Context context;
    private BluetoothDevice bluetoothDevice;
    private ValberiaDevice device;
    private ConnectCallback connectCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private Timer connectTimer;
    //主动断开时报告的状态，0 表示设备异常断开
    private int closeStatus = 0;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(STATE_CONNECTED);
                // Service discovery must follow the connection, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                finishConnect();
                device.setConnectStatus(false);
                // Closing releases the GATT client, and the fields are nulled so sendData drops
                // commands until the next connect.
                gatt.close();
                BleCommunicationManager.this.gatt = null;
                writeCharacteristic = null;
                // A requested close reports its own status; otherwise the drop is reported as
                // abnormal.
                report(closeStatus != 0 ? closeStatus : STATE_ABNORMAL_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // The timer is not cancelled here, so the timeout still ends this attempt.
                report(NO_SERVICE_FOUND);
                return;
            }
            report(SERVICE_FOUND);
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG_UUID);
            // setCharacteristicNotification only enables delivery on the phone; the descriptor
            // write below is what asks the device to notify.
            if (writeCharacteristic == null || config == null || !gatt.setCharacteristicNotification(notify, true)) {
                finishConnect();
                report(NOTIFY_FAILED);
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(config)) {
                finishConnect();
                report(NOTIFY_FAILED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The handshake ends here on success or failure, so the timeout is cancelled before
            // reporting.
            finishConnect();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                device.setConnectStatus(true);
                report(NOTIFY_SUCCESS);
            } else {
                report(NOTIFY_FAILED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                device.onDataReceived(characteristic.getValue());
            }
        }
    };

    public BleCommunicationManager(Context context, BluetoothDevice bluetoothDevice, ValberiaDevice device) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        this.device = device;
    }

    @Override
    public void connect(ConnectCallback callback) {
        connectCallback = callback;
        // connecting marks the window before notifications are on, and close uses it to end the
        // attempt itself.
        connecting = true;
        // Reset so that a disconnect of this new link counts as abnormal unless close sets a
        // reason.
        closeStatus = 0;
        // 超过 ValberiaSdk.connectOverTime 仍未打开通知，就放弃这次连接
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(tag, "连接超时");
                // Runs on the Timer thread; finishConnect cancels it once the handshake ends
                // either way.
                close(STATE_DISCONNECTED);
            }
        }, ValberiaSdk.connectOverTime);
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public void disconnect() {
        close(STATE_DISCONNECTED);
    }

    /**
     * 设备同意解除连接后关闭链路
     */
    @Override
    public void closeConnection() {
        close(STATE_CANCEL_CONNECT);
    }

    @Override
    public void sendData(byte[] data) {
        // Reads the field once, because the GATT callbacks run on another thread and may null it
        // between the check and the write.
        BluetoothGatt current = gatt;
        if (current == null || writeCharacteristic == null) {
            Log.e(tag, "未连接，丢弃指令");
            return;
        }
        writeCharacteristic.setValue(data);
        if (!current.writeCharacteristic(writeCharacteristic)) {
            Log.e(tag, "写入失败");
        }
    }

    private void close(int status) {
        // Must be stored before disconnect() is called so the callback can read it.
        closeStatus = status;
        BluetoothGatt current = gatt;
        if (current != null) {
            // 断开后在 onConnectionStateChange 中关闭 GATT 并报告状态
            current.disconnect();
        }
        if (connecting) {
            // 尚未连上时系统不会回调断开，这里直接收尾
            finishConnect();
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }
            // Reports the requested status right away, for example STATE_DISCONNECTED when the
            // timeout fires.
            report(status);
        }
    }

    private void finishConnect() {
        connecting = false;
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private void report(int status) {
        if (connectCallback != null) {
            connectCallback.onConnectStatus(status);
        }
    }
}
