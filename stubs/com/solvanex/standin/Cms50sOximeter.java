/*
 * Plain stand-in, written for this project, for the CMS50S sleep oximeter (Bluetooth LE name
 * "SpO211…", read by the com.valberia.cms50s SDK). It is an LE device under Robolectric's Bluetooth
 * shadows: it advertises to the LE scanner, takes the GATT link when the app connects (one service
 * with a write and a notify characteristic), reads the app's command frames from its writes and
 * answers on the notify characteristic with the frames that Cms50sDevice parses, built from the
 * values it is given: stored records (start time, SpO2 and pulse series), live SpO2 and pulse,
 * device time, battery and status. It answers from its own thread, after a short delay, as a radio
 * does, and can stop answering. It sends no pulse wave.
 */
package com.solvanex.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Cms50sOximeter {
    private static final UUID SERVICE = UUID.fromString("5a7c0001-0e3d-4c1b-8f20-50c7a51b0d11");
    private static final UUID WRITE = UUID.fromString("5a7c0002-0e3d-4c1b-8f20-50c7a51b0d11");
    private static final UUID NOTIFY = UUID.fromString("5a7c0003-0e3d-4c1b-8f20-50c7a51b0d11");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Battery percent (0xF6) and the four status values of 0xFE: storage, battery, probe, charge. */
    public volatile int battery = 80, storageState, batteryState, probeState, chargeState;
    public volatile String firmware = "1.0.2";

    private final BluetoothDevice device;
    private final ScheduledExecutorService chip = Executors.newSingleThreadScheduledExecutor();
    private final List<Record> records = new ArrayList<>();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private volatile boolean answering = true;
    private volatile int liveSpo2, livePulse;
    private long clockOffset;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private ScheduledFuture<?> live;
    private int[] packet = new int[0];
    private int[] sentSpo2 = new int[0];

    private static class Record {
        final Calendar start;
        final int[] spo2, pulse;

        Record(Calendar start, int[] spo2, int[] pulse) {
            this.start = start;
            this.spo2 = spo2;
            this.pulse = pulse;
        }
    }

    /** Switches the oximeter on: it is seen by LE scans of the default adapter (which must be on). */
    public Cms50sOximeter(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onConnect);
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner()))
                .addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** Stores a record; startTime is "yyyy-MM-dd HH:mm:ss", one pulse value per SpO2 value. */
    public synchronized void addRecord(String startTime, int[] spo2, int[] pulse) {
        records.add(new Record(parse(startTime), spo2, pulse));
    }

    public synchronized int recordCount() {
        return records.size();
    }

    /** The values the live stream reports from now on. */
    public void setLive(int spo2, int pulse) {
        liveSpo2 = spo2;
        livePulse = pulse;
    }

    /** Sets the device's clock, "yyyy-MM-dd HH:mm:ss". */
    public synchronized void setTime(String time) {
        clockOffset = parse(time).getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    /** The device's clock now. */
    public synchronized Calendar time() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now.getTimeInMillis() + clockOffset);
        return now;
    }

    /** From now on commands get no answer and the live stream stops. */
    public void stopAnswering() {
        answering = false;
        chip.execute(this::stopLive);
    }

    public void switchOff() {
        chip.shutdownNow();
    }

    private Calendar parse(String time) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(time));
            return c;
        } catch (ParseException e) {
            throw new IllegalArgumentException(time);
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
        chip.schedule(() -> shadow.notifyConnection(device.getAddress()), 20, TimeUnit.MILLISECONDS);
    }

    /** Sits on the link: passes every callback on to the app's, and takes the app's writes. */
    private class Link extends GattRelay {
        Link() {
            super(app);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                chip.execute(Cms50sOximeter.this::stopLive);
            }
            super.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] command = characteristic.getValue().clone();
            super.onCharacteristicWrite(g, characteristic, status);
            chip.schedule(() -> answer(command), 30, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void answer(byte[] c) {
        if (!answering) {
            return;
        }
        switch (c[0] & 0xFF) {
            case 0x8E: // device state
                send(0xFE, 0, storageState, batteryState, probeState, chargeState, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 0x83: // set time: year-2000, month, day, hour, minute, second
                setTime(String.format("%d-%02d-%02d %02d:%02d:%02d", 2000 + c[1], c[2], c[3], c[4], c[5], c[6]));
                send(0xF3, 0, 0);
                break;
            case 0x89: { // device time
                Calendar t = time();
                send(0xF9, 0, t.get(Calendar.YEAR) - 2000, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
                        t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND), 0, 0);
                break;
            }
            case 0x86: // battery
                send(0xF6, battery, 0);
                break;
            case 0x82: { // firmware version, up to 7 ASCII characters
                int[] f = new int[8];
                f[0] = 0xF2;
                for (int i = 0; i < firmware.length() && i < 7; i++) {
                    f[i + 1] = firmware.charAt(i);
                }
                send(f);
                break;
            }
            case 0x8F: // connect confirm (0) or cancel (1): accepted
                send(0xFF, 0, 0);
                break;
            case 0x9F: { // data status
                int n = Math.min(records.size(), 127);
                send(0xEF, 0, n > 0 ? 1 : 0, n, 0, n, 0, 0);
                break;
            }
            case 0xA0: { // packet header: packet 2k is record k's pulse, 2k+1 its SpO2
                int index = c[1] | c[2] << 7;
                Record r = index / 2 < records.size() ? records.get(index / 2) : null;
                packet = r == null ? new int[0] : index % 2 == 0 ? r.pulse : r.spo2;
                Calendar s = r == null ? Calendar.getInstance() : r.start;
                int n = packet.length;
                send(0xD0, index % 2, s.get(Calendar.YEAR) - 2000, s.get(Calendar.MONTH) + 1, s.get(Calendar.DAY_OF_MONTH),
                        s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.MINUTE), s.get(Calendar.SECOND), 0, 0,
                        n & 0x7F, (n >> 7) & 0x7F, (n >> 14) & 0x7F, 0);
                break;
            }
            case 0xA2: // pulse frames
            case 0xA3: { // SpO2 frames
                int[] sent = sendFrames((c[0] & 0xFF) == 0xA2 ? 0xD2 : 0xD3, packet);
                if ((c[0] & 0xFF) == 0xA3) {
                    sentSpo2 = sent;
                }
                break;
            }
            case 0xA7: { // end: the app's code of the SpO2 it got; the device answers with its own
                int[] code = code(sentSpo2);
                int[] f = new int[10];
                f[0] = 0xCF;
                boolean same = true;
                for (int i = 0; i < 8; i++) {
                    f[i + 1] = code[i];
                    same &= c.length > i + 1 && c[i + 1] == code[i];
                }
                f[9] = same ? 0 : 1;
                send(f);
                break;
            }
            case 0xA1: // delete: stage 0 the pulse, stage 1 the SpO2 and so the oldest record
                if (c[1] == 0) {
                    send(0xD1, 0, records.isEmpty() ? 1 : 0, 0);
                } else {
                    send(0xD1, 1, records.isEmpty() ? 1 : 0, 0);
                    if (!records.isEmpty()) {
                        records.remove(0);
                    }
                }
                break;
            case 0x9B: // realtime: 1 starts the SpO2/pulse stream, 0x7F stops it (0, the wave, sends nothing)
                if (c[1] == 1 && live == null) {
                    live = chip.scheduleAtFixedRate(this::sendLive, 0, 250, TimeUnit.MILLISECONDS);
                } else if (c[1] == 0x7F) {
                    stopLive();
                    send(0xEB, 0x7F, 0);
                }
                break;
            default: // 0x9C keep-alive and anything else: no answer
                break;
        }
    }

    private void sendLive() {
        int pulse = livePulse;
        send(0xEB, 1, (pulse >> 6) & 0x02, pulse & 0x7F, liveSpo2, 0, 0, 0);
    }

    private void stopLive() {
        if (live != null) {
            live.cancel(false);
            live = null;
        }
    }

    /**
     * Frames of 27 samples: [1..2] frame number, [5] first sample, [6..18] two 4-bit steps each
     * (bit 3 = minus, at most +7/-6; a bigger jump is followed over the next steps); bit 7 of
     * [5..11] goes to [3], of [12..18] to [4]. Returns the samples as the frames carry them.
     */
    private int[] sendFrames(int op, int[] series) {
        int n = series.length;
        int[] carried = new int[n];
        for (int f = 0; f * 27 < n; f++) {
            int[] b = new int[20];
            b[0] = op;
            b[1] = f & 0x7F;
            b[2] = (f >> 7) & 0x7F;
            int value = series[f * 27];
            carried[f * 27] = value;
            b[5] = value;
            for (int i = 1; i < 14; i++) {
                int nibbles = 0;
                for (int k = 2 * i - 1; k <= 2 * i; k++) {
                    int at = f * 27 + k;
                    int step = at < n ? Math.max(-6, Math.min(7, series[at] - value)) : 0;
                    value += step;
                    if (at < n) {
                        carried[at] = value;
                    }
                    nibbles = nibbles << 4 | (step < 0 ? 0x08 | -step : step);
                }
                b[5 + i] = nibbles;
            }
            for (int i = 0; i < 7; i++) {
                b[3] |= (b[5 + i] >> 7) << i;
                b[4] |= (b[12 + i] >> 7) << i;
                b[5 + i] &= 0x7F;
                b[12 + i] &= 0x7F;
            }
            send(b);
        }
        return carried;
    }

    /** Count (3 × 7 bits), sum (4 × 7 bits) and xor of the SpO2 samples. */
    private static int[] code(int[] spo2) {
        int sum = 0, xor = 0;
        for (int v : spo2) {
            sum += v & 0x7F;
            xor ^= v & 0x7F;
        }
        int[] code = new int[8];
        for (int i = 0; i < 3; i++) {
            code[i] = (spo2.length >> (7 * i)) & 0x7F;
        }
        for (int i = 0; i < 4; i++) {
            code[3 + i] = (sum >> (7 * i)) & 0x7F;
        }
        code[7] = xor;
        return code;
    }

    private void send(int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        notify.setValue(bytes);
        // Every frame goes straight to the app's callback, even if the app never wrote the 0x2902
        // configuration descriptor. A BLE peripheral sends notifications only after the client has
        // enabled them in that descriptor.
        app.onCharacteristicChanged(gatt, notify, bytes);
    }
}
