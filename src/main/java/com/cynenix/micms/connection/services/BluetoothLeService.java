/*
 * Android bound service that owns one BLE GATT connection and turns its callbacks into app-wide
 * broadcasts. ECG notifications are decoded by DataProgress, passed sample by sample through
 * RTECG, and pushed to registered IBLEWatcher objects. Callers call initialize, then connect.
 * After the connected broadcast they call discoverServices, and after the services-discovered
 * broadcast they enable notifications and write commands. Descriptor writes and characteristic
 * writes are serialized through two queues: the head is the request in flight, and it is removed
 * and the next one sent only from the matching completion callback. The write queue is created
 * only on a connected state change, so writes before that point have no queue.
 */
package com.cynenix.micms.connection.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.cynenix.micms.connection.filters.UuidAndBroadcastFilter;
import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.interfaces.IBLEWatched;
import com.cynenix.micms.interfaces.IBLEWatcher;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.mirhythm.algthm.RTECG;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service implements IBLEWatched {
	private final static String TAG = "BluetoothLeService";

	private List<IBLEWatcher> mWatcherList = new ArrayList<IBLEWatcher>();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private Queue<BluetoothGattCharacteristic> characteristicWriteQueue = null;
	private Queue<BluetoothGattCharacteristic> characteristicNotifyQueue = null;
	private boolean isNotificationShowing = false;
	/**
	 * Holds the lead-off state of the most recent ECG packet.
	 */
	private boolean isLeadOff;

	// 所有蓝牙相关回调方法
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Fresh queues on each connection drop requests left over from an earlier
					// link.
					characteristicNotifyQueue = new LinkedList<BluetoothGattCharacteristic>();
					characteristicWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
					Log.i(TAG, "Connected from GATT server:status=" + status + ",newState=" + newState);
					broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_CONNECTED");
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Releasing the GATT here means disconnect() only needs to request the
					// disconnect; cleanup happens when this callback confirms it.
					close();
					Log.i(TAG, "Disconnected from GATT server:status=" + status + ",newState=" + newState);
					broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_DISCONNECTED");
				} else if (newState == BluetoothProfile.STATE_CONNECTING) {
					Log.i(TAG, "connecting...status=" + status + ",newState=" + newState);
				}else{
					Log.i(TAG, "Disconnecting...status=" + status + ",newState=" + newState);
				}
			} else {
				Log.i(TAG, "BLE error: status=" + status + ",newState=" + newState);
				close();
				broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_DISCONNECTED");
			}
		}
		/**
		 * 发现远程的设备所有的服务列表，同时发送ACTION_GATT_SERVICES_DISCOVERED这条广播来通知处理后的结果。
		 * */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
		/**
		 * 读取远程设备的 characteristic属性后会触发这个回调来获得属性的内容。
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(characteristic);
			} else if(!UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(characteristic.getUuid())){
				broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_FAIL");
			}
		}
		/**
		 * 接收远程设备传递notification信息或者indication信息或者主动发送指令后收到传递的信息这个回调就会被触发。
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d("ble", "devlog107onCharacteristicChanged");
			broadcastUpdate(characteristic);
		}
		/**
		 * 远程蓝牙信号的RSSI值
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d("ble", "devlog105onReadRemoteRssi");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Intent intent = new Intent("com.cynenix.bluenrg.ACTION_GATT_RSSI");
				// The absolute value is sent, so an RSSI of -67 is broadcast as 67.
				intent.putExtra("devices_rssi", Math.abs(rssi));
				sendBroadcast(intent);
			} else {
				Log.d(TAG, "onReadRemoteRssi error: " + status);
			}
		}
		/**
		 * 描述符写入完成回调，继续设置队列中下一个characteristic的notification。
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The head is the descriptor whose write just finished; removing it lets the next
				// one be sent.
				characteristicNotifyQueue.remove();
				if (characteristicNotifyQueue.size() > 0)
					setCharacteristicNotification(characteristicNotifyQueue.element(), true);
				else {
					characteristicNotifyQueue.clear();
					broadcastUpdate("com.cynenix.bluenrg.ACTION_GATT_NOTIFYCATION_SETTED");
				}
			} else if (characteristicNotifyQueue.size() > 0) {
				setCharacteristicNotification(characteristicNotifyQueue.element(), true);
			}
		}

		/**
		 * 远程设备的写命令是否完成回调
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Same queue scheme as descriptor writes: remove the finished head, then send the
				// next; a failure resends the unchanged head.
				characteristicWriteQueue.remove();
				if (characteristicWriteQueue.size() > 0)
					mBluetoothGatt.writeCharacteristic(characteristicWriteQueue.element());
				else
					characteristicWriteQueue.clear();
			} else {
				if (characteristicWriteQueue.size() > 0)
					mBluetoothGatt.writeCharacteristic(characteristicWriteQueue.element());
			}
		}
	};

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
		final byte[] datas = characteristic.getValue();
		if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA.equals(characteristic.getUuid())) {
			// Byte 6 is read as the lead-off flag below, so at least 7 bytes are required.
			if (datas == null || datas.length < 7) {
				Log.w(TAG, "ECG packet too short: " + (datas == null ? 0 : datas.length));
				return;
			}
			List<Short> ecgWaves = DataProgress.toECGWaveDatas(datas);
			if(datas[6]!=0x00){
				isLeadOff = true;
			}else{
				isLeadOff = false;
			}
			// The second-to-last byte, taken unsigned (0..255), is forwarded to watchers as the
			// device's abnormality code.
			short abnormalCode = (short) (datas[datas.length-2]&0xFF);
			notifyWatchers(ecgWaves,isLeadOff,abnormalCode);
		} else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(characteristic.getUuid())) {
			Intent intent = new Intent("com.cynenix.bluenrg.ACTION_GATT_COMMAND_AVAILABLE");
			intent.putExtra("ble_commands_response", datas);
			sendBroadcast(intent);
		} else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA.equals(characteristic.getUuid())) {
			Intent intent = new Intent("com.cynenix.bluenrg.ACTION_GATT_STEP_AVAILABLE");
			intent.putExtra("ble_step_data", MathUtil.bytes2Int(datas));
			sendBroadcast(intent);
		} else if(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(characteristic.getUuid())){
			if (datas == null || datas.length < 1) {
				Log.w(TAG, "Battery level packet is empty");
				return;
			}
			Intent intent = new Intent("com.cynenix.bluenrg.ACTION_GATT_BATTARY_LEVEL");
			intent.putExtra("devices_battery_level", datas[0]);
			sendBroadcast(intent);
		} else if(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_MANUFACTURER_NAME.equals(characteristic.getUuid())||
				UuidAndBroadcastFilter.UUID_CHARACTERISTIC_SERIAL_NUMBER.equals(characteristic.getUuid())||
				UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HARDWARE_VERSION.equals(characteristic.getUuid())||
				UuidAndBroadcastFilter.UUID_CHARACTERISTIC_FIRMWARE_VERSION.equals(characteristic.getUuid())){
			Intent intent = new Intent("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_SUCCESS");
			intent.putExtra("device_info", datas);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		// The subclass hook runs before super.onCreate().
		backService();
		super.onCreate();
	}

	/**
	 * Hook called from onCreate; subclasses can override it.
	 * */
	public void backService() {

	}
	
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding releases the GATT connection outright.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * 在CONNET之前必须初始化蓝牙设配
	 * */
	public boolean initialize() {
		// The manager is fetched once, but the adapter is looked up again on every call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * 在连接成功后调用这个方法，通过这个方法来发送ACTION_GATT_SERVICES_DISCOVERED广播
	 * */
	public void discoverServices() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.discoverServices();
		}
	}

	/**
	 * 连接设备
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// Blocks the calling thread for 100 ms before the connection attempt.
		SystemClock.sleep(100);
		// autoConnect is true on API 24 and later and false below it.
		mBluetoothGatt = device.connectGatt(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * 断开连接
	 * */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		isNotificationShowing = false;
		mBluetoothGatt.disconnect();
	}

	/**
	 * 关闭当前链接过的Gatt
	 * */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * 读取当前设备的属性值
	 * */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean readRemoteRssi() {
		if (mBluetoothGatt == null) {
			return false;
		}
		return mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * 设置notification属性
	 * */
	public void setCharacteristicNotifications(Queue<BluetoothGattCharacteristic> characteristicNotifyQueue,
			boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Replaces the service's queue with the caller's; only the head is sent here, and
		// onDescriptorWrite sends the rest. The queue must not be empty, since element() throws on
		// an empty queue.
		this.characteristicNotifyQueue = characteristicNotifyQueue;
		setCharacteristicNotification(this.characteristicNotifyQueue.element(), enabled);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic currentCharacteristic, boolean enabled) {
		final int charaProp = currentCharacteristic.getProperties();
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mBluetoothGatt.setCharacteristicNotification(currentCharacteristic, enabled);
		}

		// Writing the enable or disable value to this descriptor is what makes the peripheral
		// start or stop sending updates; setCharacteristicNotification alone only affects local
		// delivery.
		BluetoothGattDescriptor descriptor = currentCharacteristic
				.getDescriptor(UuidAndBroadcastFilter.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		descriptor.setValue(
				enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * 写characteristic
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// Queues the write and issues the queue head, which is this characteristic only when the
		// queue was empty. The calling thread then sleeps 20 ms.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		characteristicWriteQueue.add(characteristic);
		mBluetoothGatt.writeCharacteristic(characteristicWriteQueue.element());
		SystemClock.sleep(20);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		BluetoothGattService ecgService = mBluetoothGatt.getService(UuidAndBroadcastFilter.UUID_SERVICE_DATA);
		BluetoothGattService batteryService = mBluetoothGatt.getService(UuidAndBroadcastFilter.UUID_SERVICE_BATTERY);
		BluetoothGattService deviceService = mBluetoothGatt.getService(UuidAndBroadcastFilter.UUID_SERVICE_DEVICE_INFO);
		// The list is all three services in a fixed order (ECG data, battery, device info) or
		// empty if any one is missing; null only when there is no GATT.
		if (ecgService != null && batteryService != null && deviceService != null) {
			services.add(ecgService);
			services.add(batteryService);
			services.add(deviceService);
			return services;
		}
		return services;
	}
	@Override
	public void onDestroy() {
		disconnect();
		isNotificationShowing = false;
		super.onDestroy();
	}

	@Override
	public void addWatcher(IBLEWatcher watcher) {
		boolean isContained = false;
		for (int i = 0; i < mWatcherList.size(); i++) {
			// Membership uses equals, so a watcher equal to one already registered is not added
			// twice.
			if (mWatcherList.get(i).equals(watcher)) {
				isContained = true;
			}
		}
		if (isContained == false) {
			mWatcherList.add(watcher);
		}
	}

	@Override
	public void removeWatcher(IBLEWatcher watcher) {
		if (mWatcherList != null && mWatcherList.contains(watcher)) {
			mWatcherList.remove(watcher);
		}
	}

	@Override
	public void removeAll() {
		if (mWatcherList != null) {
			mWatcherList.clear();
		}
	}

	@Override
	public void notifyWatchers(List<Short> filteredEcgData, boolean isLeadOff, short arithmiaCode) {
		// One-element arrays are reused for each sample. The method reads data[0] and
		// arithmiaType[0] after the RTECG calls, so whatever those calls write into the arrays
		// reaches the watchers.
		short[] data = new short[1];
		short arithmiaType[] = new short[1];
		for (int i = 0; i < filteredEcgData.size(); i++) {
			data[0] = filteredEcgData.get(i);
			RTECG.filter(data, 1);
			RTECG.diagnose(data, isLeadOff, arithmiaType);
			for (int j = 0; j < mWatcherList.size(); j++) {
				// Each watcher gets every sample along with the packet-level lead-off flag and the
				// device code, plus the per-sample type from arithmiaType.
				mWatcherList.get(j).update(data[0], arithmiaCode, isLeadOff, arithmiaType[0]);
			}
		}
	}
}
