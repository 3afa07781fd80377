/*
 * Stand-in for the SpO209 wrist oximeter (a BLE device; the real one can't be had here), written
 * for this project from what the app's cms50k parser reads. It sits under Robolectric's Bluetooth
 * shadows: when the app's GATT client connects to its address it offers one service with a
 * write and a notify characteristic, and answers each written command with notifications built
 * from the recordings it was given (a continuous SpO2/pulse recording, ECG recordings). Frames:
 * see com.valberia.jar.cms50k.DevicePackManager. stopAnswering() switches it off: it answers
 * nothing more, and the link is lost after the radio's supervision time-out.
 */
package com.solvanex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Spo209Oximeter {
    /** How long the radio waits for a silent device before it reports the link lost. */
    public static final long SUPERVISION_TIMEOUT_MS = 20000;
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final UUID SERVICE = UUID.nameUUIDFromBytes("spo209 data".getBytes());
    private static final UUID NOTIFY = UUID.nameUUIDFromBytes("spo209 notify".getBytes());
    private static final UUID WRITE = UUID.nameUUIDFromBytes("spo209 write".getBytes());
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GROUP = 10;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean answering = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private byte[] start;
    private int[] spo2;
    private int[] pulse;
    private final List<byte[]> ecgInfo = new ArrayList<>();
    private final List<int[]> ecgSamples = new ArrayList<>();
    private int ecg = -1;
    private int ecgGroup;

    public Spo209Oximeter(String name, String address) {
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connecting);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** A continuous recording: one SpO2 and one pulse value a second from start. */
    public void storeSpo2(Calendar start, int[] spo2, int[] pulse) {
        this.start = time(start);
        this.spo2 = spo2;
        this.pulse = pulse;
    }

    /** An ECG recording: its start, heart rate, up to 5 feature bytes and 16-bit samples. */
    public void storeEcg(Calendar start, int heartRate, byte[] features, int[] samples) {
        byte[] info = new byte[13];
        System.arraycopy(time(start), 0, info, 0, 6);
        info[6] = (byte) (heartRate >> 7);
        info[7] = (byte) (heartRate & 0x7f);
        System.arraycopy(features, 0, info, 8, Math.min(5, features.length));
        ecgInfo.add(info);
        ecgSamples.add(samples);
    }

    public void stopAnswering() {
        answering = false;
        final BluetoothGatt lost = gatt;
        handler.postDelayed(() -> {
            if (lost != null && lost == gatt) {
                gatt = null;
                app.onConnectionStateChange(lost, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, SUPERVISION_TIMEOUT_MS);
    }

    private void connecting(BluetoothGatt newGatt) {
        if (!answering) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        // the air between the two: everything reaches the app, and the device hears the writes
        shadow.setGattCallback(new GattRelay(appCallback) {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                super.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // answered first: the app may write its next command from this callback
                if (answering && g == gatt) {
                    answer(c.getValue());
                }
                super.onCharacteristicWrite(g, c, status);
            }
        });
        handler.post(() -> {
            if (answering) {
                gatt = newGatt;
                app = appCallback;
                notify = notifyChar;
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void answer(byte[] command) {
        int arg = command.length > 1 ? command[1] : 0;
        switch (command[0] & 0xff) {
            case 0xC3: // set time
                send(0xF3, command.length == 7 ? 0 : 1, 0);
                break;
            case 0xC4: // set step time
                send(0xF4, 0, 0);
                break;
            case 0xA0: { // fragment header: 0 pulse, 1 SpO2, 2 movement
                int[] values = fragment(arg);
                ByteArrayOutputStream f = frame(0xD0, arg);
                f.write(start == null ? new byte[6] : start, 0, 6);
                f.write(0);
                f.write(0);
                sevenBits(f, values == null ? 0 : values.length, 3);
                f.write(0);
                send(f);
                break;
            }
            case 0xA2: // fragment frames, all at once
            case 0xA3:
            case 0xA4: {
                int[] values = fragment((command[0] & 0xff) - 0xA2);
                for (int at = 0; arg == 0 && values != null && at < values.length; at += 27) {
                    send(continuous(0x30 + (command[0] & 0xff), values, at));
                }
                break;
            }
            case 0xA1: // delete a fragment
                if (arg == 0) {
                    pulse = null;
                } else if (arg == 1) {
                    spo2 = null;
                }
                send(0xD1, arg, 0, 0);
                break;
            case 0x9F: // verify code, given only for the SpO2 fragment it holds
                if (spo2 != null && command.length == 6) {
                    int sum = 0;
                    for (int v : spo2) {
                        sum += v;
                    }
                    ByteArrayOutputStream code = frame(0xCF);
                    sevenBits(code, spo2.length, 3);
                    sevenBits(code, sum & 0x3fff, 2);
                    code.write(start, 0, 3);
                    byte[] c = code.toByteArray();
                    if (c[1] == command[1] && c[2] == command[2] && c[3] == command[3] && c[4] == command[4]
                            && c[5] == command[5]) {
                        send(code);
                    }
                }
                break;
            case 0xB0: { // record count: only ECG recordings are kept here
                ByteArrayOutputStream f = frame(0xE0, arg);
                sevenBits(f, arg == 3 ? ecgInfo.size() : 0, 2);
                send(f);
                break;
            }
            case 0xB5: // ECG recording header
                if (arg == 0 || arg == 1) {
                    ecg = arg == 0 ? 0 : ecg + 1;
                    ecgGroup = 0;
                }
                if (arg != 127 && ecg >= 0 && ecg < ecgInfo.size()) {
                    ByteArrayOutputStream f = frame(0xE5);
                    sevenBits(f, ecgSamples.get(ecg).length, 3);
                    groups(f, ecgInfo.get(ecg));
                    send(f);
                }
                break;
            case 0xB6: // ECG samples, a group of frames of 6 samples
                if (arg == 127 || ecg < 0 || ecg >= ecgInfo.size()) {
                    break;
                }
                ecgGroup = arg == 0 ? 0 : arg == 1 ? ecgGroup + 1 : ecgGroup;
                int[] samples = ecgSamples.get(ecg);
                for (int i = 0; i < GROUP; i++) {
                    int at = (ecgGroup * GROUP + i) * 6;
                    if (at >= samples.length) {
                        break;
                    }
                    boolean last = at + 6 >= samples.length;
                    byte[] words = new byte[12];
                    for (int k = 0; k < 6 && at + k < samples.length; k++) {
                        words[k * 2] = (byte) samples[at + k];
                        words[k * 2 + 1] = (byte) (samples[at + k] >> 8);
                    }
                    ByteArrayOutputStream f = frame(0xE6, i | (last ? 0x40 : 0));
                    groups(f, words);
                    send(f);
                }
                break;
            default:
                break;
        }
    }

    private int[] fragment(int kind) {
        return kind == 0 ? pulse : kind == 1 ? spo2 : null;
    }

    /**
     * 27 samples from at: the first one whole, then 13 bytes of two 4-bit steps (bit 3 down, up
     * to +7/-6); the top bits of bytes 5..11 go to byte 3, of bytes 12..18 to byte 4.
     */
    private static byte[] continuous(int head, int[] values, int at) {
        byte[] f = new byte[20];
        f[0] = (byte) head;
        int previous = values[at];
        f[5] = (byte) previous;
        for (int i = 1; i < 14; i++) {
            int[] nibble = new int[2];
            for (int k = 0; k < 2; k++) {
                int n = at + i * 2 - 1 + k;
                int step = n < values.length ? Math.max(-6, Math.min(7, values[n] - previous)) : 0;
                nibble[k] = step < 0 ? 0x08 | -step : step;
                previous += step;
            }
            f[5 + i] = (byte) (nibble[0] << 4 | nibble[1]);
        }
        for (int i = 0; i < 7; i++) {
            f[3] |= (f[5 + i] >> 7 & 1) << i;
            f[4] |= (f[12 + i] >> 7 & 1) << i;
            f[5 + i] &= 0x7f;
            f[12 + i] &= 0x7f;
        }
        return f;
    }

    private static byte[] time(Calendar c) {
        return new byte[] {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static ByteArrayOutputStream frame(int head, int... data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(head);
        for (int d : data) {
            f.write(d);
        }
        return f;
    }

    private static void sevenBits(ByteArrayOutputStream f, int value, int groups) {
        for (int i = 0; i < groups; i++) {
            f.write(value >> (7 * i) & 0x7f);
        }
    }

    /** Bytes in groups of up to seven, each after a byte holding their top bits. */
    private static void groups(ByteArrayOutputStream f, byte[] data) {
        for (int at = 0; at < data.length; at += 7) {
            int side = 0;
            for (int i = 0; i < 7 && at + i < data.length; i++) {
                side |= (data[at + i] >> 7 & 1) << i;
            }
            f.write(side);
            for (int i = 0; i < 7 && at + i < data.length; i++) {
                f.write(data[at + i] & 0x7f);
            }
        }
    }

    private void send(int head, int... data) {
        send(frame(head, data));
    }

    private void send(ByteArrayOutputStream f) {
        send(f.toByteArray());
    }

    /** One frame a notification, in order, after the write that asked for it. */
    private void send(byte[] frame) {
        final BluetoothGatt to = gatt;
        handler.post(() -> {
            if (answering && to != null && to == gatt) {
                notify.setValue(frame);
                app.onCharacteristicChanged(to, notify, frame);
            }
        });
    }
}
