/*
 * Supplies ListView rows for scanned Bluetooth LE devices from an EasyObjectCursor. Each device is
 * marked as added or not by checking its address against a list of DeviceData records given at
 * construction. SimpleCursorAdapter is built with empty column and view arrays, so getView does
 * all binding itself: it reuses a tagged ViewHolder, picks a label and icon from the advertised
 * name, then sets the option view. The mode field is shared state that every getView call rewrites
 * from that membership check, so the type passed to the constructor holds only until the first row
 * binds. The operate listener reaches only rows whose address is in the list.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.solvanex.patient.R;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconType;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconUtils;
import uk.co.alt236.bluetoothlelib.device.beacon.ibeacon.IBeaconDevice;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

public class LeUnBindDeviceListAdapter extends SimpleCursorAdapter {

    private final Activity mActivity;
    private final LayoutInflater mInflator;
    /**
     * Not final because getView overwrites it for each row: 1 when the address is found in
     * deviceData, 2 otherwise.
     */
    private int mDeviceType;
    private View.OnClickListener mListener;
    /**
     * Held by reference and scanned on every getView, so it must be non-null, and changes show
     * when rows are next bound.
     */
    private List<DeviceData>deviceData;

    public LeUnBindDeviceListAdapter(Activity activity,
                                     final EasyObjectCursor<BluetoothLeDevice> c, List<DeviceData>data) {
        // Default mode 2 (DEVICE_TYPE_ADD), which getView replaces anyway.
        this(activity, c, 2,data);
    }
    public LeUnBindDeviceListAdapter(Activity activity,
                                     final EasyObjectCursor<BluetoothLeDevice> c, int type, List<DeviceData>data) {
        // With empty from and to arrays the base class maps no cursor columns; getView below fills
        // every view.
        super(activity, R.layout.device_list_item, c,
                new String[]{},
                new int[]{}, 0);

        mInflator = activity.getLayoutInflater();
        mActivity = activity;
        mDeviceType = type;
        deviceData=data;
    }

    public void  setOnDeviceOperateListener(View.OnClickListener listener)
    {
        mListener=listener;
    }

    @Override
    public EasyObjectCursor<BluetoothLeDevice> getCursor() {
        return (EasyObjectCursor<BluetoothLeDevice>) super.getCursor();
    }

    @Override
    public BluetoothLeDevice getItem(final int position) {
        // Returns the device object at the position rather than a raw cursor row.
        return getCursor().getItem(position);
    }

    @Override
    public View getView(final int i, View convertView, final ViewGroup viewGroup) {
        // General ListView optimization code.
        ViewHolder viewHolder;
        // A new row inflates the layout and stores its ViewHolder as the view tag, and a recycled
        // row reads it back. Views set below therefore keep text from earlier rows unless
        // overwritten.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.device_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.deviceId = (TextView) convertView.findViewById(R.id.device_id);
            viewHolder.deviceOption = (TextView) convertView.findViewById(R.id.device_option);
            viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        final BluetoothLeDevice device = getCursor().getItem(i);
        // The name falls back to getDeviceName when getName is empty. The result can still be
        // null, which each branch below tests.
        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName))
        {
            deviceName=device.getDeviceName();
        }
        final double rssi = device.getRssi();


        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.deviceId.setText(deviceName);
        } else {
            viewHolder.deviceId.setText("");
        }
        // The first match wins. Here SpO202, SpO209, Mi, 700W, BPW and SpO211 are all prefix
        // tests, and only PULM is matched anywhere in the name.
        if (deviceName!=null&&deviceName.startsWith("SpO202")){
            viewHolder.deviceName.setText(R.string.device_1);
            viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage1);
        }else if (deviceName!=null&&deviceName.startsWith("SpO209")){
            viewHolder.deviceName.setText(R.string.device_2);
            viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        }else if (deviceName!=null&&deviceName.contains("PULM")){
            viewHolder.deviceName.setText(R.string.device_3);
            viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimgge3);
        }else if (deviceName!=null&&deviceName.startsWith("Mi")){
            viewHolder.deviceName.setText(R.string.device_ecgtie);
            viewHolder.deviceIcon.setImageResource(R.drawable.unlockdevicexindiantie);
        }else if (deviceName!=null&&deviceName.startsWith("700W")){
            viewHolder.deviceName.setText(R.string.device_philips);
            viewHolder.deviceIcon.setImageResource(R.drawable.device_philips_130);
        }else if (deviceName!=null&&deviceName.startsWith("BPW")){
            viewHolder.deviceName.setText(R.string.device_bpw);
            // BPW rows show the address passed through StringUtils.GetDeleteMaoHao in the ID slot,
            // replacing the name set above.
            viewHolder.deviceId.setText(StringUtils.GetDeleteMaoHao(device.getAddress()));
            viewHolder.deviceIcon.setImageResource(R.drawable.device_bpw130);
        }else if (deviceName!=null&&deviceName.startsWith("SpO211")){
            viewHolder.deviceName.setText(R.string.device_4);
            viewHolder.deviceIcon.setImageResource(R.drawable.device_50s);
            // Example: a name "SpO211X9" is shown as "PUX9".
            viewHolder.deviceId.setText(deviceName.replace("SpO211","PU"));
        }else {
            viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
        }

        boolean isExist=false;
        // The address is compared with equals against each DeviceData.sn, so it must be non-null;
        // the loop stops at the first match.
        String sn=device.getAddress();
        //判断是否含有该设备
        for (int j=0;j<deviceData.size();j++){
            if (sn.equals(deviceData.get(j).sn)) {
                isExist=true;
                break;
            }
        }

        // Example: if deviceData holds a record whose sn equals this address, the mode becomes 1
        // and the row shows the fixed added label. An empty list makes every row mode 2.
        if (isExist!=false){
            mDeviceType =1;
        }else {
            mDeviceType =2;
        }

        switch (mDeviceType) {
            case Constants.DEVICE_TYPE_ADD:
                viewHolder.deviceOption.setText(R.string.add);
                // Clearing the listener, the clickable flag and the tag keeps a recycled view from
                // carrying over the handler and device of an added row bound earlier.
                viewHolder.deviceOption.setOnClickListener(null);
                viewHolder.deviceOption.setClickable(false);
                viewHolder.deviceOption.setTag(null);
                break;
            case Constants.DEVICE_TYPE_REMOVE:
                viewHolder.deviceOption.setText("已添加");
                // Only added devices get the listener and tag; rows bound as not added have both
                // cleared.
                viewHolder.deviceOption.setOnClickListener(mListener);
                viewHolder.deviceOption.setTag(device);
                break;
        }

        // Checked last, so an iBeacon always shows the watch icon regardless of its name.
        if (BeaconUtils.getBeaconType(device) == BeaconType.IBEACON) {
            final IBeaconDevice iBeacon = new IBeaconDevice(device);
            final String accuracy = Constants.DOUBLE_TWO_DIGIT_ACCURACY
                    .format(iBeacon.getAccuracy());

            viewHolder.deviceIcon.setImageResource(R.drawable.ic_device_watch);
        }
        final String rssiText = mActivity.getString(R.string.formatter_db, String.valueOf(rssi));
        final String averageRssiText = mActivity.getString(R.string.formatter_db, String.valueOf(device.getRunningAverageRssi()));
        // The address slot always shows the raw address, even for BPW rows whose ID slot shows the
        // changed form.
        viewHolder.deviceAddress.setText(	device.getAddress());

        return convertView;
    }


    @Override
    public long getItemId(int position) {
        // IDs are positions, so they do not follow a device when the cursor's order changes.
        return position;
    }

    /**
     * A plain holder for the five device_list_item views, stored as the row's tag.
     */
    static class ViewHolder {
        TextView deviceId;
        TextView deviceName;
        TextView deviceAddress;
        ImageView deviceIcon;
        TextView deviceOption;
    }

    /**
     * Same codes as in LeDeviceListAdapter, and here they are chosen per row: 2 means not added, 1
     * means added.
     */
    static class Constants {
        public static final int DEVICE_TYPE_ADD = 2;
        public static final int DEVICE_TYPE_REMOVE = 1;
        public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");
    }
}
