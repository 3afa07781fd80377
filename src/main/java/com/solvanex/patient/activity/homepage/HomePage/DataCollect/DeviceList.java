/*
 * Lists the devices stored on the phone, opens a detail screen for the one tapped, and lets the
 * user remove a device or move on to the search and history screens. On each resume, getMyDevices
 * reads the stored records through FileUtil and copies them into deviceDataList. It then rebuilds
 * deviceSearchDataList, the adapter's data, newest connection first, and initview switches between
 * the list and the search prompt. A tap goes to openDevice, which saves the record, checks
 * Bluetooth and chooses a screen by the device name's prefix. A confirmed delete goes to
 * unbindDevice, which deletes the file and reloads the list.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.MySearchBindAdapter;
import com.solvanex.patient.bluetooth.BluetoothLeDeviceStore;
import com.solvanex.patient.bluetooth.BluetoothUtils;
import com.solvanex.patient.data.Device.DeviceStatus;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.FileUtil;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

/**
 * 设备列表，查看，绑定设备，采集数据
 */
public class DeviceList extends BaseActivity implements MySearchBindAdapter.OnItemClickListener {

    /**
     * Title-bar and search views, looked up in findIDs; initData and setListener use them, so
     * findIDs has to run before either.
     */
    private ImageView bar_bottom_line, bar_left_image, bar_right_image, search_device;
    private BluetoothUtils mBluetoothUtils;
    private BluetoothLeDeviceStore mBondedDeviceStore;
    private MySearchBindAdapter mySearchBindAdapter;
    private RecyclerView recyclerView;
    private TextView bar_title;
    private DeviceApi mApi = new DeviceApi(this);
    private static final String TAG = "BLEScan";
    /**
     * Flat copy of the stored records, refilled by each getMyDevices and sent to the search screen
     * in onClick's bundle.
     */
    private ArrayList<DeviceSearchData> deviceDataList = new ArrayList<DeviceSearchData>();
    private RelativeLayout relativeLayout_device_search;
    /**
     * Fixed advertisement bytes given to each BluetoothLeDevice built in openDevice, since those
     * devices come from stored records rather than from a live scan.
     */
    private byte[] mScanRecord = new byte[]{0x02, 0x01, 0x06, 0x03, 0x02, 0x12, (byte) 0xFF, 0x0B, 0x09, (byte) 0x53, 0x70, 0x4F, 0x32, 0x30, 0x39, 0x30, 0x30, 0x30, 0x30,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};
    private boolean isUnBinding = false;
    /**
     * Fixed signal strength passed with mScanRecord; the SpO211 screen receives it as EXTRA_RSSI.
     */
    private int mRssi = -68;
    private Handler delayHandler = new Handler();
    /**
     * Set back to 0 on every onResume before the stored devices are reloaded.
     */
    private int start = 0;
    private int limit = 20;
    private int size = 0;
    /**
     * Device record store: openDevice saves by sn, unbindDevice deletes by address, and
     * getMyDevices reads every record through getFile, which can return null.
     */
    FileUtil fileUtil = new FileUtil(DeviceList.this);
    private TextView cacheDataText;
    private ProgressBar loading;
    private RelativeLayout rl_loading;
    private ArrayList<DeviceData> arrayList = new ArrayList<DeviceData>();
    /**
     * The adapter holds this object, so the list only changes on screen after it is changed and
     * notifyDataSetChanged is called.
     */
    private DeviceSearchDataList deviceSearchDataList = new DeviceSearchDataList();
    private String deviceID = "";

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_datacollect);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void findIDs() {
        bar_title = (TextView) findViewById(R.id.bar_title);
        bar_bottom_line = (ImageView) findViewById(R.id.bar_bottom_line);
        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
        bar_right_image = (ImageView) findViewById(R.id.bar_right_image);
        search_device = (ImageView) findViewById(R.id.search_device);
        relativeLayout_device_search = (RelativeLayout) findViewById(R.id.rl_serachdevice);
        cacheDataText = (TextView) findViewById(R.id.submit_id);
        mBondedDeviceStore = new BluetoothLeDeviceStore(false);
        // The adapter gets deviceSearchDataList itself, so later clears and refills in
        // initBindedDevices show up on the next notify.
        mySearchBindAdapter = new MySearchBindAdapter(DeviceList.this, deviceSearchDataList, 1);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(mySearchBindAdapter);
        loading = (ProgressBar) findViewById(R.id.loading);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        // On API 23 and later the spinner uses the loading_api23 drawable; earlier versions keep
        // the default from the layout.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable);
        }


    }


    @Override
    protected void onStart() {
        super.onStart();
        // Counts the entries in the preferences file named after the user's mobile number and
        // shows the history shortcut only when there is at least one; this local size hides the
        // field of the same name.
        int size = this.getSharedPreferences(Preferences.getUserInfo().mobile, Context.MODE_PRIVATE).getAll().size();
        if (size <= 0) {
            cacheDataText.setVisibility(View.GONE);
        } else {
            cacheDataText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * 判断页面显示
     */
    public void initview() {
        // The search prompt is shown only when the adapter has no items, so the screen never has
        // an empty list and the prompt showing together.
        if (mySearchBindAdapter.getItemCount() > 0) {
            hideView(R.id.rl_serachdevice);
        } else {
            showView(R.id.rl_serachdevice);
        }
    }

    @Override
    public void initData() {
        bar_title.setText(getResources().getString(R.string.device_list));
        bar_bottom_line.setVisibility(View.VISIBLE);
        bar_right_image.setVisibility(View.VISIBLE);
        mBluetoothUtils = new BluetoothUtils(this);
        // Starts with the loading overlay hidden; it is only shown while the BPW status request is
        // running.
        hideLoading();
    }

    @Override
    public void setListener() {
        bar_left_image.setOnClickListener(this);
        bar_right_image.setOnClickListener(this);
        search_device.setOnClickListener(this);
        mySearchBindAdapter.setOnDeviceOperateListener(new OnDeleteDeviceListener());
        cacheDataText.setOnClickListener(this);
        mySearchBindAdapter.setOnItemClickListener(this);
    }

    /**
     * Does nothing for a null record. The record is saved under its sn before Bluetooth is
     * checked, so it is written even when the method then returns early.
     */
    private void openDevice(DeviceSearchData deviceData) {
        if (deviceData == null) return;
        DeviceData mDeviceData = new DeviceData();
        mDeviceData.SetDeviceDataInfo(deviceData);
        fileUtil.saveFile(JsonUtils.toJson(mDeviceData), mDeviceData.sn);
        // With Bluetooth off, the user is only asked to turn it on and no screen opens; they have
        // to tap the device again.
        if (!mBluetoothUtils.isBluetoothOn()) {
            mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
        } else {
            String name = deviceData.getName();
            if (TextUtils.isEmpty(name))
                name = deviceData.getName();
            if (TextUtils.isEmpty(name))
                return;

            BluetoothLeDevice addDevice = null;

            // For every name except DC ones, the stored sn is used as the MAC address for
            // getRemoteDevice, which throws IllegalArgumentException for an address that is not
            // valid.
            if (!name.startsWith("DC")) {
                BluetoothDevice device = mBluetoothUtils.getBluetoothAdapter().getRemoteDevice(deviceData.sn);
                addDevice = new BluetoothLeDevice(device, mRssi, mScanRecord, System.currentTimeMillis(), deviceData.sn, deviceData.name);
            }

            // SpO202 devices are split by Bluetooth type: type 2 (DEVICE_TYPE_LE) opens the BLE
            // screen, and any other type opens the classic screen.
            if (name.startsWith("SpO202")) {
                if (addDevice.getDevice().getType() == 2) {
                    Intent intent = new Intent(DeviceList.this, DeviceDetail4SSPPlusBLEActivity.class);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                    intent.putExtra("EXTRA_device_name", name);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeviceList.this, DeviceDetail4SSPPlusActivity.class);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                    intent.putExtra("EXTRA_device_name", name);
                    startActivity(intent);
                }
            } else if (name.startsWith("SpO209")) {
                // BLE screens open only when the phone supports Bluetooth LE; otherwise a notice
                // is shown and nothing opens.
                if (!mBluetoothUtils.isBluetoothLeSupported()) {
                    showInfoNotify(R.string.bluetooth_ble_notsupported);
                    return;
                }
                Intent intent = new Intent(this, DeviceDetail4LeActivity.class);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                intent.putExtra("EXTRA_device_name", name);
                startActivity(intent);
            } else if (name.startsWith("PULM")) {
                Intent intent = new Intent(DeviceList.this, DeviceDetailSP10Activity.class);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                intent.putExtra("EXTRA_device_name", name);
                startActivity(intent);
            } else if (name.startsWith("Mi")) {
                // The Mi screen gets only the stored address as sn and no BluetoothDevice.
                Intent intent = new Intent(DeviceList.this, ECGTieActivity.class);
                intent.putExtra("sn", deviceData.getAddress());
                startActivity(intent);
            } else if (name.startsWith("700W")) {
                Intent intent = new Intent(DeviceList.this, DeviceDetail4PhilipsActivity.class);
                intent.putExtra("sn", deviceData.getAddress());
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                intent.putExtra("EXTRA_device_name", name);
                intent.putExtra("DEVICE_NAME", name);
                intent.putExtra("DEVICE_ADDRESS", deviceData.getAddress());
                startActivity(intent);
            } else if (name.startsWith("BPW")) {
                // BPW devices open only after the server confirms the device status, so the
                // loading overlay covers the request.
                showLoading();
                BluetoothDevice device = mBluetoothUtils.getBluetoothAdapter().getRemoteDevice(deviceData.sn);
                // Built again here and kept in a final local so the response callback can use it
                // after openDevice has returned.
                final BluetoothLeDevice finalAddDevice = new BluetoothLeDevice(device, mRssi, mScanRecord, System.currentTimeMillis(), deviceData.sn, deviceData.name);
                // The device name and the address, passed through StringUtils.GetDeleteMaoHao,
                // identify the device for the status request.
                mApi.getMyDeviceStatus(deviceData.getName(), StringUtils.GetDeleteMaoHao(deviceData.getAddress()), new BaseVolley.ResponseListener<DeviceStatus>() {
                    @Override
                    public void onErrorResponse(VolleyError result) {
                        // A network error only hides the overlay; no screen opens and no message
                        // appears.
                        hideLoading();
                    }

                    @Override
                    public void onResponse(Result<DeviceStatus> result) {
                        hideLoading();
                        if (result.isSuccess()) {
                            if (result.data != null) {
                                // Only status_id 1 opens the BPW screen; any other status shows
                                // the not-activated toast. A failed result or null data does
                                // nothing beyond hiding the overlay.
                                if (result.data.status_id == 1) {
                                    Intent intent = new Intent(DeviceList.this, DeviceDetail4BPWActivity.class);
                                    intent.putExtra("sn", deviceData.getAddress());
                                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, finalAddDevice.getDevice());
                                    intent.putExtra("EXTRA_device_name", deviceData.getName());
                                    intent.putExtra("DEVICE_NAME", deviceData.getName());
                                    intent.putExtra("DEVICE_ADDRESS", deviceData.getAddress());
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(context, "该设备未激活", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            } else if (name.startsWith("SpO211")) {
                if (!mBluetoothUtils.isBluetoothLeSupported()) {
                    showInfoNotify(R.string.bluetooth_ble_notsupported);
                    return;
                }
                Intent intent = new Intent(DeviceList.this, DeviceDetail50SActivity.class);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
                // The scan record and RSSI sent here are the fixed mScanRecord and mRssi values,
                // not measured ones.
                intent.putExtra("extra_record", addDevice.getScanRecord());
                intent.putExtra(BluetoothDevice.EXTRA_RSSI, addDevice.getRssi());
                intent.putExtra("EXTRA_device_name", name);
                startActivity(intent);
            } else if (name.startsWith("DC")) {
                // DC names have no BluetoothLeDevice, so the DeviceSearchData record itself goes
                // under EXTRA_DEVICE, with the address as sn.
                Intent mIntent = new Intent(DeviceList.this, DeviceDetail4DuoCanActivity.class);
                mIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceData);
                mIntent.putExtra("sn", deviceData.getAddress());
                mIntent.putExtra("EXTRA_device_name", name);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Deletes the stored file keyed by the address, removes the record from the adapter data, then
     * reloads from storage so the list matches what is still saved.
     */
    private void unbindDevice(DeviceSearchData deviceData) {
        deviceData.getName();
        String address = deviceData.getAddress();
        fileUtil.deletefile(address);
        deviceSearchDataList.removeDevice(deviceData);
        mySearchBindAdapter.notifyDataSetChanged();
        getMyDevices();
        initview();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Opens the record at the tapped position; openDevice ignores a null item.
        openDevice((DeviceSearchData) mySearchBindAdapter.getItem(position));

    }

    private void getMyDevices() {
        deviceDataList.clear();
        // When getFile returns null, only deviceDataList is cleared, and the adapter's list and
        // the search prompt keep their previous state.
        if (fileUtil.getFile() != null) {
            for (int i = 0; i < fileUtil.getFile().length; i++) {
                deviceDataList.add(fileUtil.getFile()[i]);
            }
            initBindedDevices(fileUtil.getFile());
        }
    }

    /**
     * Rebuilds the adapter's data from the stored records, then orders it by lastestconnectTime.
     */
    private void initBindedDevices(DeviceSearchData[] bladelist) {
        deviceSearchDataList.Clear();
        for (DeviceSearchData info : bladelist) {
            // A record that addDevice rejects with an exception is skipped, and the rest are still
            // added.
            try {
                deviceSearchDataList.addDevice(info);
            } catch (Exception e) {
            }
        }

        // Most recently connected devices first
        List<Map.Entry<String, DeviceSearchData>> mapList = new ArrayList<>(deviceSearchDataList.mDeviceMap.entrySet());
        Collections.sort(mapList, new Comparator<Map.Entry<String, DeviceSearchData>>() {
            public int compare(Map.Entry<String, DeviceSearchData> o1, Map.Entry<String, DeviceSearchData> o2) {
                // dif is o2 minus o1, so a newer o2 sorts first. For example, o1 at 100 and o2 at
                // 300 gives dif 200, compare returns 1, and o1 goes after o2.
                long dif = o2.getValue().lastestconnectTime - o1.getValue().lastestconnectTime;
                return Long.compare(dif, 0);
            }
        });
        // The map is emptied and refilled from the sorted entries, so its keys and values stay the
        // same and only the order of insertion changes.
        deviceSearchDataList.mDeviceMap.clear();
        for (Map.Entry<String, DeviceSearchData> entry : mapList) {
            deviceSearchDataList.mDeviceMap.put(entry.getKey(), entry.getValue());
        }

        // The adapter is always notified, including when no devices remain. initview then switches
        // between the list and the search prompt.
        mySearchBindAdapter.notifyDataSetChanged();
        initview();
    }

    @Override
    public void onClick(View v) {
        // The bundle carries the current deviceDataList. Only the search screen started from
        // bar_right_image or search_device uses it.
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", deviceDataList);
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bar_right_image:
            case R.id.search_device:
                startActivity(new Intent(this, DeviceSearchActivity.class).putExtras(bundle));
                break;
            case R.id.submit_id:
                // History opens only with a network connection; without one, a failure notice is
                // shown.
                if (Utils.isNetworkConnected(DeviceList.this)) {
                    startActivity(new Intent(this, HistoryDataActivity.class));
                } else {
                    showFailureNotify(R.string.network_error);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that devices added on the search screen, or changed on a
        // detail screen, appear when the user comes back.
        start = 0;
        getMyDevices();

    }

    public void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the container; showLoading sets the spinner visible again each time, so this is
     * enough.
     */
    public void hideLoading() {
        rl_loading.setVisibility(View.GONE);
    }

    /**
     * Handles delete clicks from the adapter and asks for confirmation before unbindDevice runs.
     */
    private class OnDeleteDeviceListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // The clicked view's tag is expected to hold the DeviceSearchData to remove; without a
            // tag, the click is ignored.
            final DeviceSearchData deviceData = (DeviceSearchData) v.getTag();
            if (deviceData == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
            builder.setTitle("确定删除此设备");
            // Confirming closes the dialog and then unbinds; cancelling or dismissing leaves the
            // device in place.
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    unbindDevice(deviceData);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            AlertDialog ad = builder.create();
            ad.show();
        }
    }
}
