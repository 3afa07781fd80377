/*
 * Shows a patient's service summary: report counts from the server, a line chart of ODI values,
 * and a horizontal list of bound devices read from local storage. initData starts both server
 * requests and sets up the list and chart, and onResume reloads the bound devices every time the
 * screen returns. Tapping a device saves it, requires Bluetooth to be on, and opens a detail
 * activity chosen by the prefix of the device name. Other taps open related pages. The loading
 * overlay is shown only while the activation check for "BPW" devices is running.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4BPWActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4LeActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4PhilipsActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4SSPPlusActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail50SActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetailSP10Activity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceSearchActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.ECGTieActivity;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.MainServiceReport;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.OdiData;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceReport;
import com.solvanex.patient.activity.homepage.HomePage.adapter.MyServiceBindAdapter;
import com.solvanex.patient.bluetooth.BluetoothUtils;
import com.solvanex.patient.data.Device.DeviceStatus;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.fragment.BaseFragment;
import com.solvanex.patient.fragment.MyReportActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.FileUtil;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.DynamicLineChartManager;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

public class HealthFragment extends BaseFragment implements View.OnClickListener, MyServiceBindAdapter.OnItemClickListener {

    private RelativeLayout rl_personinfo, rl_servicehistory,rl_chufang;
    private LinearLayout ll_report;
    private TextView tv_adddevice;
    private TextView tv_normalcount, tv_positivecount, tv_lightcount, tv_midcount, tv_severecount, tv_count;
    private RecyclerView recyclerView;
    private LineChart lineChart;
    private ProgressBar loading;
    private RelativeLayout rl_loading;
    private DeviceApi mApi = new DeviceApi(getActivity());
    private BaseVolley volley;
    private ServiceReport serviceReport = new ServiceReport();
    private MainServiceReport mainServiceReport = new MainServiceReport();
    /**
     * Copy of the stored devices, refilled by getMyDevices; it reaches the device search page as
     * the "device" extra.
     */
    private ArrayList<DeviceSearchData> deviceDataList = new ArrayList<>();
    private BluetoothUtils mBluetoothUtils;
    FileUtil fileUtil;
    private MyServiceBindAdapter mySearchBindAdapter;
    /**
     * Backs mySearchBindAdapter; initBindedDevices clears and refills it in place, so the adapter
     * keeps the same reference.
     */
    private DeviceSearchDataList deviceSearchDataList = new DeviceSearchDataList();
    /**
     * Scan record and signal strength given to each BluetoothLeDevice that openDevice builds from
     * a saved device; the 50S page receives both as extras.
     */
    private byte[] mScanRecord = new byte[]{
            0X02, 0X01, 0X06,
            0X03, 0X02, 0X12, (byte) 0XFF,
            0X0B, 0X09, 0X53, 0X70, 0X4F, 0X32, 0X30, 0X39, 0X30, 0X30, 0X30, 0X30,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
    private int mRssi = -68;

    DynamicLineChartManager dynamicLineChartManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = getLayoutInflater().inflate(R.layout.fragment_health, container, false);
        // Order matters: initData and setListener use views bound here, and setListener needs the
        // adapter created in initData.
        initView(view);
        initData();
        setListener();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void initView(View view) {
        rl_personinfo = (RelativeLayout) view.findViewById(R.id.rl_personinfo);
        rl_servicehistory = (RelativeLayout) view.findViewById(R.id.rl_servicehistory);
        rl_chufang = (RelativeLayout) view.findViewById(R.id.rl_chufang);
        ll_report = (LinearLayout) view.findViewById(R.id.ll_report);
        tv_adddevice = (TextView) view.findViewById(R.id.tv_adddevice);
        tv_normalcount = (TextView) view.findViewById(R.id.tv_normalcount);
        tv_positivecount = (TextView) view.findViewById(R.id.tv_positivecount);
        tv_lightcount = (TextView) view.findViewById(R.id.tv_lightcount);
        tv_midcount = (TextView) view.findViewById(R.id.tv_midcount);
        tv_severecount = (TextView) view.findViewById(R.id.tv_severecount);
        tv_count = (TextView) view.findViewById(R.id.tv_count);
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        lineChart = (LineChart) view.findViewById(R.id.linechart);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
        // From API 23 up, the progress bar's spinner is replaced with a dedicated drawable.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable draw = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(draw);
        }
    }

    public void initData() {
        // The overlay starts hidden; only the BPW activation check in openDevice shows it.
        hideLoading();
        volley = BaseVolley.getInstance(getActivity());
        fileUtil = new FileUtil(getActivity());
        // The adapter reads deviceSearchDataList directly, so a refill shows up once
        // notifyDataSetChanged is called.
        mySearchBindAdapter = new MyServiceBindAdapter(getActivity(), deviceSearchDataList, 1);
        // Both requests report back through listeners that write into views already bound by
        // initView.
        getSerViceData();
        getOdiData();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mySearchBindAdapter);
        mBluetoothUtils = new BluetoothUtils(getActivity());
        dynamicLineChartManager = new DynamicLineChartManager(lineChart, "", getResources().getColor(R.color.templow), getResources().getColor(R.color.grey_light));
        dynamicLineChartManager.setYAxis(10);
    }

    /**
     * Rebuilds both device lists from local storage. If getFile returns null, deviceDataList ends
     * up empty but the adapter's list keeps its old contents.
     */
    private void getMyDevices() {
        deviceDataList.clear();
        DeviceSearchData[] deviceSearchData;
        if (fileUtil.getFile() != null) {
            for (int i = 0; i < fileUtil.getFile().length; i++) {
                deviceDataList.add(fileUtil.getFile()[i]);
            }
            deviceSearchData = fileUtil.getFile();
            initBindedDevices(deviceSearchData);
        }
    }

    /**
     * Loads the saved devices into the adapter's map, newest connection first, then refreshes the
     * list.
     */
    private void initBindedDevices(DeviceSearchData[] deviceDatas) {
        deviceSearchDataList.Clear();
        for (int i = 0; i < deviceDatas.length; i++) {
            // An entry that throws is skipped, so one bad device does not stop the rest from
            // loading.
            try {
                deviceSearchDataList.addDevice(deviceDatas[i]);
            } catch (Exception e) {

            }
        }
        // Most recently connected devices first
        List<Map.Entry<String, DeviceSearchData>> list = new ArrayList<>(deviceSearchDataList.mDeviceMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, DeviceSearchData>>() {
            @Override
            public int compare(Map.Entry<String, DeviceSearchData> o1, Map.Entry<String, DeviceSearchData> o2) {
                // Descending by last connect time: with o1 at 2000 and o2 at 1000, the result is
                // 1000 - 2000 = -1000, so o1 sorts first.
                return (int) (o2.getValue().lastestconnectTime - o1.getValue().lastestconnectTime);
            }
        });
        // The map is emptied and the entries are put back in sorted order.
        deviceSearchDataList.mDeviceMap.clear();
        for (Map.Entry<String, DeviceSearchData> entry : list) {
            deviceSearchDataList.mDeviceMap.put(entry.getKey(), entry.getValue());
        }
        // An empty map never triggers a refresh, so the adapter is not notified when the list
        // becomes empty.
        if (deviceSearchDataList.mDeviceMap.size() != 0) {
            mySearchBindAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the first report in the list is shown. An empty list, a failed result or a network
     * error leaves the counters unchanged.
     */
    private void getSerViceData() {
        volley.getPaientAllReport(new BaseVolley.ResponseListener<MainServiceReport>() {
            @Override
            public void onResponse(Result<MainServiceReport> result) {
                if (result.isSuccess() && result.data != null) {
                    mainServiceReport = result.data;
                    if (mainServiceReport.list.length > 0) {
                        serviceReport = mainServiceReport.list[0];
                        // The positive figure is the sum of the three severity grades, for example
                        // light 2 + mid 1 + severe 1 = 4.
                        int positivecount = serviceReport.statis_lightcount + serviceReport.statis_midcount + serviceReport.statis_severecount;
                        tv_normalcount.setText(serviceReport.statis_normalcount + "");
                        tv_positivecount.setText(positivecount + "");
                        tv_lightcount.setText(serviceReport.statis_lightcount + "");
                        tv_midcount.setText(serviceReport.statis_midcount + "");
                        tv_severecount.setText(serviceReport.statis_severecount + "");
                        // The total also adds the normal count and the separate
                        // statis_positivecount field; for example 5 + 0 + 2 + 1 + 1 = 9, shown in
                        // the total label.
                        int count = serviceReport.statis_normalcount + serviceReport.statis_positivecount + serviceReport.statis_lightcount
                                + serviceReport.statis_midcount + serviceReport.statis_severecount;
                        tv_count.setText("总共" + count + "份");
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Plots the odi4 value of each returned entry, in response order. Errors are ignored and the
     * chart stays as it is.
     */
    private void getOdiData() {
        volley.getPaientOdi(new BaseVolley.ResponseListener<OdiData[]>() {
            @Override
            public void onResponse(Result<OdiData[]> result) {
                if (result.isSuccess() && result.data != null) {
                    ArrayList<Float> x = new ArrayList<>();
                    for (int i = 0; i < result.data.length; i++) {
                        x.add(Float.valueOf(result.data[i].odi4));
                    }
                    DrawLine(x);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public void setListener() {
        rl_personinfo.setOnClickListener(this);
        rl_servicehistory.setOnClickListener(this);
        rl_chufang.setOnClickListener(this);
        ll_report.setOnClickListener(this);
        tv_adddevice.setOnClickListener(this);
        mySearchBindAdapter.setOnItemClickListener(this);
    }

    /**
     * The bundle is built on every click, but only the add-device case passes it on. It carries
     * the stored devices and a Myservice flag of 1.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", deviceDataList);
        bundle.putInt("Myservice", 1);
        switch (v.getId()) {
            case R.id.rl_personinfo:
                Intent personinfo = new Intent(getActivity(), PersonInfoActivity.class);
                startActivity(personinfo);
                break;
            case R.id.rl_servicehistory:
                Intent serviceHistory = new Intent(getActivity(), ServiceHistoryActivity.class);
                startActivity(serviceHistory);
                break;
            case R.id.rl_chufang:
                Intent chufang = new Intent(getActivity(), ChuFangActivity.class);
                startActivity(chufang);
                break;
            case R.id.ll_report:
                Intent report = new Intent(getActivity(), MyReportActivity.class);
                startActivity(report);
                break;
            case R.id.tv_adddevice:
                Intent intent = new Intent(getActivity(), DeviceSearchActivity.class).putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter returns a plain object, so it is cast back to the saved device type.
        DeviceSearchData ds = (DeviceSearchData) mySearchBindAdapter.getItem(position);
        openDevice(ds);
    }

    /**
     * Null items are ignored.
     */
    private void openDevice(DeviceSearchData ds) {
        if (ds == null) {
            return;
        }
        DeviceData deviceData = new DeviceData();
        deviceData.SetDeviceDataInfo(ds);
        // The device is saved as JSON under its sn before the Bluetooth check, so it is stored
        // even when the function returns early below.
        fileUtil.saveFile(JsonUtils.toJson(deviceData), deviceData.sn);
        // If Bluetooth is off, the user is asked to enable it and nothing opens; the item has to
        // be tapped again.
        if (!mBluetoothUtils.isBluetoothOn()) {
            mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
            return;
        }

        String name = ds.getName();
        if (TextUtils.isEmpty(name))
            name = ds.getName();
        // A device without a name cannot be routed, so it stops here.
        if (TextUtils.isEmpty(name))
            return;
        BluetoothLeDevice addDevice = null;
        // Every non-"DC" device is wrapped as a BluetoothLeDevice, with sn used as the hardware
        // address for getRemoteDevice. A "DC" device leaves addDevice null and its branch does not
        // touch it.
        if (!name.startsWith("DC")) {
            BluetoothDevice device = mBluetoothUtils.getBluetoothAdapter().getRemoteDevice(ds.sn);
            addDevice = new BluetoothLeDevice(device, mRssi, mScanRecord,
                    System.currentTimeMillis(), ds.sn, ds.name);
        }
        // Prefixes are tested top to bottom and the first match wins. For example, "SpO209A" fails
        // "SpO202" and then matches "SpO209". A name matching no prefix opens nothing, although it
        // has already been saved.
        if (name.startsWith("SpO202")) {
            Intent i = new Intent(getActivity(), DeviceDetail4SSPPlusActivity.class);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
            i.putExtra("EXTRA_device_name", name);
            startActivity(i);
        } else if (name.startsWith("SpO209")) {
            // Only the SpO209 and SpO211 branches check for BLE support before opening.
            if (!mBluetoothUtils.isBluetoothLeSupported()) {
                Toast.makeText(getActivity(), R.string.bluetooth_ble_notsupported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(getActivity(),
                    DeviceDetail4LeActivity.class);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
            i.putExtra("EXTRA_device_name", name);
            startActivity(i);
        } else if (name.startsWith("PULM")) {
            Intent i = new Intent(getActivity(), DeviceDetailSP10Activity.class);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
            i.putExtra("EXTRA_device_name", name);
            startActivity(i);
        } else if (name.startsWith("Mi")) {
            // The ECG page gets only the device address, not a Bluetooth device.
            Intent i = new Intent(getActivity(), ECGTieActivity.class);
            i.putExtra("sn", ds.getAddress());
            startActivity(i);
        } else if (name.startsWith("700W")) {
            Intent intent = new Intent(getActivity(), DeviceDetail4PhilipsActivity.class);
            intent.putExtra("sn", ds.getAddress());
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
            intent.putExtra("EXTRA_device_name", name);
            intent.putExtra("DEVICE_NAME", name);
            intent.putExtra("DEVICE_ADDRESS", ds.getAddress());
            startActivity(intent);
        } else if (name.startsWith("BPW")) {
            // The overlay stays up until the status request answers, whether it succeeds or fails.
            showLoading();
            BluetoothDevice device = mBluetoothUtils.getBluetoothAdapter().getRemoteDevice(ds.sn);
            final BluetoothLeDevice finalAddDevice = new BluetoothLeDevice(device, mRssi, mScanRecord,
                    System.currentTimeMillis(), ds.sn, ds.name);
            // Only open the device page if the server reports the device as activated
            mApi.getMyDeviceStatus(ds.getName(), StringUtils.GetDeleteMaoHao(ds.getAddress()),
                    new BaseVolley.ResponseListener<DeviceStatus>() {
                        @Override
                        public void onResponse(Result<DeviceStatus> result) {
                            hideLoading();
                            if (result.isSuccess() && result.data != null) {
                                // A status_id of 1 opens the BPW page, and any other value shows a
                                // toast. A failed or empty result only hides the overlay.
                                if (result.data.status_id == 1) {
                                    Intent intent = new Intent(getActivity(), DeviceDetail4BPWActivity.class);
                                    intent.putExtra("sn", ds.getAddress());
                                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, finalAddDevice.getDevice());
                                    intent.putExtra("EXTRA_device_name", ds.getName());
                                    intent.putExtra("DEVICE_NAME", ds.getName());
                                    intent.putExtra("DEVICE_ADDRESS", ds.getAddress());
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), "该设备未激活", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoading();
                        }
                    });
        } else if (name.startsWith("SpO211")) {
            if (!mBluetoothUtils.isBluetoothLeSupported()) {
                Toast.makeText(getActivity(), R.string.bluetooth_ble_notsupported,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // 50S
            Intent i = new Intent(getActivity(), DeviceDetail50SActivity.class);
            i.putExtra(BluetoothDevice.EXTRA_DEVICE, addDevice.getDevice());
            i.putExtra("extra_record", addDevice.getScanRecord());
            i.putExtra(BluetoothDevice.EXTRA_RSSI, addDevice.getRssi());
            i.putExtra("EXTRA_device_name", name);
            startActivity(i);
        } else if (name.startsWith("DC")) {
            Intent intent = new Intent(getActivity(), DeviceDetail4DuoCanActivity.class);
            // The saved device object itself is passed under the EXTRA_DEVICE key, not a
            // BluetoothDevice.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, ds);
            intent.putExtra("sn", ds.getAddress());
            intent.putExtra("EXTRA_device_name", name);
            startActivity(intent);
        }
    }

    /**
     * Appends each value to the chart in list order through addEntry.
     */
    public void DrawLine(ArrayList<Float> x) {
        for (int i = 0; i < x.size(); i++) {
            dynamicLineChartManager.addEntry(x.get(i), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here lets devices bound on the search page appear when the user comes back.
        getMyDevices();
    }

    public void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Only the container is hidden; the progress bar's own visibility is left visible, and
     * showLoading sets both again.
     */
    public void hideLoading() {
        rl_loading.setVisibility(View.GONE);
    }

}
