/*
 * Lists devices found by a search in a ListView, labelling each row from its device name and
 * marking it either add or already added. Rows come from the map in DeviceSearchDataList, found by
 * copying its key set into a list and indexing it, so order follows the map's iteration order.
 * Each row is checked separately: its address is compared with the sn of every entry in
 * deviceData. Only already-added rows carry the device as the action tag and call the listener set
 * with setOnDeviceOperateListener.
 */
package com.solvanex.patient.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MySearchUnBindAdapter extends BaseAdapter {

    /**
     * 已添加的设备列表
     */
    private List<DeviceSearchData> deviceData;
    private final LayoutInflater mInflator;

    /**
     * 2 显示添加，  1 显示已添加
     */
    private int mDeviceType;

    private DeviceSearchDataList searchDataList;

    /**
     * Handler for the action view of already-added rows. It receives the DeviceSearchData as the
     * view's tag.
     */
    private View.OnClickListener mListener;

    public void setOnDeviceOperateListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    public MySearchUnBindAdapter(Activity activity, DeviceSearchDataList searchDataList, int deviceType, List<DeviceSearchData> deviceData) {
        super();
        mInflator = activity.getLayoutInflater();
        mDeviceType = deviceType;
        this.searchDataList = searchDataList;

        this.deviceData = deviceData;
    }

    @Override
    public int getCount() {
        return searchDataList.mDeviceMap.size();
    }

    /**
     * Uses the same key-list lookup as getView. An index outside 0 to size minus 1 throws.
     */
    @Override
    public Object getItem(int i) {
        List<String> keyList = new ArrayList<>();
        for (String keyStr : searchDataList.mDeviceMap.keySet()) {
            keyList.add(keyStr);
        }

        return searchDataList.mDeviceMap.get(keyList.get(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // 通过ViewHolder绑定UI控件
        ViewHolder holder = null;
        // A new view is inflated and its five widgets are stored in a ViewHolder tag. Recycled
        // views read them back instead.
        if (view == null) {
            // 使用自定义的item布局
            view = mInflator.inflate(R.layout.device_list_item, null);
            holder = new ViewHolder();
            holder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
            holder.deviceName = (TextView) view.findViewById(R.id.device_name);
            holder.deviceId = (TextView) view.findViewById(R.id.device_id);
            holder.deviceOption = (TextView) view.findViewById(R.id.device_option);

            holder.deviceIcon = (ImageView) view.findViewById(R.id.device_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //         获取设备的实体类对象
        List<String> keyList = new ArrayList<>();
        // Rebuilt on every call. The index follows the key set's iteration order, which matches
        // what getItem sees.
        for (String keyStr : searchDataList.mDeviceMap.keySet()) {
            keyList.add(keyStr);
        }

        DeviceSearchData bluetoothDevice = searchDataList.mDeviceMap.get(keyList.get(i));

        //        获取设备名称
        String deviceName = bluetoothDevice.getName();

        if (TextUtils.isEmpty(deviceName)) {
            deviceName = bluetoothDevice.getName();
        }

        // Clearing the id text when the name is missing keeps a recycled row from showing the
        // previous device's name.
        if (deviceName != null && deviceName.length() > 0) {
            holder.deviceId.setText(deviceName);
        } else {
            holder.deviceId.setText("");
        }

        //设置地址
        holder.deviceAddress.setText(bluetoothDevice.getAddress());

        //根据设备名称 显示对应设备图标

        if (deviceName != null && deviceName.startsWith("SpO202")) {
            // Uses the same first-match order as MySearchBindAdapter, except that the "Mi",
            // "700W", "BPW" and "DC" checks here test only the start of the name. So "XBPW" falls
            // through to the default icon here.
            holder.deviceName.setText(R.string.device_1);
            holder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage1);
        } else if (deviceName != null && deviceName.startsWith("SpO209")) {
            holder.deviceName.setText(R.string.device_2);
            holder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        } else if (deviceName != null && deviceName.contains("PULM")) { //微脉肺功能仪
            holder.deviceName.setText(R.string.device_3);
            holder.deviceIcon.setImageResource(R.drawable.unlockdeviceimgge3);
        } else if (deviceName != null && deviceName.startsWith("Mi")) { //心电贴
            holder.deviceName.setText(R.string.device_ecgtie);
            holder.deviceIcon.setImageResource(R.drawable.unlockdevicexindiantie);
        } else if (deviceName != null && deviceName.startsWith("700W")) { //飞利浦血压计
            holder.deviceName.setText(R.string.device_philips);
            holder.deviceIcon.setImageResource(R.drawable.device_philips_130);
        } else if (deviceName != null && deviceName.startsWith("BPW")) { //健尔康血压计
            holder.deviceName.setText(R.string.device_bpw);
            // Shows the address, passed through StringUtils.GetDeleteMaoHao, in place of the name.
            holder.deviceId.setText(StringUtils.GetDeleteMaoHao(bluetoothDevice.getAddress()));
            holder.deviceIcon.setImageResource(R.drawable.device_bpw130);
        } else if (deviceName != null && deviceName.startsWith("SpO211")) { //PU50
            holder.deviceName.setText(R.string.device_4);
            holder.deviceIcon.setImageResource(R.drawable.device_50s);
            // For example, "SpO211ABC" is shown as "PUABC".
            holder.deviceId.setText(deviceName.replace("SpO211", "PU"));
        } else if (deviceName != null && deviceName.startsWith("DC")) { //多参数仪
            // A matched device takes precedence over the part checks. Otherwise "Chest" is applied
            // after "Head" and wins when the name has both.
            if (bluetoothDevice.ismatchDevices == 1) {//表示搜索到的多参数仪设备和绑定的设备sn匹配了
                holder.deviceName.setText("DC");
                holder.deviceId.setText(deviceName);
                holder.deviceIcon.setImageResource(R.drawable.device_duocan);
            } else {
                if (deviceName.contains("Head")) {
                    holder.deviceName.setText("HS");
                    holder.deviceId.setText(deviceName);
                    holder.deviceIcon.setImageResource(R.drawable.device_head);
                }

                if (deviceName.contains("Chest")) {
                    holder.deviceName.setText("CS");
                    holder.deviceId.setText(deviceName);
                    holder.deviceIcon.setImageResource(R.drawable.device_chest);
                }
            }


        } else {
            // Unrecognized names get only the default icon; the label text is not set here.
            holder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        }


        //            设置地址
        final String deviceAddress = bluetoothDevice.getAddress();
        holder.deviceAddress.setText(deviceAddress);
        //设置设备操作类型

        if (deviceName != null && deviceName.startsWith("DC")) { //多参数仪
            // DC devices hide the address line. Every other row sets it visible again, since the
            // view may be recycled.
            holder.deviceAddress.setVisibility(View.GONE);
        } else {
            holder.deviceAddress.setVisibility(View.VISIBLE);
        }

        // For example, address "AA:BB" matches an entry whose sn is "AA:BB". The comparison uses
        // equals, so case and separators must match exactly, and a blank address never matches.
        boolean isHave = false;
        if (deviceData != null) {
            for (int ii = 0; ii < deviceData.size(); ii++) {
                if (StringUtils.isNotEmptyWithTrim(deviceAddress)) {
                    if (deviceAddress.equals(deviceData.get(ii).sn)) {
                        isHave = true;
                        break;
                    }
                }
            }
        }
        if (isHave) {
            // The field is overwritten on each call, so the constructor's deviceType is replaced
            // by the first getView. Here it only carries this row's result to the branch below.
            mDeviceType = 1;
        } else {
            mDeviceType = 2;
        }

        // For "add", the listener and tag from an earlier "already added" row are cleared on a
        // recycled view.
        if (mDeviceType == 2) {
            holder.deviceOption.setText(R.string.add);
            holder.deviceOption.setOnClickListener(null);
            holder.deviceOption.setClickable(false);
            holder.deviceOption.setTag(null);
        } else if (mDeviceType == 1) {
            // Already-added rows hand the device to the listener through the view tag.
            holder.deviceOption.setText("已添加");
            holder.deviceOption.setOnClickListener(mListener);
            holder.deviceOption.setTag(bluetoothDevice);
        }

        return view;
    }

    /**
     * Caches the five widgets of one device_list_item row.
     */
    static class ViewHolder {
        TextView deviceAddress;
        TextView deviceName;
        TextView deviceId;
        TextView deviceOption;
        ImageView deviceIcon;
    }
}
