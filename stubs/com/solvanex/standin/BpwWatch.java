/*
 * Stand-in for the BPW ambulatory blood-pressure watch (a BLE device; the real one can't be had
 * here), written for this project from what the app's data/BaseDeviceCommond sends and
 * data/BaseCommondManager reads. It sits under Robolectric's Bluetooth shadows: when the app's GATT
 * client connects to its address it offers one service with a write and a notify characteristic.
 * Commands (blank frame header): 0x20 sets its clock, 0x21 adds a measuring window; each is
 * answered with {0, 0x07, code, values...} of what it now holds. A blank write (the app's
 * GETHISTORYDATA, the one blank command it sends) is answered with a count frame {0, 0x07, 0x22,
 * battery, alarm switch, 0, count}, then one frame a stored reading {0, 0x0A, 0x23, yy, MM, dd,
 * HH, mm, ss, SBP, DBP, PR}. A command whose XOR does not match is not answered.
 */
package com.solvanex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BpwWatch {
    private static final UUID SERVICE = UUID.nameUUIDFromBytes("bpw data".getBytes());
    private static final UUID NOTIFY = UUID.nameUUIDFromBytes("bpw notify".getBytes());
    private static final UUID WRITE = UUID.nameUUIDFromBytes("bpw write".getBytes());
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] clock = new byte[6];
    /** Measuring windows as set: start h, m, end h, m, type, interval. */
    private final List<byte[]> alarms = new ArrayList<>();
    private final List<byte[]> readings = new ArrayList<>();

    public BpwWatch(String name, String address) {
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connecting);
    }

    /** A reading it took: its time, systolic and diastolic pressure, pulse rate. */
    public void store(Calendar time, int sbp, int dbp, int pr) {
        byte[] reading = new byte[9];
        System.arraycopy(time(time), 0, reading, 0, 6);
        reading[6] = (byte) sbp;
        reading[7] = (byte) dbp;
        reading[8] = (byte) pr;
        readings.add(reading);
    }

    private void connecting(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        // the air between the two: everything reaches the app, and the watch hears the writes
        shadow.setGattCallback(new GattRelay(appCallback) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answer(c.getValue());
                super.onCharacteristicWrite(g, c, status);
            }
        });
        handler.post(() -> {
            gatt = newGatt;
            app = appCallback;
            notify = notifyChar;
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void answer(byte[] command) {
        if (command == null || command.length == 0) {
            send(new byte[] {0, 0x07, 0x22, 100, 0, 0, (byte) readings.size()});
            for (byte[] reading : readings) {
                byte[] frame = new byte[12];
                frame[0] = 0;
                frame[1] = 0x0A;
                frame[2] = 0x23;
                System.arraycopy(reading, 0, frame, 3, 9);
                send(frame);
            }
            return;
        }
        byte[] data = new byte[command.length + 1];
        data[1] = 0x07;
        System.arraycopy(command, 0, data, 2, command.length - 1);
        int xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        if ((byte) xor != command[command.length - 1]) {
            return;
        }
        if (command[0] == 0x20 && command.length == 8) {
            System.arraycopy(command, 1, clock, 0, 6);
            send(frame(0x20, clock));
        } else if (command[0] == 0x21 && command.length == 8) {
            byte[] alarm = new byte[6];
            System.arraycopy(command, 1, alarm, 0, 6);
            alarms.add(alarm);
            send(frame(0x21, alarm));
        }
    }

    private static byte[] frame(int code, byte[] values) {
        byte[] frame = new byte[3 + values.length];
        frame[1] = 0x07;
        frame[2] = (byte) code;
        System.arraycopy(values, 0, frame, 3, values.length);
        return frame;
    }

    private static byte[] time(Calendar c) {
        return new byte[] {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /** One frame a notification, in order, after the write that asked for it. */
    private void send(byte[] frame) {
        final BluetoothGatt to = gatt;
        handler.post(() -> {
            if (to != null && to == gatt) {
                // Frames reach the app whether or not it has written the 0x2902 configuration
                // descriptor. A BLE peripheral sends notifications only once the client has
                // enabled them there.
                notify.setValue(frame);
                app.onCharacteristicChanged(to, notify, frame);
            }
        });
    }
}
