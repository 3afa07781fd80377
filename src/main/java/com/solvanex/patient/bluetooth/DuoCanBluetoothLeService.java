/*
 * Runs one GATT connection at a time and turns its callbacks into broadcasts kept inside this app,
 * each tagged with deviceType(). After a successful connect the callback discovers services,
 * enables every notifying characteristic and picks a writable one. BluetoothGatt accepts one
 * pending operation at a time, so writes are queued: all pending descriptor writes go first, then
 * commands one by one, each started from the callback of the write before it. Both queues are
 * guarded by the mWriteQueue lock, because callers of write() and the GATT callback thread both
 * touch them.
 */
package com.solvanex.patient.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service holding the GATT link to the head unit of the DuoCan monitor. It enables the
 * unit's notify characteristic, writes commands to its write characteristic one at a time, and
 * reports the link as com.example.bluetooth.le.* broadcasts that carry "devicetype".
 */
public class DuoCanBluetoothLeService extends Service {
    private final static String TAG = "DuoCanBluetoothLeService";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private final LinkedList<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTING) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                close();
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        // Enabling locally only routes notifications to this callback. The unit
                        // sends them once its client configuration descriptor (0x2902) holds
                        // ENABLE_NOTIFICATION_VALUE, which the queued descriptor write sets.
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
                        if (config != null) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            synchronized (mWriteQueue) {
                                mDescriptorQueue.add(config);
                            }
                        }
                    }
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        // If several characteristics can be written, the last one met in the loop
                        // is used for every command.
                        mWriteCharacteristic = c;
                    }
                }
            }
            // Starts the descriptor writes; commands queued meanwhile wait until every descriptor
            // is done.
            writeNextDescriptor(gatt);
            broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is passed on as received, together with its characteristic UUID,
            // with no parsing here.
            Intent intent = newIntent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR", characteristic.getUuid().toString());
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA_RAW", characteristic.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mWriteQueue) {
                // The head of mWriteQueue is the command in flight. It is removed whatever the
                // status, and the next command is started.
                mWriteQueue.poll();
                writeNext();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (mWriteQueue) {
                mDescriptorQueue.poll();
            }
            writeNextDescriptor(gatt);
        }
    };

    private void writeNextDescriptor(BluetoothGatt gatt) {
        synchronized (mWriteQueue) {
            while (!mDescriptorQueue.isEmpty()) {
                // A descriptor whose write cannot start is dropped, so one refusal does not hold
                // back the rest. On success it stays at the head until onDescriptorWrite removes
                // it.
                if (gatt.writeDescriptor(mDescriptorQueue.peek())) {
                    return;
                }
                mDescriptorQueue.poll();
            }
            writeNext();
        }
    }

    /** "head" for this unit; the chest unit's service says "chest". */
    protected String deviceType() {
        return "head";
    }

    private Intent newIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("devicetype", deviceType());
        return intent;
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(newIntent(action));
    }

    public class LocalBinder extends Binder {
        public DuoCanBluetoothLeService getService() {
            return DuoCanBluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must succeed before connect(), which refuses to run while the adapter is null.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any previous link is closed and both queues are emptied before the new link is opened.
        // autoConnect false asks for a direct connection attempt.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void requestMtu(int mtu) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.requestMtu(mtu);
        }
    }

    /** Queues a command; each goes out when the one before it has been written. */
    public void write(byte[] data) {
        boolean idle;
        synchronized (mWriteQueue) {
            // A non-empty queue means a write is already in flight and its callback will start
            // this one. Only an idle queue needs a start here.
            idle = mWriteQueue.isEmpty();
            mWriteQueue.add(data);
            if (idle) {
                writeNext();
            }
        }
    }

    private void writeNext() {
        byte[] next;
        synchronized (mWriteQueue) {
            // Nothing is sent while descriptors are pending; writeNextDescriptor() calls back here
            // once they are done.
            next = mDescriptorQueue.isEmpty() ? mWriteQueue.peek() : null;
        }
        if (next == null) {
            return;
        }
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            // Without a link or a write characteristic no command can go out, so every queued
            // command is dropped.
            synchronized (mWriteQueue) {
                mWriteQueue.clear();
            }
            return;
        }
        mWriteCharacteristic.setValue(next);
        // If the write cannot start, the command is dropped and the next one is tried, so one
        // refusal does not stall the queue.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            synchronized (mWriteQueue) {
                mWriteQueue.poll();
            }
            writeNext();
        }
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Cleared together with the link, so a later write() finds no characteristic until
        // services are discovered again.
        mWriteCharacteristic = null;
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mDescriptorQueue.clear();
        }
    }
}
