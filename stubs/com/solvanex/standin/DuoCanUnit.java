/*
 * Plain stand-in, written for this project, for one unit (head or chest patch) of the DuoCan
 * multi-parameter monitor, a Bluetooth LE device, under Robolectric's Bluetooth shadows. It takes
 * the GATT link when the app connects (one service with a write and a notify characteristic),
 * takes the app's writes, and sends on the notify characteristic the frames "55 AA LEN CMD payload
 * CS" that the app's parser reads, built from the values it is given: live parameters (0x0E) and
 * waveform samples (0x0D head, 0x0A chest). A frame longer than the link's MTU allows goes out in
 * several notifications, as a radio sends it.
 */
package com.solvanex.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class DuoCanUnit {
    private static final UUID SERVICE = UUID.fromString("6d0c0001-7b2a-4f3e-9a51-3c8e2d1f0a77");
    private static final UUID WRITE = UUID.fromString("6d0c0002-7b2a-4f3e-9a51-3c8e2d1f0a77");
    private static final UUID NOTIFY = UUID.fromString("6d0c0003-7b2a-4f3e-9a51-3c8e2d1f0a77");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final boolean head;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private int mtu = 23;

    /** Switches the unit on; a name containing "Head" makes it the head unit, else the chest unit. */
    public DuoCanUnit(String name, String address) {
        head = name.contains("Head");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onConnect);
    }

    /** Head live parameters; temperature in °C, sent as (t * 10 - 200). */
    public void sendHead(int spo2, int pr, int rr, int posture, int pi, double temperature, int sd) {
        int raw = (int) Math.round(temperature * 10) - 200;
        send(0x0E, spo2, pr, rr & 0xFF, rr >> 8, posture, pi, raw, sd, 0);
    }

    /** Chest live parameters. */
    public void sendChest(int hr, int resp, int rr, int posture) {
        send(0x0E, hr, resp, rr & 0xFF, rr >> 8, posture, 0);
    }

    /** Waveform samples (0..255): EEG from the head unit, ECG from the chest unit. */
    public void sendWave(int... samples) {
        send(head ? 0x0D : 0x0A, samples);
    }

    private void send(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) (payload.length + 3);
        frame[3] = (byte) cmd;
        int sum = (frame[2] & 0xFF) + cmd;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) ~sum;
        for (int i = 0; i < frame.length; i += mtu - 3) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        String address = newGatt.getDevice().getAddress();
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Sits on the link: passes the callbacks on to the app's, and takes its MTU. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
