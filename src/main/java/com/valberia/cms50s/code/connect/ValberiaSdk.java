/*
 * Entry point of the SDK. It scans for BLE devices and passes named results to a
 * BluetoothSearchCallback. connect turns a ScanResult into a ValberiaDevice from DeviceFactory and
 * a CommunicationManager from CommunicationFactory, links the two, and starts the link. Every
 * command method is forwarded to the current device only while it exists and reports isConnected;
 * otherwise the callback gets onFail(NOT_SUPPORTED_DEVICE). Callers are expected to search,
 * connect with a result, wait for a connected status, and then send commands. disconnect drops the
 * device, so later commands fail until connect is called again.
 */
package com.valberia.cms50s.code.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.valberia.cms50s.code.factory.CommunicationFactory;
import com.valberia.cms50s.code.factory.DeviceFactory;
import com.valberia.cms50s.code.base.CommunicationManager;
import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.GetSdkVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ValberiaSdk implements ValberiaSdkProfile {

    //连接超时
    public static int connectOverTime = 20 * 1000;
    /**
     * Log标签
     */
    private String tag = "ValberiaSdk";
    /**
     * 上下文
     */
    private Context context;
    /**
     * 蓝牙适配器/扫描器
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the first search and reused for all later searches.
     */
    private BluetoothLeScanner scanner;

    /**
     * 搜索参数
     */
    private int searchDuration = 0;
    /**
     * Set by startBluetoothSearch and cleared by stopBluetoothSearch; it keeps a second start from
     * launching a parallel scan.
     */
    private boolean searching = false;
    /**
     * 超时定时器
     */
    private Timer timeoutTimer;
    //蓝牙搜索结果
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures are only logged; searchCallback.onSearchError is not called for them.
            Log.e(tag, "errorCode = " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            //忽略没有名称的设备
            if (result.getDevice().getName() == null) {
                // Results whose device reports no name are dropped before the callback sees them.
                return;
            }
            // Fires once per scan result, so the same device can be reported many times during one
            // search.
            if (searchCallback != null) {
                searchCallback.onValberiaDeviceFound(result);
            }
        }
    };
    /**
     * Stays set after disconnect, so once a manager exists connect consults the static connecting
     * flag on every later call.
     */
    private CommunicationManager communicationManager;
    /**
     * 设备连接
     */
    private BluetoothSearchCallback searchCallback;
    /**
     * Kept across calls and replaced only by a non-null argument, so status reports can go to a
     * callback from an earlier connect.
     */
    private ConnectCallback connectCallback;
    /**
     * The single current device; each successful connect replaces it, and disconnect clears it.
     */
    private ValberiaDevice device;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; startBluetoothSearch reports
     * that case as NO_BLUETOOTH.
     */
    public ValberiaSdk(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 主动取消设备连接状态
     * 只有获取到设备后取消才有用
     */
    public void cancelConnect(CancelConnectCallback callback) {
        // The same guard as in the other command methods: no device, or a device that is not
        // connected, fails with NOT_SUPPORTED_DEVICE.
        if (device != null && device.isConnected()) {
            device.cancelConnect(callback);
        } else {
            if (callback != null)
                callback.onFail(NOT_SUPPORTED_DEVICE);
        }
    }

    /**
     * 接收并解析数据
     */
    public void communicate(CommunicateCallback callback) {
        // The device parses the received data and only then calls callback.onSuccess with a
        // ResultData.
        if (device != null && device.isConnected()) {
            device.communicate(callback); //数据解析之后再回调
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 连接设备
     */
    public void connect(ScanResult res, ConnectCallback connectCallback) {
        //判断连接过程是否在进行
        if (communicationManager != null) {
            // The flag is static and shared by all managers. While it is set, this call only
            // reports to the previously stored callback and returns; the new ScanResult and
            // callback are ignored.
            if (CommunicationManager.connecting) {
                //情况1：正在连接中
                if (device != null && device.isConnected()) {
                    if (this.connectCallback != null) {
                        // Status 11 is reported when the existing device already reports it is
                        // connected.
                        this.connectCallback.onConnectStatus(DEVICE_CONNECTED_SUCCESS);
                    }
                } else {
                    if (this.connectCallback != null) {
                        // Status 10 is reported when a connect is still in progress.
                        this.connectCallback.onConnectStatus(DEVICE_CONNECTING);
                    }
                }
                return;
            }
        }

        // A null argument leaves the stored callback in place rather than clearing it.
        if (connectCallback != null) {
            this.connectCallback = connectCallback;
        }
        //一定要有连接对象
        if (res == null) {
            // A null result, or a result without a device, returns without any status callback.
            return;
        }
        if (res.getDevice() == null) {
            return;
        }
        //创建连接设备
        BluetoothDevice bluetoothDevice = res.getDevice();
        // A previous device that is still connected is disconnected before it is replaced.
        if (device != null && device.isConnected()) {
            // Only a connected device is disconnected here; one that never connected is replaced
            // as it is.
            device.disconnect();
        }
        // The factory returns null for a device it does not recognise, which is handled just
        // below.
        device = DeviceFactory.getInstance().createDevice(bluetoothDevice);
        if (device == null) { //这个设备都没有，肯定无事可做了
            Log.e(tag, "创建设备失败");
            if (this.connectCallback != null) {
                this.connectCallback.onConnectStatus(NOT_SUPPORTED_DEVICE); //暂不支持这个设备
            }
            return;
        }
        //创建通信管理对象
        communicationManager = CommunicationFactory.getInstance().createCommunicationManager(context, bluetoothDevice, device);
        // On failure the field is now null, and device keeps the newly created instance, which has
        // no manager.
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            if (this.connectCallback != null) {
                // Status 1 means the factory could not build a manager for this Bluetooth device.
                this.connectCallback.onConnectStatus(NO_SUPPORTED_BLUETOOTH_TYPE); //不支持这种蓝牙通信
            }
            return;
        }
        Log.e(tag, "创建通信方式成功");
        //初始化设备的通信方式
        device.setCommunicationManager(communicationManager);
        // This passes the stored callback rather than the argument, so a null argument reuses the
        // earlier callback.
        device.connect(this.connectCallback); //实际这里调用最终还是回到communicationManager.connect(this.connectCallback)
    }

    /**
     * 删除数据
     */
    public void deleteData(DeleteDataCallback callback) {
        // Forwarded to the device only while it is connected; otherwise the callback gets
        // NOT_SUPPORTED_DEVICE at once.
        if (device != null && device.isConnected()) {
            device.deleteData(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE); //不支持该设备
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (device != null) {
            device.disconnect();
            // Nulling the device makes every later command fail with NOT_SUPPORTED_DEVICE;
            // communicationManager is not cleared.
            device = null;
        } else {
            Log.i(tag, "未创建此设备");
        }
    }

    /**
     * 电量返回
     */
    public void getDeviceBattery(GetDeviceBatteryCallback callback) {
        if (device != null && device.isConnected()) {
            device.getDeviceBattery(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 设备时间
     */
    public void getDeviceTime(GetDeviceTimeCallback callback) {
        if (device != null && device.isConnected()) {
            device.getDeviceTime(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 设备固件版本回调
     */
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        if (device != null && device.isConnected()) {
            device.getFirmwareVersion(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * SDK当前版本号
     */
    public void getSdkVersion(GetSdkVersionCallback callback) {
        if (callback != null) {
            // Answered immediately on the caller's thread, with no device or connection needed.
            callback.onSuccess(ValberiaSdkProfile.SDK_VERSION); //这个地方是固定值
        }
    }

    /**
     * 查询数据量
     */
    public void queryDataStatus(QueryDataStatusCallback callback) {
        if (device != null && device.isConnected()) {
            device.queryDataStatus(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 查询设备状态
     */
    public void queryDeviceState(DeviceStateCallback callback) {
        if (device != null && device.isConnected()) {
            device.getDeviceState(callback);
        } else {
            if (callback != null) {
                callback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 连接蓝牙超时
     */
    public void setConnectTimeout(int connectOverTime) {
        // Zero or a negative value becomes 20000 ms; for example, setConnectTimeout(0) stores
        // 20000.
        if (connectOverTime <= 0) {
            connectOverTime = 20 * 1000; //默认20s
        }
        // The field is static, so the timeout applies to every ValberiaSdk instance.
        this.connectOverTime = connectOverTime;
    }

    /**
     * 给设备设置时间
     */
    public void setDeviceTime(SetDeviceTimeCallback setTimeCallback) {
        if (device != null && device.isConnected()) {
            device.setDeviceTime(setTimeCallback);
        } else {
            if (setTimeCallback != null) {
                setTimeCallback.onFail(NOT_SUPPORTED_DEVICE); //只针对单设备
            }
        }
    }

    /**
     * 开始蓝牙扫描
     */
    public void startBluetoothSearch(BluetoothSearchCallback searchCallback, int duration) {
        if (searchCallback != null) {
            // The WeakReference is dereferenced at once, so the field holds an ordinary strong
            // reference.
            this.searchCallback = new WeakReference<>(searchCallback).get();
        }
        // The duration is in milliseconds, as passed to Timer.schedule below; it is stored even
        // when the search then stops early.
        this.searchDuration = duration;

        // A missing adapter and a disabled adapter are reported as errors 0 and 1, and in both
        // cases no scan starts.
        if (bluetoothAdapter == null) {
            if (this.searchCallback != null) {
                this.searchCallback.onSearchError(NO_BLUETOOTH); //没有蓝牙设配器
            }
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            if (this.searchCallback != null) {
                this.searchCallback.onSearchError(BLUETOOTH_CLOSE); //蓝牙设配未启动
            }
            return;
        }
        //如果正在搜索，就不需要在搜索
        if (searching) {
            // A repeated start returns silently, but it has already replaced the callback and
            // duration above, and the running timer keeps its original delay.
            return;
        }
        Log.e(tag, "启动BLE搜索");
        if (scanner == null) {
            // The scanner is fetched only after the adapter has been confirmed enabled.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        scanner.startScan(scanCallback); //BLE扫描
        searching = true;
        // With a duration of zero or less the scan runs until stopBluetoothSearch is called; with
        // 10000 it stops after 10 seconds.
        if (searchDuration > 0) {
            //超时结束
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so onSearchComplete reaches the caller off
                    // the main thread in this case.
                    stopBluetoothSearch();
                }
            }, searchDuration);
        }
    }

    /**
     * 启动实时的数据显示
     */
    public void startRealtime(RealtimeCallback rtCallback) {
        if (device != null && device.isConnected()) {
            // Waveform and SpO2 values then arrive through rtCallback until stopRealtime or
            // onRealtimeEnd.
            device.startRealtime(rtCallback);
        } else {
            if (rtCallback != null) {
                rtCallback.onFail(NOT_SUPPORTED_DEVICE);
            }
        }
    }

    /**
     * 停止扫描之后告诉接口扫描结束
     */
    public void stopBluetoothSearch() {
        // If no search ever started there is no scanner, and the method returns without calling
        // onSearchComplete.
        if (scanner == null) {
            return;
        }
        scanner.stopScan(scanCallback);
        searching = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // Cancelling the timer keeps a pending timeout from stopping a later search.
            timeoutTimer = null;
        }
        if (searchCallback != null) {
            // Called on every stop, whether the timeout or the app triggered it.
            searchCallback.onSearchComplete();
        }
    }

    /**
     * 停止实时数据显示
     */
    public void stopRealtime() {
        // When no connected device exists the request is ignored and there is no callback to
        // report it.
        if (device != null && device.isConnected()) {
            device.stopRealtime();
        }
    }

}
