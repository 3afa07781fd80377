/*
 * Shows the devices found by a search in a RecyclerView, taking rows from the map inside
 * DeviceSearchDataList. Each lookup turns a position into a map key by copying the key set into a
 * list, so row order is the map's iteration order. The map should not change between getItemCount
 * and binding without a notify call. Each row gets a label and icon chosen from the device name.
 * The constructor's deviceType decides whether the action reads add or delete. In delete mode the
 * action view carries the device as its tag and calls the listener set through
 * setOnDeviceOperateListener. Item clicks go to a separate OnItemClickListener, which must be set
 * before rows are bound.
 */
package com.solvanex.patient.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceSearchDataList;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MySearchBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read only during binding; rows bound while it is null get no item click handler.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * 数据源
     */
    private DeviceSearchDataList searchDataList;
    /**
     * Click handler for the delete action. The clicked view's tag is that row's DeviceSearchData.
     */
    private View.OnClickListener mListener;

    /**
     * 2 显示添加，  1 显示删除和地址
     */
    private int mDeviceType;

    public void setOnDeviceOperateListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    // RecyclerView的子项点击监听器
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    private final LayoutInflater mInflator;

    private final Activity mActivity;

    public MySearchBindAdapter(Activity activity, DeviceSearchDataList searchDataList, int deviceType) {
        super();
        this.searchDataList = searchDataList;
        mInflator = activity.getLayoutInflater();
        mActivity = activity;

        mDeviceType = deviceType;
    }

    /**
     * 在这里创建的view会被包装成ViewHolder，并且缓存起来
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //在这里创建View和ViewHolder
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.device_list_item, null);
        return new MyViewHolder(itemView);
    }

    /**
     * 绑定数据
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only ever creates MyViewHolder, so this cast always holds.
        MyViewHolder viewHolder = (MyViewHolder) holder;
        onBindItemViewHolder(viewHolder, position);
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when the row was bound, not a fresh lookup at
                    // click time.
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }

    }

    /**
     * Caches the five widgets of a device_list_item row, looked up once per created holder.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView deviceAddress;
        TextView deviceName;
        TextView deviceId;
        TextView deviceOption;
        ImageView deviceIcon;

        public MyViewHolder(View itemView) {
            super(itemView);
            deviceAddress = itemView.findViewById(R.id.device_address);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceId = itemView.findViewById(R.id.device_id);
            deviceOption = itemView.findViewById(R.id.device_option);
            deviceIcon = itemView.findViewById(R.id.device_img);
        }
    }

    private void onBindItemViewHolder(MyViewHolder itemViewHolder, int position) {
        // The key list is rebuilt on every bind. Its index follows the key set's iteration order,
        // the same order getItem uses.
        List<String> keyList = new ArrayList<>();
        for (String keyStr : searchDataList.mDeviceMap.keySet()) {
            keyList.add(keyStr);
        }

        DeviceSearchData data = searchDataList.mDeviceMap.get(keyList.get(position));

        // This changes the shared DeviceSearchData itself, so later readers of the same object see
        // the sn as its address. For example, a blank address with sn "A1" becomes address "A1".
        if (StringUtils.isEmptyWithTrim(data.getAddress()) && StringUtils.isNotEmptyWithTrim(data.sn)) { //如果address为空，但sn不为空，以sn作为address
            data.setAddress(data.sn);
        }
        String deviceName = data.getName();
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = data.getName();
        }

        // A null or empty name clears the id text, so a recycled row does not keep the previous
        // device's name.
        if (deviceName != null && deviceName.length() > 0) {
            itemViewHolder.deviceId.setText(deviceName);
        } else {
            itemViewHolder.deviceId.setText("");
        }

        //根据设备名称 显示对应设备图标

        if (deviceName != null && deviceName.startsWith("SpO202")) {
            // Branches are tested top to bottom and the first match wins. Some test a prefix and
            // others test anywhere in the name, so a name containing both "PULM" and "Mi" takes
            // the "PULM" branch.
            itemViewHolder.deviceName.setText(R.string.device_1);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage1);
        } else if (deviceName != null && deviceName.startsWith("SpO209")) {
            itemViewHolder.deviceName.setText(R.string.device_2);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        } else if (deviceName != null && deviceName.contains("PULM")) { //微脉肺功能仪
            itemViewHolder.deviceName.setText(R.string.device_3);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimgge3);
        } else if (deviceName != null && deviceName.contains("Mi")) { //心电贴
            itemViewHolder.deviceName.setText(R.string.device_ecgtie);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.unlockdevicexindiantie);
        } else if (deviceName != null && deviceName.contains("700W")) { //飞利浦血压计
            itemViewHolder.deviceName.setText(R.string.device_philips);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.device_philips_130);
        } else if (deviceName != null && deviceName.contains("BPW")) { //健尔康血压计
            itemViewHolder.deviceName.setText(R.string.device_bpw);
            // This branch shows the address, passed through StringUtils.GetDeleteMaoHao, as the id
            // instead of the name.
            itemViewHolder.deviceId.setText(StringUtils.GetDeleteMaoHao(data.getAddress()));
            itemViewHolder.deviceIcon.setImageResource(R.drawable.device_bpw130);
        } else if (deviceName != null && deviceName.startsWith("SpO211")) { //PU50
            itemViewHolder.deviceName.setText(R.string.device_4);
            itemViewHolder.deviceIcon.setImageResource(R.drawable.device_50s);
            // Replaces "SpO211" with "PU" in the shown id, e.g. "SpO211ABC" becomes "PUABC".
            itemViewHolder.deviceId.setText(deviceName.replace("SpO211", "PU"));
        } else if (deviceName != null && deviceName.contains("DC")) { //多参数仪
            // A matched device takes precedence over the part-name checks below.
            if (data.ismatchDevices == 1) {//表示搜索到的多参数仪设备和绑定的设备sn匹配了
                itemViewHolder.deviceName.setText("DC");
                itemViewHolder.deviceId.setText(deviceName);
                itemViewHolder.deviceIcon.setImageResource(R.drawable.device_duocan);
            } else {
                if (deviceName.contains("Head")) {
                    itemViewHolder.deviceName.setText("HS");
                    itemViewHolder.deviceId.setText(deviceName);
                    itemViewHolder.deviceIcon.setImageResource(R.drawable.device_head);
                }

                // Both checks run, so a name containing both "Head" and "Chest" ends with the "CS"
                // label and the chest icon.
                if (deviceName.contains("Chest")) {
                    itemViewHolder.deviceName.setText("CS");
                    itemViewHolder.deviceId.setText(deviceName);
                    itemViewHolder.deviceIcon.setImageResource(R.drawable.device_chest);
                }
            }


        } else {
            // Unrecognized names get only the default icon; the label text is not set here.
            itemViewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        }

        // Only 1 and 2 are handled. In add mode no tag or listener is put on the action view.
        if (mDeviceType == 2) {
            itemViewHolder.deviceOption.setText(R.string.add);
        } else if (mDeviceType == 1) {
            itemViewHolder.deviceOption.setText(R.string.delete);
            itemViewHolder.deviceOption.setTag(data);
            itemViewHolder.deviceOption.setOnClickListener(mListener);

            itemViewHolder.deviceAddress.setText(data.getAddress());
            // DC devices hide the address line and all others show it.
            if (deviceName != null && deviceName.contains("DC")) {
                itemViewHolder.deviceAddress.setVisibility(View.GONE);
            } else {
                itemViewHolder.deviceAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the map size, which keeps every position in range for the key-list
        // lookups.
        return searchDataList.mDeviceMap.size();
    }

    /**
     * Finds the DeviceSearchData the same way binding does. An index outside 0 to size minus 1
     * throws.
     */
    public Object getItem(int i) {
        List<String> keyList = new ArrayList<>();
        for (String keyStr : searchDataList.mDeviceMap.keySet()) {
            keyList.add(keyStr);
        }

        return searchDataList.mDeviceMap.get(keyList.get(i));
    }

    public interface OnItemClickListener {  //RecyclerView的item点击的监听器
        void onItemClick(View view, int position);
    }


}
