/*
 * Stand-in for the 700W sleep recorder on Bluetooth LE, written for this project (no device can be
 * had here). It sits behind Robolectric's ShadowBluetoothDevice/ShadowBluetoothGatt: when the app
 * opens a GATT link it serves the serial service that com.fenvania.app.mdcontroller's
 * BluetoothLeService opens, reads the commands written to it and answers in the plain framing of
 * the native engine's stand-in (stubs/native/JniWrapper.c): 0xA5, type, length, payload, checksum,
 * sent as notifications of at most 20 bytes. It answers with the recordings it is given, or
 * refuses the link.
 */
package com.solvanex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fenvania.app.mdcontroller.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlpDevice {
    /** One recording: start (year, month, day, hour, minute, second), seconds per sample, samples. */
    private static class Recording {
        final int[] time;
        final int interval;
        final int[] stage, pulse, spo2;

        Recording(int[] time, int interval, int[] stage, int[] pulse, int[] spo2) {
            this.time = time;
            this.interval = interval;
            this.stage = stage;
            this.pulse = pulse;
            this.spo2 = spo2;
        }
    }

    private final List<Recording> recordings = new ArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "flp-device");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean refuse;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public FlpDevice(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::linked);
    }

    /** Stores a recording; time is "yyyy-MM-dd HH:mm:ss", one pulse and SpO2 value per sleep stage. */
    public void addRecording(String time, int interval, int[] stage, int[] pulse, int[] spo2) {
        int[] parts = Arrays.stream(time.split("[- :]")).mapToInt(Integer::parseInt).toArray();
        recordings.add(new Recording(parts, interval, stage, pulse, spo2));
    }

    /** The device refuses the link (out of range, switched off). */
    public void refuseLink() {
        refuse = true;
    }

    private void linked(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        if (refuse) {
            radio.execute(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new GattRelay(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] command = c.getValue().clone();
                radio.execute(() -> answer(command[1], command[2]));
                super.onCharacteristicWrite(g, c, status);
            }
        });
        radio.execute(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** 0x01: every header, then the list end; 0x02 n: recording n's start, samples and end. */
    private void answer(int command, int index) {
        if (command == 0x01) {
            for (int i = 0; i < recordings.size(); i++) {
                Recording r = recordings.get(i);
                int n = r.stage.length;
                send(0x10, i, r.time[0] - 2000, r.time[1], r.time[2], r.time[3], r.time[4], r.time[5], r.interval,
                        n >> 8, n & 0xff);
            }
            send(0x11, recordings.size());
        } else if (command == 0x02) {
            Recording r = recordings.get(index);
            int n = r.stage.length;
            send(0x20, index, n >> 8, n & 0xff, r.time[0] - 2000, r.time[1]);
            for (int at = 0; at < n; at += 20) {
                int[] samples = new int[3 * Math.min(20, n - at)];
                for (int i = 0; i < samples.length / 3; i++) {
                    samples[3 * i] = r.stage[at + i];
                    samples[3 * i + 1] = r.pulse[at + i];
                    samples[3 * i + 2] = r.spo2[at + i];
                }
                send(0x21, samples);
            }
            send(0x22, index);
        }
    }

    private void send(int type, int... payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA5);
        frame.write(type);
        frame.write(payload.length);
        int sum = type + payload.length;
        for (int v : payload) {
            frame.write(v);
            sum += v;
        }
        frame.write(sum);
        byte[] bytes = frame.toByteArray();
        for (int at = 0; at < bytes.length; at += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20));
            notify.setValue(chunk);
            // Each chunk reaches the app's callback even if the app never turned on notifications
            // for this characteristic. A BLE peripheral needs them turned on first.
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }
}
