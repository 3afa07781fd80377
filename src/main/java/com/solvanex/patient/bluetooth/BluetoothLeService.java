/*
 * Manages a single GATT connection to a BLE device. Callers call initialize, then connect, and
 * follow progress through the broadcasts: connected starts service discovery. Discovery picks a
 * write characteristic and queues the notify descriptors, which enableNextNotification and
 * onDescriptorWrite turn on one by one before services-discovered is sent. write feeds a queue
 * that onCharacteristicWrite drains one entry at a time. The queues and the current gatt are
 * shared between callers and GATT callbacks on other threads, so they are touched under the
 * service's monitor.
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.orhanobut.logger.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service holding one GATT connection to a BLE device. After the services are discovered it
 * turns on the notifications of every characteristic that notifies, writes the commands it is
 * given to the first writable characteristic (one write at a time), and broadcasts the link
 * state and every notification (actions and extras under "com.example.bluetooth.le.").
 */
public class BluetoothLeService extends Service {

    private final static String TAG = "BLE";

    private final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
    private final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Each notification is broadcast under this action, with the characteristic UUID as a string
     * and its raw value bytes.
     */
    private final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private final static String EXTRA_UUID_CHAR = "com.example.bluetooth.le.EXTRA_UUID_CHAR";
    private final static String EXTRA_DATA_RAW = "com.example.bluetooth.le.EXTRA_DATA_RAW";

    /**
     * Client Characteristic Configuration descriptor, which turns a characteristic's notifications on.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Binding returns this LocalBinder, which hands clients the service object directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * This is the first writable characteristic found during discovery; it stays null until
     * discovery has run.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * These are descriptors still to be enabled; the head is the one whose write is in flight.
     */
    private final Queue<BluetoothGattDescriptor> mNotifyQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * The head is the write in flight, so a non-empty queue means the characteristic is busy.
     */
    private final Queue<byte[]> mWriteQueue = new LinkedList<byte[]>();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.t(TAG, 1).d("onConnectionStateChange status=" + status + ", newState=" + newState);
            // Only a successful connection starts service discovery.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // a lost link (status 8 after the supervision time-out) ends here as well
                close(gatt);
                // close runs before the broadcast, so a receiver that reconnects straight away
                // finds no old state left.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.t(TAG, 1).w("onServicesDiscovered received: " + status);
                return;
            }
            // The state is reset so that a second discovery on the same link starts from empty
            // queues.
            synchronized (BluetoothLeService.this) {
                mWriteCharacteristic = null;
                mNotifyQueue.clear();
                mWriteQueue.clear();
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        // Only the first characteristic with either write property is kept, in the
                        // order the services and characteristics are listed.
                        if (mWriteCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            mWriteCharacteristic = characteristic;
                        }
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        // A characteristic is only queued when it notifies, has the configuration
                        // descriptor, and local notification was switched on. The remote side
                        // still needs the descriptor write.
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && config != null
                                && gatt.setCharacteristicNotification(characteristic, true)) {
                            mNotifyQueue.add(config);
                        }
                    }
                }
            }
            // The chain is started outside the lock. When nothing was queued it broadcasts
            // services-discovered at once.
            enableNextNotification(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothLeService.this) {
                // The head is dropped whatever the status, so a rejected descriptor does not stop
                // the rest from being enabled.
                mNotifyQueue.poll();
            }
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BluetoothLeService.this) {
                // The finished write is removed whatever the status, and the next queued bytes go
                // out.
                mWriteQueue.poll();
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_UUID_CHAR, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_DATA_RAW, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Notifications are turned on one descriptor write at a time; the services count as discovered
     * once all are on.
     */
    private void enableNextNotification(BluetoothGatt gatt) {
        BluetoothGattDescriptor config;
        synchronized (this) {
            config = mNotifyQueue.peek();
        }
        if (config == null) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // When a write cannot even start, that descriptor is skipped. The recursion depth is
        // bounded by the queue length.
        if (!gatt.writeDescriptor(config)) {
            Logger.t(TAG, 1).w("writeDescriptor failed: " + config.getCharacteristic().getUuid());
            synchronized (this) {
                mNotifyQueue.poll();
            }
            enableNextNotification(gatt);
        }
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the connection once no client is bound.
        close(mBluetoothGatt);
        return super.onUnbind(intent);
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        // The manager is looked up once. The adapter is re-read on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Starts connecting to the device; the result comes as broadcasts. An earlier connection is
     * closed first.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.t(TAG, 1).w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any earlier connection is closed first, so only one gatt is ever held.
        close(mBluetoothGatt);
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        broadcastUpdate(ACTION_GATT_CONNECTING);
        // With autoConnect false this is a direct connection attempt. The result arrives in
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only a disconnect is requested here. close follows in the callback once the
            // disconnected state arrives.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Queues the bytes for the device; each is written once the write before it is done. Dropped
     * when there is no connection.
     */
    public synchronized void write(byte[] data) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null || data == null) {
            Logger.t(TAG, 1).w("write: not connected");
            return;
        }
        mWriteQueue.add(data);
        // A size of 1 means no write is in flight, so this one starts now. For example, with three
        // quick calls the first is written, and the other two wait for onCharacteristicWrite.
        if (mWriteQueue.size() == 1) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        byte[] data = mWriteQueue.peek();
        if (data == null || mBluetoothGatt == null) {
            return;
        }
        mWriteCharacteristic.setValue(data);
        // When a write cannot start, it is dropped and the next one is tried, so the queue never
        // stalls waiting for a callback that will not come.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Logger.t(TAG, 1).w("writeCharacteristic failed");
            mWriteQueue.poll();
            writeNext();
        }
    }

    private synchronized void close(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.close();
        // State is only cleared when the current gatt is being closed, so a late callback from an
        // older gatt does not wipe a newer connection.
        if (gatt == mBluetoothGatt) {
            mBluetoothGatt = null;
            mWriteCharacteristic = null;
            mWriteQueue.clear();
            mNotifyQueue.clear();
        }
    }
}
