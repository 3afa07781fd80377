/*
 * Plain stand-in, written for this project, for one unit (head or chest patch) of the DuoCan
 * multi-parameter monitor, a Bluetooth LE device, under Robolectric's Bluetooth shadows. It takes
 * the GATT link when the app connects (one service with a write and a notify characteristic),
 * takes the app's writes, and sends on the notify characteristic the frames "55 AA LEN CMD payload
 * CS" that the app's parser reads, built from the values it is given: live parameters (0x0E) and
 * waveform samples (0x0D head, 0x0A chest). A frame longer than the link's MTU allows goes out in
 * several notifications, as a radio sends it.
 * It also answers the detail screen's commands. Their bytes are blank in the app (each is only the
 * frame header, SetDeviceTime aside), so the unit takes each as the next one the screen asks, in
 * its order: on a new link battery, time, hardware version, record count, record state; then, by
 * its record state, start recording and state (idle), finish recording, count and state
 * (recording), or start time, records and delete (stopped with a record). It records the values
 * given to record() while recording: one 0x0F frame each. dropLink() drops the link as a unit out
 * of range does; it takes the next connection.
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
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
    private final int battery;
    private final String version;
    private long clockOffset;
    /** 0 nothing kept, 1 recording, 2 stopped with a record. */
    private int state;
    private final Calendar start = Calendar.getInstance();
    private final List<int[]> records = new ArrayList<>();
    private final LinkedList<Integer> asked = new LinkedList<>();
    private static final int BATTERY = 0, TIME = 1, VERSION = 2, COUNT = 3, STATE = 4, START = 5,
            FINISH = 6, START_TIME = 7, RECORDS = 8, DELETE = 9;

    /** Switches the unit on; a name containing "Head" makes it the head unit, else the chest unit; battery in %. */
    public DuoCanUnit(String name, String address, int battery, String version) {
        this.battery = battery;
        this.version = version;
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

    /**
     * One record, kept while recording: head spo2, pr, rr, posture, pi, raw temperature (t * 10 -
     * 200), sd, vi; chest hr, resp, rr, posture, vi. rr goes out in two bytes, high first.
     */
    public void record(int... values) {
        if (state == 1) {
            records.add(values);
        }
    }

    /** The link drops (the app is told it is disconnected). */
    public void dropLink() {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(gatt.getDevice().getAddress());
    }

    /** Takes a command the app wrote and answers it. */
    private void take(byte[] cmd) {
        if (cmd.length > 3 && cmd[3] == 0x22) {
            Calendar set = Calendar.getInstance();
            set.set(2000 + cmd[4], cmd[5] - 1, cmd[6], cmd[7], cmd[8], cmd[9]);
            clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
            return;
        }
        if (asked.isEmpty()) {
            asked.addAll(state == 0 ? Arrays.asList(START, STATE)
                    : state == 1 ? Arrays.asList(FINISH, COUNT, STATE) : Arrays.asList(START_TIME, RECORDS, DELETE));
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        switch (asked.poll()) {
            case BATTERY:
                send(0x10, battery);
                break;
            case TIME:
                send(0x11, time(now));
                break;
            case VERSION:
                // The app reads the version text to the frame's end: this frame has no checksum.
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                byte[] frame = Arrays.copyOf(new byte[] {0x55, (byte) 0xAA, (byte) (text.length + 2), (byte) 0xE1}, text.length + 4);
                System.arraycopy(text, 0, frame, 4, text.length);
                transmit(frame);
                break;
            case COUNT:
                send(0x15, records.size() >> 16, records.size() >> 8, records.size());
                break;
            case STATE:
                send(0x13, state);
                break;
            case START:
                records.clear();
                start.setTimeInMillis(now.getTimeInMillis());
                state = 1;
                break;
            case FINISH:
                state = records.isEmpty() ? 0 : 2;
                break;
            case START_TIME:
                send(0x00, time(start));
                break;
            case RECORDS:
                for (int[] r : records) {
                    int[] payload = new int[r.length + 1];
                    System.arraycopy(r, 0, payload, 0, 2);
                    payload[2] = r[2] >> 8;
                    payload[3] = r[2];
                    System.arraycopy(r, 3, payload, 4, r.length - 3);
                    send(0x0F, payload);
                }
                break;
            case DELETE:
                records.clear();
                state = 0;
                send(0x30, 0);
                break;
        }
    }

    private static int[] time(Calendar c) {
        return new int[] {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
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
        transmit(frame);
    }

    private void transmit(byte[] frame) {
        for (int i = 0; i < frame.length; i += mtu - 3) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3)));
            // Each piece is handed to the app whether or not the 0x2902 configuration descriptor
            // was written. A BLE peripheral notifies only once the client has enabled
            // notifications there.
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
        asked.clear();
        asked.addAll(Arrays.asList(BATTERY, TIME, VERSION, COUNT, STATE));
        String address = newGatt.getDevice().getAddress();
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Sits on the link: passes the callbacks on to the app's, and takes its MTU. */
    private class Link extends GattRelay {
        Link() {
            super(app);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            super.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] cmd = characteristic.getValue();
            new Handler(Looper.getMainLooper()).post(() -> take(cmd));
            super.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
