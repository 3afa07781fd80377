/*
 * Describes a device found by a Bluetooth LE scan, filled from BluetoothLeDevice objects and
 * sorted by last connection time. A single device keeps its own name and address. A head-and-chest
 * pair joined through SetMtachDeviceInfo gets combined A&B name and address strings, with
 * ismatchDevices set to 1. Natural ordering puts the most recently connected device first.
 */
package com.solvanex.patient.data;

import androidx.annotation.NonNull;

import com.solvanex.patient.utils.StringUtils;

import java.io.Serializable;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

public class DeviceSearchData implements Serializable,Comparable<DeviceSearchData>{
	
	public String address;
	public String name;
	public String sn;
	public String deviceBrand;   
	public int deviceType;
	public String headaddress;  //智能头地址
	public String headName; //智能头名字
	public String chestaddress;  //胸贴地址
	public String chestname;  //胸贴名字
	public String otheraddress;
	public String otherName;
	public long lastestconnectTime;
	public int ismatchDevices;   //  0 表示 并没有同时连接的设备  1表示是匹配在一起的设备

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}
	public void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * 返回智能头硬件地址
	 */
	public String getHeadaddress() {
		return headaddress;
	}

	/**
	 * 设置智能头硬件地址
	 */
	public void setHeadaddress(String headaddress) {
		this.headaddress = headaddress;
	}


	/**
	 * 返回智能头名字
	 */
	public String getHeadName() {
		return headName;
	}
	/**
	 * 设置智能头名字
	 */
	public void setHeadName(String headName) {
		this.headName = headName;
	}

	public String getChestaddress() {
		return chestaddress;
	}

	public void setChestaddress(String chestaddress) {
		this.chestaddress = chestaddress;
	}

	public String getChestname() {
		return chestname;
	}

	public void setChestname(String chestname) {
		this.chestname = chestname;
	}

	public String getOtheraddress() {
		return otheraddress;
	}

	public void setOtheraddress(String otheraddress) {
		this.otheraddress = otheraddress;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	/**
	 * Exact, case-sensitive match against address; a null address throws NullPointerException, and
	 * a pair's combined address matches only the full A&B string.
	 */
	public boolean hasDevice(String brandAndSn) {
		if(address.equals(brandAndSn)){
			return true;
		}
		return false;
	}
	/**
	 * Each field is overwritten only when StringUtils.isNotEmptyWithTrim passes for the scanned
	 * value; otherwise the earlier value stays.
	 */
	public void SetDeviceInfo(BluetoothLeDevice deviceData) {

		if (StringUtils.isNotEmptyWithTrim(deviceData.getName()))
			name = deviceData.getName();
		if (StringUtils.isNotEmptyWithTrim(deviceData.getAddress()))
			address = deviceData.getAddress();
	}	
	/**
	 * Call once per device of the pair: a name containing Head fills the head fields, and any
	 * other name fills both the other and chest fields. The combined name and address are rebuilt
	 * on each call, so before the second call the missing half appears as the text null, as in
	 * A&null. The scanned name must be non-null.
	 */
	public void SetMtachDeviceInfo(BluetoothLeDevice deviceData) {
		if(deviceData.getName().contains("Head")){
			this.headaddress=deviceData.getAddress();
			this.headName=deviceData.getName();
		}else{
			this.otheraddress=deviceData.getAddress();
			this.otherName=deviceData.getName();
			this.chestname=deviceData.getName();
			this.chestaddress=deviceData.getAddress();
		}
		this.name=this.headName+"&"+this.chestname;
		this.address=this.headaddress+"&"+this.chestaddress;
		this.ismatchDevices=1;

	}
	/**
	 * Records the current time in milliseconds, which compareTo sorts on.
	 */
	public void setLastestconnectTime(){
		this.lastestconnectTime=System.currentTimeMillis();
	}

	@Override
	public int compareTo(@NonNull DeviceSearchData data) {
		// The arguments are swapped to give descending order: with this at 100 and data at 200,
		// Long.compare(200, 100) is positive, so this sorts after data.
		return Long.compare(data.lastestconnectTime, this.lastestconnectTime);
	}
}
