/*
 * A bound service that keeps one GATT link to the recorder and relays between it and the native
 * engine. connect opens the link; once connected it discovers services, enables notifications on
 * the notify characteristic, and after the descriptor write resets the engine. Each notification
 * goes to JniWrapper.BLEToNDK, and the engine answers with broadcasts on the JniWrapper.path
 * action, which the receiver turns into characteristic writes or MDToolCallback calls. A recording
 * arrives as one MeasureHeader broadcast, which sets the expected count and fresh vectors,
 * followed by Measure broadcasts that fill them.
 */
package com.fenvania.app.mdcontroller;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;
import java.util.Vector;

/**
 * GATT link to the recorder: hands its notifications to the native engine (JniWrapper.BLEToNDK),
 * writes the commands the engine sends, and turns the engine's broadcasts into MDToolCallback calls.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "mdcontroller";
    public static final String ACTION_GATT_DISCONNECTED = "com.fenvania.app.mdcontroller.ACTION_GATT_DISCONNECTED";

    /** The recorder's serial service: commands go to WRITE_UUID, frames come from NOTIFY_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    private MDToolCallback mCallback;
    /**
     * Filled by Measure broadcasts and replaced by each MeasureHeader; mCount is the sample count
     * that triggers delivery.
     */
    private Vector<Integer> mRaw, mHR, mSpo2;
    private int mCount, mYear, mMonth;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts only on a successful connect; a disconnect with any status is
            // broadcast within this app's package.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "disconnected, status " + status);
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED).setPackage(getPackageName()));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Disconnecting here leads back to onConnectionStateChange and the disconnect
            // broadcast.
            if (service == null || service.getCharacteristic(NOTIFY_UUID) == null) {
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
            // setCharacteristicNotification only enables local delivery; the device sends
            // notifications once this descriptor value is written.
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        // Runs on the GATT callback thread, so SDKversion is called there and not through
        // mHandler.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The engine starts over and asks the device for its recordings.
            mCallback.SDKversion(JniWrapper.reset());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            int[] data = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                // Masking turns signed bytes into 0 to 255, so byte -1 becomes 255.
                data[i] = value[i] & 0xff;
            }
            if ("nodata".equals(JniWrapper.BLEToNDK(data))) {
                // The empty result is posted to the main looper, with count, year and month 0.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.getDataSeq(0, new Vector(), new Vector(), new Vector(), 0, 0);
                    }
                });
            }
        }
    };

    /** What the engine sends through JniWrapper's NDKSend methods. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("name");
            if ("send".equals(name)) {
                // Writes are dropped while no link exists.
                if (mBluetoothGatt != null) {
                    BluetoothGattCharacteristic write = mBluetoothGatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
                    write.setValue(intent.getByteArrayExtra("data"));
                    mBluetoothGatt.writeCharacteristic(write);
                }
            } else if ("addHeader".equals(name)) {
                Vector<Integer> header = new Vector<Integer>();
                for (int v : intent.getIntArrayExtra("header")) {
                    header.add(v);
                }
                mCallback.getHeader(intent.getIntExtra("no", 0), header);
            } else if ("MeasureHeader".equals(name)) {
                int[] b = intent.getIntArrayExtra("data");
                // b[1], b[2] and b[3] carry the count, year and month; the vectors are replaced so
                // each recording starts empty.
                mCount = b[1];
                mYear = b[2];
                mMonth = b[3];
                mRaw = new Vector<Integer>();
                mHR = new Vector<Integer>();
                mSpo2 = new Vector<Integer>();
            } else if ("Measure".equals(name)) {
                int[] b = intent.getIntArrayExtra("data");
                // Values come in raw, heart rate, SpO2 triplets; a trailing one or two values are
                // skipped, so a length of 7 yields 2 triplets.
                for (int i = 0; i + 2 < b.length; i += 3) {
                    mRaw.add(b[i]);
                    mHR.add(b[i + 1]);
                    mSpo2.add(b[i + 2]);
                }
                // Delivery happens once the count is reached, and again for every later Measure
                // before the next MeasureHeader.
                if (mRaw.size() >= mCount) {
                    mCallback.getDataSeq(mCount, mRaw, mHR, mSpo2, mYear, mMonth);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        new JniWrapper().setInitPath(this);
        // From API 33 the flag is passed; RECEIVER_NOT_EXPORTED admits only broadcasts from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, new IntentFilter(JniWrapper.path), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, new IntentFilter(JniWrapper.path));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /** Opens the link; the recordings then come to callback, a lost link as ACTION_GATT_DISCONNECTED. */
    public void connect(BluetoothDevice device, MDToolCallback callback) {
        mCallback = callback;
        // Any earlier link is closed first so only one GATT object is held; autoConnect false
        // makes one direct attempt.
        close();
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the field makes a repeated close do nothing and makes the receiver drop
            // writes.
            mBluetoothGatt = null;
        }
    }
}
