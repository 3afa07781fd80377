/*
 * Scans for Bluetooth LE devices whose names start with one of a fixed set of prefixes, lists
 * them, and on a tap saves the chosen device as JSON and closes. initData reads the
 * already-registered devices from the intent extras and builds the scanner around mLeScanCallback.
 * It then starts a scan through the generated permission dispatcher, so the location permission is
 * checked first. Each scan resets the device stores and the result list and gives the list view a
 * fresh adapter. The callback then fills deviceSearchDataList and refreshes the adapter on the UI
 * thread. A delayed task stops scanning after SCAN_PERIOD, and onPause cancels that task, stops
 * the scan and clears the unbonded store.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.MySearchUnBindAdapter;
import com.solvanex.patient.bluetooth.BluetoothLeDeviceStore;
import com.solvanex.patient.bluetooth.BluetoothLeScanner;
import com.solvanex.patient.bluetooth.BluetoothUtils;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.utils.FileUtil;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/**
 * 设备搜索
 */
@RuntimePermissions
public class DeviceSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView bar_title;
    private ImageView bar_left_image, bar_right_image, bar_bottom_line;

    /**
     * Holds the delayed scan-stop task; removeCallbacksAndMessages(null) in scanBtLeDevice(false)
     * and onPause cancels it, so an old stop task cannot end a later scan early.
     */
    private Handler delayHandler = new Handler();

    /**
     * Devices passed in under the "device" extra; onItemClick ignores taps on any entry equal to
     * one of them, and each new adapter receives this list too. It stays null when the intent
     * carries no extras.
     */
    private ArrayList<DeviceSearchData> deviceDataList;
    private int ServiceDeviceTag;

    // 通过扫描，获取设备
    private BluetoothLeDeviceStore mDeviceStore;  // 未绑定的设备
    private BluetoothLeDeviceStore mBondedDeviceStore;  // 已绑定的设备
    private ListView mUnBondedDeviceList;

    private MySearchUnBindAdapter mySearchUnBindAdapter;

    private BluetoothUtils mBluetoothUtils;
    private BluetoothLeScanner mScanner;

    Thread mBindThread = null;
    /**
     * Set once a device has been saved, so any further tap makes bindDevice return false while the
     * activity finishes.
     */
    private boolean isBinding = false;
    /**
     * Scan length in milliseconds: 20000 ms, that is 20 s, before the posted task stops the
     * scanner.
     */
    private static final long SCAN_PERIOD = 20000;

    // 多参设备上次扫描
    private ArrayList<BluetoothLeDevice> duocanliast = new ArrayList<BluetoothLeDevice>();
    // 多参设备匹配
    private ArrayList<BluetoothLeDevice> matchduocanliast = new ArrayList<BluetoothLeDevice>();
    private TextView emptyText;
    FileUtil fileUtil = new FileUtil(DeviceSearchActivity.this);
    /**
     * Backing list for the adapter; scanBtLeDevice replaces it with a new instance on every scan,
     * which is why the adapter is rebuilt in the same step, or it would keep showing the old list.
     */
    private DeviceSearchDataList deviceSearchDataList = new DeviceSearchDataList();

    @Override
    public void setContentView() {
        setContentView(R.layout.device_search);
    }

    @Override
    public void findIDs() {
        bar_title = (TextView) this.findViewById(R.id.bar_title);
        bar_left_image = (ImageView) this.findViewById(R.id.bar_left_image);
        bar_right_image = (ImageView) this.findViewById(R.id.bar_right_image);
        bar_bottom_line = (ImageView) findViewById(R.id.bar_bottom_line);
        emptyText = this.findViewById(R.id.search_empty);
    }

    /**
     * Uses bar_title, bar_right_image and emptyText, so findIDs must already have run. The scan
     * call passes !isScanning(), so it only starts a scan when none is running; the dispatcher
     * calls scanBtLeDevice at once if location is granted, otherwise after the permission result.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void initData() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Unchecked cast of the serializable extra; a missing "device" key leaves
            // deviceDataList null.
            deviceDataList = (ArrayList<DeviceSearchData>) bundle.getSerializable("device");
            ServiceDeviceTag = bundle.getInt("Myservice");
        }
        bar_title.setText(getResources().getString(R.string.device_search));
        bar_right_image.setVisibility(View.VISIBLE);
        bar_bottom_line.setVisibility(View.VISIBLE);

        mDeviceStore = new BluetoothLeDeviceStore(true);
        mUnBondedDeviceList = (ListView) findViewById(R.id.lv_unsearchlist);
        mUnBondedDeviceList.setOnItemClickListener(this);

        mBluetoothUtils = new BluetoothUtils(this);
        // mLeScanCallback is a field initialiser, so it is already set when the scanner is built
        // here.
        mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
        mBondedDeviceStore = new BluetoothLeDeviceStore(false);
        bar_right_image.performClick();
        //扫描设备
        DeviceSearchActivityPermissionsDispatcher.scanBtLeDeviceWithPermissionCheck(this, !mScanner.isScanning());
    }

    @Override
    public void setListener() {
        bar_left_image.setOnClickListener(this);
        bar_right_image.setOnClickListener(this);
        bar_right_image.performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image://返回
                finish();
                break;
            case R.id.bar_right_image:
                // 重新开始一次扫描
                duocanliast = new ArrayList<BluetoothLeDevice>();
                // Passes !isScanning(): a tap while idle starts a new scan and a tap during a scan
                // stops it. This path calls scanBtLeDevice directly, not through the permission
                // dispatcher.
                scanBtLeDevice(!mScanner.isScanning());
                break;
            default:
                break;
        }
    }

    // 以下是配对代码
    private boolean autoBondDevice(final BluetoothDevice device) {
        // A device that is already paired returns true at once. Otherwise a daemon thread watches
        // the pairing and the method returns false right away, before pairing finishes.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }

        // Only one watcher thread is kept; an earlier one is interrupted and dropped before the
        // new one starts.
        if (mBindThread != null) {
            mBindThread.interrupt();
            mBindThread = null;
        }

        final BluetoothDevice btDevice = device;
        mBindThread = new Thread(new Runnable() {
            public void run() {
                // Times are in whole seconds, so the loop below runs for at most 3 * 60 = 180 s.
                long startBindTime = System.currentTimeMillis() / 1000;
                long curTime = System.currentTimeMillis() / 1000;
                int type = 0;
                // Polls the bond state in a loop, yielding on each pass, and returns as soon as
                // the device reports BOND_BONDED.
                while ((System.currentTimeMillis() / 1000 - startBindTime) <= 3 * 60) {
                    Thread.yield();

                    int bondState = btDevice.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        return;
                    }

                    // type limits this to one attempt per thread. The first BOND_NONE reading sets
                    // it to 1, so later BOND_NONE readings do not start another attempt.
                    if (bondState == BluetoothDevice.BOND_NONE && type == 0) {
                        type = 1;
                        try {
                            // Calls setPin with the bytes of "0000" and then createBond, both
                            // looked up by reflection on the device's class.
                            boolean ret = autoBond(btDevice.getClass(), btDevice);
                            ret = createBond(btDevice.getClass(), btDevice);
                        } catch (Exception e) {
                        }
                    }
                }
                // Reached only when 180 s pass without the state ever reading BOND_BONDED.
                showFailureNotify(R.string.device_autobond_error_retry);
            }
        });
        mBindThread.setDaemon(true);
        mBindThread.start();

        return false;
    }

    /**
     * Finds setPin(byte[]) on btClass and invokes it on device. Lookup or invoke failures
     * propagate as exceptions, and the result is unboxed as a Boolean.
     */
    private boolean autoBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
        byte[] pin = "0000".getBytes();
        Object result = autoBondMethod.invoke(device, pin);
        return (Boolean) result;
    }

    /**
     * Same reflective pattern as autoBond, with no arguments.
     */
    private boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Object returnValue = createBondMethod.invoke(device);
        return (Boolean) returnValue;
    }

    /**
     * Returns false when the activity is not usable, the device is null, or a device was already
     * saved. For a name accepted by IsNeedDevice, it converts the entry to DeviceData, writes its
     * JSON to a file keyed by its sn, and finishes the activity.
     */
    private boolean bindDevice(DeviceSearchData device) {
        if (!isUsable()) {
            return false;
        }

        if (device == null || isBinding) {
            return false;
        }

        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = device.getName();
        }

        if (TextUtils.isEmpty(deviceName)) {
            // An empty name shows a prompt to scan again and falls through to return false.
            showInfoNotify(R.string.rescan_bind_device);
        } else {
            // Names without a known prefix are ignored without any message.
            boolean ret = IsNeedDevice(deviceName);
            if (ret) {
                isBinding = true;
                DeviceData deviceData = new DeviceData();
                deviceData.SetDeviceDataInfo(device);
                fileUtil.saveFile(JsonUtils.toJson(deviceData), deviceData.sn);
                finish();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * With enable true it starts a scan unless one is running; with false it cancels the pending
     * stop task and stops the scanner. The annotation is what lets the generated dispatcher route
     * calls through the location permission check.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void scanBtLeDevice(Boolean enable) {

        if (enable && mScanner.isScanning()) {
            return;
        }
        if (enable) {
            // The stop task is posted before the scan starts, so a started scan is stopped after
            // SCAN_PERIOD.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanner.scanLeDevice(-1, false);// 自动结束搜索蓝牙设备
                }
            }, SCAN_PERIOD);
            // Resets per-scan state: stored devices, pending pair matches, and the result list,
            // with the counter text back to zero. duocanliast is not reset here; only onClick
            // replaces it.
            mDeviceStore.clear();
            matchduocanliast.clear();
            deviceSearchDataList = new DeviceSearchDataList();
            emptyText.setText("搜索到0个设备");

            final boolean enableBT = mBluetoothUtils.isBluetoothOn();
            final boolean enableBTLE = mBluetoothUtils.isBluetoothLeSupported();
            // A new adapter is needed because deviceSearchDataList was just replaced; the literal
            // 2 and deviceDataList are passed to it as they are.
            mySearchUnBindAdapter = new MySearchUnBindAdapter(this, deviceSearchDataList, 2, deviceDataList);
            mUnBondedDeviceList.setAdapter(mySearchUnBindAdapter);

            // enableBT was read before this prompt, so a scan only starts here if Bluetooth was
            // already on at that moment.
            mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
            if (!enableBTLE) {// BLE not support
                showInfoNotify(R.string.bluetooth_ble_notsupported);
            }

            if (enableBT && enableBTLE) {
                mScanner.scanLeDevice(-1, true);
            }
        } else {
            // Removing every callback of delayHandler also drops the pending stop task.
            delayHandler.removeCallbacksAndMessages(null);
            mScanner.scanLeDevice(-1, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on entries equal to any passed-in device do nothing; all other taps go to
        // bindDevice.
        if (parent == mUnBondedDeviceList) {
            DeviceSearchData device = (DeviceSearchData) mySearchUnBindAdapter.getItem(position);
            if (device == null) {
                return;
            }
            boolean isbond = false;
            for (int i = 0; i < deviceDataList.size(); i++) {
                if (device.equals(deviceDataList.get(i))) {
                    isbond = true;
                    break;
                }
            }
            if (isbond) {
                return;
            }
            bindDevice(device);
        }
    }

    /**
     * Passes names that StringUtils.isNotEmptyWithTrim accepts and that start with one of six
     * prefixes. startsWith compares case by case, so "BPW1" gives true and "bpw1" gives false.
     */
    public boolean IsNeedDevice(String name) {
        if (StringUtils.isNotEmptyWithTrim(name)) {
            if (name.startsWith("PULM")) {
                return true;
            } else if (name.startsWith("SpO2")) {
                return true;
            } else if (name.startsWith("BPW")) {
                return true;
            } else if (name.startsWith("DC")) {
                return true;
            } else if (name.startsWith("700W")) {
                return true;
            } else if (name.startsWith("Mi")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The dispatcher calls this when a rationale is due; showRationaleDialog shows nothing and
     * calls proceed at once, which issues the permission request again.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationale(PermissionRequest request) {
        showRationaleDialog(R.string.permission_location_rationale, request);
    }

    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        request.proceed();
    }

    /**
     * Must forward to the dispatcher, or a pending scan is never started after the user grants
     * location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DeviceSearchActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            Log.i("DeviceSearch", "名字：" + device.getName() + "type:" + device.getType());
            // Drops unnamed devices, names rejected by IsNeedDevice, and devices already held in
            // mBondedDeviceStore.
            if (device == null || TextUtils.isEmpty(device.getName())) {
                return;
            }
            if (!IsNeedDevice(device.getName())) {
                return;
            }
            final BluetoothLeDevice leDevice = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
            if (mBondedDeviceStore.hasDevice(leDevice)) {
                return;
            }
            // DC devices are first checked against mDeviceStore, then compared with every DC
            // device seen since the last refresh tap, kept in duocanliast, to form pairs.
            if (leDevice.getName().startsWith("DC")) {
                if (!mDeviceStore.hasDevice(leDevice)) {
                    mDeviceStore.addDevice(leDevice);
                    DeviceSearchData deviceSearchData = new DeviceSearchData();
                    deviceSearchData.SetDeviceInfo(leDevice);
                    if (!deviceSearchDataList.hasDevice(deviceSearchData)) {
                        deviceSearchDataList.addDevice(deviceSearchData);
                        duocanliast.add(leDevice);
                        for (int i = 0; i < duocanliast.size(); i++) {
                            // Two devices pair when their names differ and the new name starts
                            // with the older name cut to StringUtils.getPosition(newName, 2)
                            // characters.
                            if (leDevice.getName().startsWith(duocanliast.get(i).getName().substring(0, StringUtils.getPosition(leDevice.getName(), 2))) && !leDevice.getName().equals(duocanliast.get(i).getName()))
                            {
                                matchduocanliast.add(leDevice);
                                matchduocanliast.add(duocanliast.get(i));
                                // Each match adds two entries, so a size of 2 means exactly one
                                // fresh pair. If the combined entry already exists, the pair is
                                // cleared from matchduocanliast and the method returns with no
                                // count or adapter update.
                                if (matchduocanliast.size() == 2) {
                                    DeviceSearchData device1 = new DeviceSearchData();
                                    for (int j = 0; j < matchduocanliast.size(); j++) {
                                        // device1 receives both members of the pair in turn
                                        // through SetMtachDeviceInfo.
                                        device1.SetMtachDeviceInfo(matchduocanliast.get(j));
                                    }
                                    if (deviceSearchDataList.hasDevice(device1)) {
                                        matchduocanliast.clear();
                                        return;
                                    } else {
                                        deviceSearchDataList.addDevice(device1);
                                        deviceSearchDataList.removeDuocanDevice(device1);
                                        matchduocanliast.clear();
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // Devices with other prefixes are passed to the store and the list on every
                // advertisement, with no hasDevice check first.
                mDeviceStore.addDevice(leDevice);
                DeviceSearchData deviceSearchData = new DeviceSearchData();
                deviceSearchData.SetDeviceInfo(leDevice);
                deviceSearchDataList.addDevice(deviceSearchData);
            }
            // The count shown is the number of entries in deviceSearchDataList.mDeviceMap, not in
            // mDeviceStore.
            emptyText.setText("搜索到" + deviceSearchDataList.mDeviceMap.size() + "个设备");
            mDeviceStore.getDeviceCursor();
            // isUsable gates the refresh, so nothing is posted once the activity is no longer
            // usable.
            if (isUsable())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mySearchUnBindAdapter.notifyDataSetChanged();
                    }
                });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts scanning directly, with no permission check and no SCAN_PERIOD stop task, so this
        // scan runs until onPause or a stop call.
        mScanner.scanLeDevice(-1, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The result list and adapter are kept here; only the next scan resets them.
        delayHandler.removeCallbacksAndMessages(null);
        mScanner.scanLeDevice(-1, false);
        mDeviceStore.clear();
    }
}
