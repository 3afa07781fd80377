/*
 * Plain stand-in, written for this project, for the ECG patch (name "Mi…", read by the
 * com.cynenix.micms code). Over Bluetooth LE, under Robolectric's Bluetooth shadows, it takes the
 * GATT link when the app connects (data service with ECG, command and step characteristics;
 * battery and device-information services) and can drop it; it answers the app's command frames on the command
 * characteristic (user sign, record on/off, transfer on/off, state, set and read its clock) and,
 * while transfer is on, sends ECG frames at 128 samples a second: 4 packed 12-bit samples, the
 * lead-off flag, abnormal code 0 and a frame counter. The wave is built from the heart rate it is
 * given: an R wave at each beat over a flat line. Over USB it is a chip behind the FTDI stand-in
 * (plug() puts it on the phone's USB port) that serves the record it stores in three stages (INF
 * text, ECG file, step file), in frames of at most 256 bytes, as the app's USB commands ask.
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

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EcgPatch implements FT_Device.Chip {
    private static final UUID DATA = UUID.fromString("c7e10001-5b2a-4f3e-9d61-0a8b4e2f7c30");
    private static final UUID ECG = UUID.fromString("c7e10002-5b2a-4f3e-9d61-0a8b4e2f7c30");
    private static final UUID COMMAND = UUID.fromString("c7e10003-5b2a-4f3e-9d61-0a8b4e2f7c30");
    private static final UUID STEP = UUID.fromString("c7e10004-5b2a-4f3e-9d61-0a8b4e2f7c30");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RATE = 128;

    /** Heart rate of the wave it sends (beats a minute), and whether an electrode is off. */
    public volatile int heartRate = 72;
    public volatile boolean leadOff;
    public volatile int battery = 90;

    private final String name, serial;
    private final BluetoothDevice device;
    private final FT_Device usb = new FT_Device(this);
    private final ScheduledExecutorService chip = Executors.newSingleThreadScheduledExecutor();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ecg, command;
    private ScheduledFuture<?> stream;
    private boolean sampling, recordExists;
    private int sampleCount, phase, frameNumber;
    private long clockOffset;
    private byte[][] record = {new byte[0], new byte[0], new byte[0]};
    private byte[] stage = new byte[0], lastFrame;
    private int offset;

    public EcgPatch(String name, String serial, String address) {
        this.name = name;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * Stores the record that the USB import reads: start "yyyy-MM-dd HH:mm:ss", ECG samples
     * (-2048..2047, a multiple of 8 of them, 128 a second) and step counts.
     */
    public synchronized void storeRecord(String start, short[] samples, int[] steps) {
        Calendar begin = parse(start);
        Calendar stop = (Calendar) begin.clone();
        stop.add(Calendar.SECOND, samples.length / RATE);
        String inf = "Record Date=" + start.substring(0, 10) + "\r\nRecord Time=" + start.substring(11)
                + "\r\nStop time=" + format.format(stop.getTime()) + "\r\nDevice=" + name
                + "\r\nSERIAL NUMBER=" + serial + "\r\n";
        ByteArrayOutputStream ecgFile = new ByteArrayOutputStream();
        for (int i = 0; i + 8 <= samples.length; i += 8) {
            ecgFile.write(pack(Arrays.copyOfRange(samples, i, i + 8)), 0, 12);
            ecgFile.write(0); // lead on
        }
        ByteArrayOutputStream stepFile = new ByteArrayOutputStream();
        for (int s : steps) {
            stepFile.write(int32(s), 0, 4);
        }
        record = new byte[][]{inf.getBytes(StandardCharsets.US_ASCII), ecgFile.toByteArray(), stepFile.toByteArray()};
        recordExists = true;
    }

    /** Plugs the patch's USB cable into the phone. */
    public void plug() {
        D2xxManager.attach(usb);
    }

    /** Drops the Bluetooth link from the patch's side, as when it goes out of range. */
    public void dropLink() {
        chip.execute(() -> link.notifyDisconnection(device.getAddress()));
    }

    public void switchOff() {
        D2xxManager.detach(usb);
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

    // ------------------------------------ Bluetooth LE ------------------------------------

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService data = new BluetoothGattService(DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ecg = notifying(data, ECG, 0);
        command = notifying(data, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifying(data, STEP, 0);
        BluetoothGattService batteryService = new BluetoothGattService(sig(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(batteryService, 0x2A19, new byte[]{(byte) battery});
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(info, 0x2A29, "Cynenix".getBytes(StandardCharsets.US_ASCII));
        readable(info, 0x2A25, serial.getBytes(StandardCharsets.US_ASCII));
        readable(info, 0x2A27, "1.0".getBytes(StandardCharsets.US_ASCII));
        readable(info, 0x2A26, "1.0".getBytes(StandardCharsets.US_ASCII));
        for (BluetoothGattService s : new BluetoothGattService[]{data, batteryService, info}) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        gatt = newGatt;
        link = shadow;
        chip.schedule(() -> shadow.notifyConnection(device.getAddress()), 20, TimeUnit.MILLISECONDS);
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService s, UUID uuid, int more) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | more, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    private static void readable(BluetoothGattService s, int number, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(sig(number),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        s.addCharacteristic(c);
    }

    /** Sits on the link: passes every callback on to the app's, and takes the app's commands. */
    private class Link extends GattRelay {
        Link() {
            super(app);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                chip.execute(EcgPatch.this::stopStream);
            }
            super.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            super.onCharacteristicWrite(g, c, status);
            if (command.getUuid().equals(c.getUuid())) {
                chip.schedule(() -> answer(frame), 20, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Command frame: A5, length, 01, code, parameters, sum of the bytes before it. */
    private synchronized void answer(byte[] c) {
        if (c.length < 5 || (c[0] & 0xFF) != 0xA5 || c[c.length - 1] != sum(c, c.length - 1)) {
            return;
        }
        switch (c[3]) {
            case 0x40: // user sign
                reply(0x40, 1);
                break;
            case 0x41: // record on (with its start time) or off
                sampling = c[4] == 1;
                if (sampling) {
                    sampleCount = 0;
                    recordExists = true;
                }
                reply(0x41, 1);
                break;
            case 0x42: // transfer on or off
                if (c[4] == 1 && stream == null) {
                    stream = chip.scheduleAtFixedRate(this::sendFrame, 0, 1000000 * 4 / RATE, TimeUnit.MICROSECONDS);
                } else if (c[4] == 0) {
                    stopStream();
                }
                reply(0x42, 1);
                break;
            case 0x43: { // state: bit 0 sampling, bit 1 transferring, bit 2 a record is stored; sample count
                byte[] count = int32(sampleCount);
                reply(0x43, (sampling ? 1 : 0) | (stream != null ? 2 : 0) | (recordExists ? 4 : 0),
                        count[0], count[1], count[2], count[3]);
                break;
            }
            case 0x45: { // set the clock
                Calendar set = unpackTime(Arrays.copyOfRange(c, 5, 9));
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                reply(0x45, 1);
                break;
            }
            case 0x46: { // read the clock
                byte[] t = packTime(System.currentTimeMillis() + clockOffset);
                reply(0x46, t[0], t[1], t[2], t[3]);
                break;
            }
            default:
                break;
        }
    }

    private void stopStream() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private synchronized void sendFrame() {
        short[] samples = new short[4];
        int period = Math.round(60f * RATE / heartRate);
        for (int i = 0; i < 4; i++) {
            samples[i] = (short) (phase == 0 || phase == 2 ? 400 : phase == 1 ? 1000 : 0);
            phase = (phase + 1) % period;
        }
        if (sampling) {
            sampleCount += 4;
        }
        byte[] frame = Arrays.copyOf(pack(samples), 9);
        frame[6] = (byte) (leadOff ? 1 : 0);
        frame[7] = 0;
        frame[8] = (byte) frameNumber++;
        notify(ecg, frame);
    }

    private void reply(int code, int... params) {
        byte[] r = new byte[5 + params.length];
        r[0] = (byte) 0xA5;
        r[1] = (byte) r.length;
        r[2] = 0x02;
        r[3] = (byte) code;
        for (int i = 0; i < params.length; i++) {
            r[4 + i] = (byte) params[i];
        }
        r[r.length - 1] = sum(r, r.length - 1);
        notify(command, r);
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        // Values go straight to the app's callback whether or not it has written the client
        // configuration descriptor. A BLE peripheral sends notifications only after that
        // descriptor turns them on.
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** Samples two to three bytes: low 8 bits, then the high 4 bits with the next sample's low 4. */
    private static byte[] pack(short[] samples) {
        byte[] b = new byte[samples.length / 2 * 3];
        for (int i = 0, j = 0; i < samples.length; i += 2, j += 3) {
            int a = (samples[i] + 2048) & 0xFFF, n = (samples[i + 1] + 2048) & 0xFFF;
            b[j] = (byte) a;
            b[j + 1] = (byte) ((a >> 8) | (n << 4));
            b[j + 2] = (byte) (n >> 4);
        }
        return b;
    }

    /** The clock in 32 bits: year-2000 (6), month (4), day (5), hour (5), minute (6), second (6). */
    private static byte[] packTime(long millis) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(millis);
        return int32((t.get(Calendar.YEAR) - 2000) << 26 | (t.get(Calendar.MONTH) + 1) << 22
                | t.get(Calendar.DAY_OF_MONTH) << 17 | t.get(Calendar.HOUR_OF_DAY) << 12
                | t.get(Calendar.MINUTE) << 6 | t.get(Calendar.SECOND));
    }

    private static Calendar unpackTime(byte[] b) {
        int v = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        Calendar t = Calendar.getInstance();
        t.set((v >>> 26) + 2000, (v >> 22 & 0xF) - 1, v >> 17 & 0x1F, v >> 12 & 0x1F, v >> 6 & 0x3F, v & 0x3F);
        return t;
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte sum(byte[] b, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += b[i] & 0xFF;
        }
        return (byte) s;
    }

    // ------------------------------------ USB ------------------------------------

    /**
     * USB command frame: AA 01, body length (4 bytes, low first) 1, operation, sum. Operations:
     * 10/11/12 start the INF/ECG/step stage (answer: 55 81 with the file size), 14 read the next
     * part (55 82 with up to 256 bytes), 15 read the last part again, 13 end the stage (55 80 00).
     */
    @Override
    public void received(FT_Device port, byte[] c) {
        chip.schedule(() -> answerUsb(port, c), 5, TimeUnit.MILLISECONDS);
    }

    private synchronized void answerUsb(FT_Device port, byte[] c) {
        if (c.length != 8 || (c[0] & 0xFF) != 0xAA || c[1] != 1 || c[7] != sum(c, 7)) {
            return;
        }
        switch (c[6]) {
            case 0x10:
            case 0x11:
            case 0x12:
                stage = record[c[6] - 0x10];
                offset = 0;
                lastFrame = usbFrame(0x81, int32(stage.length));
                break;
            case 0x14: {
                int n = Math.min(256, stage.length - offset);
                lastFrame = usbFrame(0x82, Arrays.copyOfRange(stage, offset, offset + n));
                offset += n;
                break;
            }
            case 0x15:
                break;
            case 0x13:
                lastFrame = usbFrame(0x80, new byte[]{0});
                break;
            default:
                return;
        }
        if (lastFrame != null) {
            port.answer(lastFrame);
        }
    }

    private static byte[] usbFrame(int kind, byte[] body) {
        byte[] f = new byte[body.length + 7];
        f[0] = 0x55;
        f[1] = (byte) kind;
        System.arraycopy(int32(body.length), 0, f, 2, 4);
        System.arraycopy(body, 0, f, 6, body.length);
        f[f.length - 1] = sum(f, f.length - 1);
        return f;
    }
}
