/*
 * Binds scanned Bluetooth LE devices from an EasyObjectCursor into RecyclerView rows. Each row
 * shows the name, a label and icon chosen from the advertised name, the MAC address and an option
 * text. Binding runs from onBindViewHolder through onBindItemViewHolder, which reads the device at
 * the row position from the cursor. The mode passed to the constructor stays fixed for the
 * adapter's life and decides whether the option reads as add or delete. Only delete mode attaches
 * the listener given to setOnDeviceOperateListener, so that setter affects rows bound after it is
 * called, and row clicks go to an OnItemClickListener set before binding.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.utils.StringUtils;

import java.text.DecimalFormat;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconType;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconUtils;
import uk.co.alt236.bluetoothlelib.device.beacon.ibeacon.IBeaconDevice;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

public class LeDeviceListAdapter extends  BaseAbstractRecycleCursorAdapter<RecyclerView.ViewHolder>
{

	private final Activity mActivity;
	private final LayoutInflater mInflator;
	/**
	 * Fixed row mode, compared with Constants.DEVICE_TYPE_ADD (2) and DEVICE_TYPE_REMOVE (1); any
	 * other value leaves the option text untouched.
	 */
	private final int mDeviceType;
	/**
	 * Attached to a row's option view only in remove mode, with that row's device stored as the
	 * view tag for the listener to read.
	 */
	private View.OnClickListener mListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	private OnItemClickListener mOnItemClickListener;

	public  LeDeviceListAdapter(Activity activity,
								final EasyObjectCursor<BluetoothLeDevice> c) {
		// Defaults to mode 2, which is Constants.DEVICE_TYPE_ADD.
		this(activity, c, 2);
	}
	public  LeDeviceListAdapter(Activity activity,
								final EasyObjectCursor<BluetoothLeDevice> c,int type) {
		super(activity, c, 0);

		mInflator = activity.getLayoutInflater();
		mActivity = activity;
		mDeviceType=type;
	}

	public void  setOnDeviceOperateListener(View.OnClickListener listener)
	{
		mListener=listener;
	}

	@Override
	public EasyObjectCursor<BluetoothLeDevice> getCursor() {
		// The cast assumes the cursor handed to the super constructor is the EasyObjectCursor
		// passed in; its getItem supplies the device for each row.
		return (EasyObjectCursor<BluetoothLeDevice>)super.getCursor();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(mActivity).inflate(R.layout.device_list_item, null);
		MyViewHolder vh = new MyViewHolder(convertView);
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		onBindItemViewHolder((MyViewHolder) holder, position);
		// The position is captured at bind time, so the callback reports the row index as it was
		// when this holder was bound.
		if (mOnItemClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClick(v, position);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// The row count follows the cursor's count directly, with no extra header or footer rows.
		return getCursor().getCount();
	}

	/**
	 * All binding is done by the position-based overload above; this cursor-based overload binds
	 * nothing.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {

	}

	public interface OnItemClickListener
	{
		void onItemClick(View view, int position);
	}

	/**
	 * Holds the five views of device_list_item, looked up once per inflated row.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder{

		TextView deviceId;
		TextView deviceName;
		TextView deviceAddress;
		ImageView deviceIcon;
		TextView deviceOption;

		public MyViewHolder(View itemView) {
			super(itemView);
			deviceAddress = (TextView) itemView.findViewById(R.id.device_address);
			deviceName = (TextView) itemView.findViewById(R.id.device_name);
			deviceId = (TextView) itemView.findViewById(R.id.device_id);
			deviceOption = (TextView) itemView.findViewById(R.id.device_option);
			deviceIcon= (ImageView) itemView.findViewById(R.id.device_img);

		}
	}

	/**
	 * The second parameter is the row position and is used as the cursor index. The name falls
	 * back from getName to getDeviceName when empty.
	 */
	private void onBindItemViewHolder(MyViewHolder viewHolder,int viewType) {
		final BluetoothLeDevice device = getCursor().getItem(viewType);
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
		// Checks run in order and the first match wins. SpO202, SpO209 and SpO211 are prefix
		// tests, while PULM, Mi, 700W and BPW match anywhere, so a name like "BPW-Mi" takes the Mi
		// branch because Mi is tested earlier.
		if (deviceName!=null&&deviceName.startsWith("SpO202")){
			viewHolder.deviceName.setText(R.string.device_1);
			viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage1);
		}else if (deviceName!=null&&deviceName.startsWith("SpO209")){
			viewHolder.deviceName.setText(R.string.device_2);
			viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
		}else if (deviceName!=null&&deviceName.contains("PULM")){
			viewHolder.deviceName.setText(R.string.device_3);
			viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimgge3);
		}else if (deviceName!=null&&deviceName.contains("Mi")){
			viewHolder.deviceName.setText(R.string.device_ecgtie);
			viewHolder.deviceIcon.setImageResource(R.drawable.unlockdevicexindiantie);
		}else if (deviceName!=null&&deviceName.contains("700W")){
			viewHolder.deviceName.setText(R.string.device_philips);
			viewHolder.deviceIcon.setImageResource(R.drawable.device_philips_130);
		}else if (deviceName!=null&&deviceName.contains("BPW")){
			viewHolder.deviceName.setText(R.string.device_bpw);
			// The ID slot shows the address passed through StringUtils.GetDeleteMaoHao instead of
			// the name.
			viewHolder.deviceId.setText(StringUtils.GetDeleteMaoHao(device.getAddress()));
			viewHolder.deviceIcon.setImageResource(R.drawable.device_bpw130);
		}else if (deviceName!=null&&deviceName.startsWith("SpO211")){
			viewHolder.deviceName.setText(R.string.device_4);
			viewHolder.deviceIcon.setImageResource(R.drawable.device_50s);
			// Example: a name "SpO211A7" shows as "PUA7" in the ID slot.
			viewHolder.deviceId.setText(deviceName.replace("SpO211","PU"));
		}else {
			// Unmatched names only get the fallback icon; no label text is set here.
			viewHolder.deviceIcon.setImageResource(R.drawable.unlockdeviceimage2);
		}

		switch (mDeviceType) {
			case Constants.DEVICE_TYPE_ADD:
				viewHolder.deviceOption.setText(R.string.add);
				break;
			case Constants.DEVICE_TYPE_REMOVE:
					viewHolder.deviceOption.setText(R.string.delete);
					// The tag carries the device, so one shared listener can tell which row's
					// option was tapped.
					viewHolder.deviceOption.setTag(device);
					viewHolder.deviceOption.setOnClickListener(mListener);
				break;
		}




		// This runs after the name checks, so an iBeacon always ends with the watch icon, whatever
		// its name matched.
		if (BeaconUtils.getBeaconType(device) == BeaconType.IBEACON) {
			final IBeaconDevice iBeacon = new IBeaconDevice(device);
			final String accuracy = Constants.DOUBLE_TWO_DIGIT_ACCURACY
					.format(iBeacon.getAccuracy());

			viewHolder.deviceIcon.setImageResource(R.drawable.ic_device_watch);
		}
		final String rssiText = mActivity.getString(R.string.formatter_db, String.valueOf(rssi));
		final String averageRssiText = mActivity.getString(R.string.formatter_db, String.valueOf(device.getRunningAverageRssi()));
		viewHolder.deviceAddress.setText(	device.getAddress());
	}


	@Override
	public long getItemId(int position) {
		// Item IDs are plain positions, so they do not follow a device when the cursor's order
		// changes.
		return position;
	}

	/**
	 * DEVICE_TYPE_ADD matches the default that the two-argument constructor passes.
	 */
	static class Constants {
		public static final int DEVICE_TYPE_ADD = 2;
		public static final int DEVICE_TYPE_REMOVE = 1;
		public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
		public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");
	}
}
