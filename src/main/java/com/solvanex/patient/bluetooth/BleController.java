/*
 * Manages two Bluetooth LE links, one for a head device and one for a chest device, through two
 * bound service instances and two broadcast receivers. Callers bind the services and register the
 * receivers with a Context first. Until each service connection fires, its service field is null,
 * and connect, send and disconnect calls for that device do nothing. Each receiver filters
 * broadcasts by the "devicetype" extra, updates the matching status and data flags, and forwards
 * disconnects and received bytes to the single StateListener. LE scanning runs on the default
 * adapter and reports only devices whose names pass the prefix and head/chest filters.
 */
package com.solvanex.patient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.utils.StringUtils;
import com.orhanobut.logger.Logger;

import java.io.Serializable;

public class BleController implements Serializable {

    private final static String TAG = "DuoCan";

    /**
     * Shared instance handed out by getDefaultBleController; being static, it outlives the objects
     * that asked for it.
     */
    private static BleController mBleController;
    private BluetoothAdapter mBtAdapter = null;
    private DuoCanBluetoothLeService headBluetoothService;
    private DuoCan2BluetoothLeService chestBluetoothService;
    public StateListener mStateListener;
    /**
     * Set to 1 once head data arrives; this class never sets it back to 0, and chestconnecttimes
     * follows the same rule for chest data.
     */
    public int connecttimes = 0;
    public int chestconnecttimes = 0;
    /**
     * Becomes 1 after head services are discovered and 0 after a head disconnect;
     * chestconnectstautes follows the same rule for the chest link.
     */
    public int headconnectstautes = 0;
    public int chestconnectstautes = 0;

    /**
     * In getDeviceInfo, devicestype is 0 for head and 1 for chest, the same numbering
     * sendCMD(byte[], int) uses.
     */
    public interface StateListener {

        //接受上位机发送的设备信息
        void onHeadDataReceived(byte[] data, int len);

        void onChestDataReceived(byte[] data, int len);

        //设备是否断开
        void getDeviceInfo(boolean status, int devicestype);

        void onScanStop();

        void onFoundDevice(BluetoothDevice device);
    }


    /**
     * Takes the system default adapter, which scanLeDevice uses directly for starting and stopping
     * LE scans.
     */
    public BleController(StateListener mStateListener) {
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mStateListener = mStateListener;
    }

    /**
     * Creates the instance on the first call only; later calls return it unchanged and ignore
     * their listener argument, so the first listener keeps receiving every event.
     */
    public static BleController getDefaultBleController(StateListener mStateListener) {
        if (mBleController == null) {
            mBleController = new BleController(mStateListener);
        }
        return mBleController;
    }


    /**
     * Both filters list the same five actions, so each receiver gets every head and chest
     * broadcast and must filter by the devicetype extra itself.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private static IntentFilter make2GattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Binds both services with BIND_AUTO_CREATE so they are created on demand; the service fields
     * stay null until the onServiceConnected callbacks arrive later.
     */
    public void bindService(Context context) {
        Intent gattServiceIntent = new Intent(context, DuoCanBluetoothLeService.class);
        context.bindService(gattServiceIntent, headServiceConnection, Context.BIND_AUTO_CREATE);
        Intent gattServiceIntent2 = new Intent(context, DuoCan2BluetoothLeService.class);
        context.bindService(gattServiceIntent2, chestServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Must follow bindService on the same Context, because unbinding a connection that is not
     * bound makes the platform throw IllegalArgumentException.
     */
    public void unbindService(Context context) {
        context.unbindService(headServiceConnection);
        context.unbindService(chestServiceConnection);
    }


    // Code to manage Service lifecycle.
    private final ServiceConnection headServiceConnection = new ServiceConnection() {

        // Casts the binder to the head service's local binder, so the service must run in this
        // process; an initialize failure is only logged and the field stays set.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            headBluetoothService = ((DuoCanBluetoothLeService.LocalBinder) service).getService();
            if (!headBluetoothService.initialize()) {
                Logger.t(TAG, 1).e("onServiceConnected: Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.t(TAG, 1).e("onServiceDisconnected：Bluetooth service disconnected.");
            headBluetoothService = null;
        }
    };

    /**
     * Same lifecycle as the head connection, applied to the chest service and its field.
     */
    private final ServiceConnection chestServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            chestBluetoothService = ((DuoCan2BluetoothLeService.LocalBinder) service).getService();
            if (!chestBluetoothService.initialize()) {
                Logger.t(TAG, 1).e("onServiceConnected: Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.t(TAG, 1).e("onServiceDisconnected：Bluetooth service disconnected.");
            chestBluetoothService = null;
        }
    };


    /**
     * 连接匹配设备
     *
     * @param mCurrentDevice
     */
    public void connectMatchDevice(final DeviceSearchData mCurrentDevice) {
        // Uses the paired headaddress and chestaddress fields, whereas connecHeadDevice and
        // connecChestDevice use the plain address field.
        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.headaddress)) {
            if (headBluetoothService != null) {
                headBluetoothService.connect(mCurrentDevice.headaddress);
            }
        }
        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.chestaddress)) {
            if (chestBluetoothService != null) {
                // The chest connect is posted 2000 ms after the head connect so the two links
                // start staggered; Handler() attaches to the calling thread's Looper, so this must
                // run on a thread that has one, and the chest service field is read again when the
                // runnable runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chestBluetoothService.connect(mCurrentDevice.chestaddress);
                    }
                }, 2 * 1000);
            }
        }

    }

    /**
     * 连接head设备
     *
     * @param mCurrentDevice
     */
    public void connecHeadDevice(final DeviceSearchData mCurrentDevice) {
        // Connects whatever is in the address field to the head service, not headaddress.
        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.address)) {
            if (headBluetoothService != null) {
                headBluetoothService.connect(mCurrentDevice.address);
            }
        }
    }

    /**
     * 连接Chest设备
     *
     * @param mCurrentDevice
     */
    public void connecChestDevice(final DeviceSearchData mCurrentDevice) {

        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.address)) {
            if (chestBluetoothService != null) {
                chestBluetoothService.connect(mCurrentDevice.address);
            }
        }
    }

    /**
     * 重连head设备
     *
     * @param mCurrentDevice
     */
    public void reconnecHeadDevice(final DeviceSearchData mCurrentDevice) {
        // Same address choice as connectMatchDevice for the head, but connects at once with no
        // delay.
        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.headaddress)) {
            if (headBluetoothService != null) {
                headBluetoothService.connect(mCurrentDevice.headaddress);
            }
        }
    }

    /**
     * 重连Chest设备
     *
     * @param mCurrentDevice
     */
    public void reconnecChestDevice(final DeviceSearchData mCurrentDevice) {
        if (StringUtils.isNotEmptyWithTrim(mCurrentDevice.chestaddress)) {
            if (chestBluetoothService != null) {
                chestBluetoothService.connect(mCurrentDevice.chestaddress);
            }
        }
    }

    /**
     * 断开匹配设备
     */
    public void disconnectMatchDevice() {
        // Each service is disconnected only if it is currently bound; an unbound one is skipped
        // without notice.
        if (headBluetoothService != null) {
            headBluetoothService.disconnect();
        }
        if (chestBluetoothService != null) {
            chestBluetoothService.disconnect();
        }
    }


    public void disconnectHead() {
        if (headBluetoothService != null) {
            headBluetoothService.disconnect();
        }
    }

    public void disconnectChest() {
        if (chestBluetoothService != null) {
            chestBluetoothService.disconnect();
        }
    }


    /* 蓝牙广播接收器...*/
    private String device;


    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    private final BroadcastReceiver myDuocanHeadReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast reaches both receivers, so anything not tagged "head", including
            // broadcasts with no devicetype extra, is dropped here; the shared device field ends
            // up holding the tag of the last broadcast either receiver saw.
            device = intent.getStringExtra("devicetype");
            if (!"head".equals(device)) {
                return;
            }
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                headconnectstautes = 0;
                // Passes true with type 0 so the listener learns the head link has dropped.
                mStateListener.getDeviceInfo(true, 0);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (headBluetoothService != null) {
                    // Requests a 235-byte MTU right after discovery; the status becomes 1 whether
                    // or not the request was made.
                    headBluetoothService.requestMtu(235);
                }
                headconnectstautes = 1;
                // Delays the first two commands by 1000 ms after the MTU request; the battery
                // query is written before the clock set, both through sendCMD(byte[]) to the head
                // service.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCMD(DuoCanBaseDeviceCommond.GetBattery());
                        sendCMD(DuoCanBaseDeviceCommond.SetDeviceTime());
                    }
                }, 1 * 1000);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Marks that head data has arrived; the bytes are forwarded only when the raw-data
                // extra is present, with len equal to the array length.
                connecttimes = 1;
                intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR");
                byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
                if (value != null) {
                    mStateListener.onHeadDataReceived(value, value.length);
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            }
        }
    };
    /**
     * Mirror of the head receiver for the chest link: it accepts only devicetype "chest", reports
     * disconnects with type 1 and sends the startup commands through send2CMD.
     */
    private final BroadcastReceiver myDuocanChestRevicer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            device = intent.getStringExtra("devicetype");
            if (!"chest".equals(device)) {
                return;
            }

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                chestconnectstautes = 0;
                mStateListener.getDeviceInfo(true, 1);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (chestBluetoothService != null) {
                    chestBluetoothService.requestMtu(235);
                }
                chestconnectstautes = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send2CMD(DuoCanBaseDeviceCommond.GetBattery());
                        send2CMD(DuoCanBaseDeviceCommond.SetDeviceTime());
                    }
                }, 1 * 1000);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                chestconnecttimes = 1;
                device = intent.getStringExtra("devicetype");
                intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR");
                byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
                if (value != null) {
                    mStateListener.onChestDataReceived(value, value.length);

                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            }
        }
    };

    /**
     * 注册蓝牙广播接收器
     */
    public void registerBtReceiver(Context mContext) {
        // Call before connecting so no state broadcasts are missed, and unregister later with the
        // same Context.
        registerAppReceiver(mContext, myDuocanHeadReciver, makeGattUpdateIntentFilter());
        registerAppReceiver(mContext, myDuocanChestRevicer, make2GattUpdateIntentFilter());
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps away from these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 注销蓝牙广播接收器
     */
    public void unregisterBtReceiver(Context mContext) {
        // Throws IllegalArgumentException if the receivers were not registered on this Context.
        mContext.unregisterReceiver(myDuocanHeadReciver);
        mContext.unregisterReceiver(myDuocanChestRevicer);
    }

    /**
     * 发送指定设备指令
     *
     * @param mData
     * @param devicestype
     */
    public void sendCMD(byte[] mData, int devicestype) {
        // Type 0 writes to the head and 1 to the chest, any other value does nothing; after either
        // branch the calling thread sleeps 10 ms even when the service is null, which spaces out
        // back-to-back calls.
        if (devicestype == 0) {
            if (headBluetoothService != null) {
                headBluetoothService.write(mData);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (devicestype == 1) {
            if (chestBluetoothService != null) {
                chestBluetoothService.write(mData);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送指令到head设备
     *
     * @param mData
     */
    public void sendCMD(byte[] mData) {
        // Head-only write with no pause, used for the startup commands after service discovery.
        if (headBluetoothService != null) {
            headBluetoothService.write(mData);
        }
    }

    /**
     * Chest counterpart of sendCMD(byte[]), also without the pause.
     */
    public void send2CMD(byte[] mData) {
        if (chestBluetoothService != null) {
            chestBluetoothService.write(mData);
        }
    }


    // 0: 只搜索Head设备, 1: 只搜索Chest设备
    private int searchtag;

    /**
     * tag is stored for the scan callback to pick head (0) or chest (1) names, and any other tag
     * lets every "DC"-prefixed name through; no timeout is set here, so the caller must stop the
     * scan, which also fires onScanStop.
     */
    public void scanLeDevice(final boolean enable, final int tag) {
        if (enable) {
            searchtag = tag;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mBtAdapter.stopLeScan(mLeScanCallback);
            mStateListener.onScanStop();
        }
    }


    /**
     * True only for non-blank names that start with "DC", compared case-sensitively.
     */
    public boolean IsNeedDevice(String name) {
        if (StringUtils.isNotEmptyWithTrim(name) && name.startsWith("DC")) {
            return true;
        }
        return false;
    }


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Devices without a name are skipped before any filter runs, so nameless
                    // advertisements never reach the listener.
                    if (device != null && !TextUtils.isEmpty(device.getName())) {
                        if (!IsNeedDevice(device.getName())) {
                            return;
                        }
                        // Example: with searchtag 0, "DC-Head01" passes and "DC-Chest01" is
                        // dropped; contains is case-sensitive, so "DC-head01" is dropped too.
                        if (searchtag == 0 && !device.getName().contains("Head")) {
                            return;
                        }
                        if (searchtag == 1 && !device.getName().contains("Chest")) {
                            return;
                        }

                        mStateListener.onFoundDevice(device);

                    }

                }
            };


}
