/*
 * Stand-in for an SpO202 pulse oximeter on Bluetooth LE, written for this project (no device can be
 * had here). It sits behind Robolectric's ShadowBluetoothDevice/ShadowBluetoothGatt: when the app
 * opens a GATT link to the device it serves the data service that com.valberia.spo2's ValberiaSdk
 * looks for, reads the commands the app writes and answers them with notifications in the frame
 * format that the app's DataParser2 reads (opcode byte, 7-bit data, high bits in a side byte), built
 * from the values it is given: stored SpO2/pulse pieces, live SpO2 and pulse. It answers the device
 * check with the app's own ValberiaFoetalEncryptUtils, deletes its pieces when told, and can stop
 * answering.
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

import com.valberia.spo2.code.connect.ValberiaSdk;
import com.valberia.verify.ValberiaFoetalEncryptUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Spo202BleOximeter {
    private static final int PROTOCOL_VERSION = 11;

    /** One stored recording: start time parts (year, month, day, hour, minute, second) and samples. */
    private static class Piece {
        final int[] time;
        final int[] spo2;
        final int[] pr;

        Piece(int[] time, int[] spo2, int[] pr) {
            this.time = time;
            this.spo2 = spo2;
            this.pr = pr;
        }
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "oximeter");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private volatile boolean silent;
    private volatile boolean streaming;
    private volatile boolean corrupt;
    private volatile int liveSpo2, livePr;
    private int nextPiece;
    private byte[] challenge;

    public Spo202BleOximeter(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::linked);
    }

    /**
     * Stores a recording; time is "yyyy-MM-dd HH:mm:ss", one pulse value per SpO2 value. The frames
     * carry each value as a step of -6..7 from the one before.
     */
    public synchronized void addPiece(String time, int[] spo2, int[] pr) {
        for (int[] values : new int[][] {spo2, pr}) {
            for (int i = 1; i < values.length; i++) {
                if (values[i] - values[i - 1] < -6 || values[i] - values[i - 1] > 7) {
                    throw new IllegalArgumentException("step too large to send at " + i);
                }
            }
        }
        int[] parts = Arrays.stream(time.split("[- :]")).mapToInt(Integer::parseInt).toArray();
        pieces.add(new Piece(parts, spo2, pr));
    }

    public synchronized int storedPieces() {
        return pieces.size();
    }

    /** What the finger probe measures now; sent at once while the app streams live values. */
    public void setLive(int spo2, int pr) {
        liveSpo2 = spo2;
        livePr = pr;
        if (streaming) {
            radio.execute(this::sendLive);
        }
    }

    /** The next piece frame goes out with a wrong checksum (noise on the link). */
    public void corruptNextFrame() {
        corrupt = true;
    }

    /** The device stops answering (battery out, out of range). */
    public void silence() {
        silent = true;
    }

    private void linked(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(ValberiaSdk.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(ValberiaSdk.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(ValberiaSdk.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(ValberiaSdk.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new GattRelay(app) {
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                super.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] command = c.getValue().clone();
                radio.execute(() -> answer(command));
                super.onCharacteristicWrite(g, c, status);
            }
        });
        radio.execute(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private synchronized void answer(byte[] c) {
        if (silent) {
            return;
        }
        int op = c[0] & 0xff;
        int sub = c.length > 1 ? c[1] : 0;
        if (op == 0x82 || op == 0x83) {
            send(0xF2, 1, 2, 0, 0, 0, PROTOCOL_VERSION, 0);
        } else if (op == 0x8F && sub == 0x04) {
            nextPiece = 0;
            send(0xFF, 0, 0);
        } else if (op == 0x9F) {
            boolean any = !pieces.isEmpty();
            send(0xEF, 0, any ? 1 : 0, any ? 0x40 : 0, 0, 0, 0, 0);
        } else if (op == 0x8E && sub == 0x09) {
            challenge = new byte[7];
            random.nextBytes(challenge);
            send(0xFE, 0x09, highBits(challenge, 0), challenge[0], challenge[1], challenge[2], challenge[3],
                    challenge[4], challenge[5], challenge[6], 0);
        } else if (op == 0x8F && sub == 0x0A) {
            byte[] expected = new byte[7];
            new ValberiaFoetalEncryptUtils().encrypt(expected, challenge, ValberiaSdk.getRangID());
            boolean ok = true;
            for (int i = 0; i < 7; i++) {
                ok &= (byte) ((c[3 + i] & 0x7f) | ((c[2] >> i) & 1) << 7) == expected[i];
            }
            send(0xFF, ok ? 0 : 1, 0);
        } else if (op == 0x8E && sub == 0x07) {
            send(0xFE, 0x07, 0, 0, 0);
        } else if (op == 0x90) {
            if (sub == 6) {
                send(0xE0, 6, pieces.size() & 0x7f, pieces.size() >> 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            } else {
                send(0xE0, sub, 0, 0, 0, 0, 0);
            }
        } else if (op == 0x8E && sub == 0x06) {
            send(0xFE, 0x06, 0x01, 0, 0, 0, 0);
        } else if (op == 0x9C) {
            pieceConfig();
        } else if (op == 0x9D && sub == 0x7F) {
            pieces.clear();
            send(0xED, 0x7F, 0, 0, 0, 0, 0);
        } else if (op == 0x9D && sub == 1) {
            Piece p = pieces.get(c[3]);
            int packet = (c[5] & 0x7f) | (c[6] & 0x7f) << 7;
            sendSamples(c[2], c[3], c[2] == 1 ? p.spo2 : p.pr, packet);
        } else if (op == 0x9B) {
            if (sub == 1) {
                streaming = true;
                sendLive();
            } else if (sub == 0x7F) {
                streaming = false;
                send(0xEB, 0x7F, 0);
            }
        }
    }

    /** 0xEC: the next stored piece (index, packet count per group, start time, length); length 0 after the last. */
    private void pieceConfig() {
        if (nextPiece >= pieces.size()) {
            send(0xEC, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            return;
        }
        int index = nextPiece++;
        Piece p = pieces.get(index);
        int n = p.spo2.length;
        int[] f = new int[21];
        f[0] = 0xEC;
        f[1] = nextPiece == pieces.size() ? 0x40 : 0;
        f[2] = index;
        f[3] = (n + 26) / 27;
        f[4] = p.time[0] - 2000;
        System.arraycopy(p.time, 1, f, 5, 5);
        for (int i = 0; i < 4; i++) {
            f[10 + i] = (n >> (7 * i)) & 0x7f;
        }
        send(f);
    }

    /** 0xED 1 frames from the given packet on: first sample, then 26 deltas of 4 bits, checksum last. */
    private void sendSamples(int group, int piece, int[] values, int packet) {
        int packets = (values.length + 26) / 27;
        for (int k = packet; k < packets; k++) {
            int[] data = new int[14];
            int at = k * 27;
            data[0] = values[at];
            for (int i = 0; i < 26; i++) {
                int nibble = 0x0F;
                if (at + i + 1 < values.length) {
                    int d = values[at + i + 1] - values[at + i];
                    nibble = d >= 0 ? d : 0x08 | -d;
                }
                data[1 + i / 2] |= i % 2 == 0 ? nibble << 4 : nibble;
            }
            int[] f = new int[24];
            f[0] = 0xED;
            f[1] = 1;
            f[2] = group;
            f[3] = piece;
            f[4] = packets;
            f[5] = k & 0x7f;
            f[6] = k >> 7;
            for (int i = 0; i < 14; i++) {
                f[7 + i / 7] |= (data[i] >> 7) << (i % 7);
                f[9 + i] = data[i] & 0x7f;
            }
            int sum = 0;
            for (int i = 0; i < 23; i++) {
                sum += f[i];
            }
            f[23] = (sum + (corrupt ? 1 : 0)) & 0x7f;
            corrupt = false;
            send(f);
        }
    }

    /** 0xEB 1: probe on, pulse (bit 7 in the flag byte), SpO2, PI 0. */
    private void sendLive() {
        if (silent || !streaming) {
            return;
        }
        send(0xEB, 0x01, (livePr >> 7) << 1, livePr & 0x7f, liveSpo2, 0, 0, 0);
    }

    private static int highBits(byte[] data, int from) {
        int bits = 0;
        for (int i = 0; i < 7; i++) {
            bits |= ((data[from + i] >> 7) & 1) << i;
        }
        return bits;
    }

    /** Sends a frame as notifications of at most 20 bytes, the way BLE splits it. */
    private void send(int... frame) {
        if (!notifying) {
            return;
        }
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) (i == 0 ? frame[i] : frame[i] & 0x7f);
        }
        for (int at = 0; at < bytes.length; at += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }
}
