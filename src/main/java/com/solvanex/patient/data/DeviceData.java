/*
 * Describes a bound device: identity, hardware addresses, type codes, connection times and, for
 * paired devices, the head, chest and other companion names and addresses. SetDeviceDataInfo
 * copies a scan result into it and derives deviceType from the name prefix. SaveLastestContectTime
 * refreshes the last-connect timestamp. isEmpty treats a record without a did as unbound.
 */
package com.solvanex.patient.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceData implements Serializable{

	/**
	 * Numeric type codes; TYPE_KT_3 has the value 17, the same value SetDeviceDataInfo assigns for
	 * the DEVICE_3_NAME_PREFIX branch.
	 */
	public static final int TYPE_KT_1 = 1;
	public static final int TYPE_KT_2 = 2;
	public static final int TYPE_KT_3 = 17;

	public static final int TYPE_SP10 = 3;
	/**
	 * DEVICE_NAME_PREFIX is the shared start of the three numbered SpO2 prefixes below it.
	 */
	public static final String DEVICE_NAME_PREFIX = "SpO2"; // 血氧仪设备名称
	public static final String DEVICE_1_NAME_PREFIX = "SpO202"; // 血氧仪设备名称
	public static final String DEVICE_2_NAME_PREFIX = "SpO209"; // 血氧仪设备名称
	public static final String DEVICE_3_NAME_PREFIX = "SpO211"; // 血氧仪设备名称
	public static final String DEVICE_BPW="";
	public static final String DEVICE_NAME_XIAOFEI="PULM";
	public static final String DEVICE_NAME_PHILIPS="";//飞利蒲除颤仪
	public static final String DEVICE_NAME_ECGTIE="";  //单导贴片
	public static final String NEW_DEVICE_3_NAME_PREFIX = "";
	public static final String DEVICE_DUOCAN="";   //多参
	public static final String DEVICE_DUOCANHEAD="";
	public static final String DEVICE_DUOCANCHEST="";


	public String did;
	public String sn; // 设备序列号
	public String name; // 设备名称
	public String address; // 设备硬件地址
	public byte[] data;
	public int status = 0; // 最近一次绑定设备状态
	public DeviceType type;
	public DeviceState state;
	public int deviceType;
	public long startTime;
	public long endtTime;
	public long lastestconnectTime;

	public String chestname;  //胸贴名字
	public String chestaddress; //胸贴地址
	public String headName; //智能头名字
	public String headaddress;  //智能头地址
    public String otherName;
    public String otheraddress;
	public int ismatchDevices;   //  0 表示 并没有同时连接的设备  1表示是匹配在一起的设备

	public String macAddress;

	public String deviceBrand;
	/**
	 * Gson maps register_time to registerTime.
	 */
	@SerializedName("register_time")
	public long registerTime;
	

	/**
	 * Uses TextUtils.isEmpty, so both a null and an empty did count as empty.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(did);
	}
	/**
	 * Copies the scan result's fields and sets sn and address from the same address. It fixes
	 * deviceBrand to 1 and stamps the connect time with System.currentTimeMillis.
	 */
	public void SetDeviceDataInfo(DeviceSearchData deviceData) {
		name=deviceData.getName();
		sn=deviceData.getAddress();
		address=deviceData.getAddress();
		deviceBrand="1";
		lastestconnectTime=System.currentTimeMillis();
		otheraddress=deviceData.otheraddress;
		otherName=deviceData.otherName;
		chestaddress=deviceData.chestaddress;
		chestname=deviceData.chestname;
		headaddress=deviceData.headaddress;
		headName=deviceData.headName;
		ismatchDevices=deviceData.ismatchDevices;
        // Prefixes are tested in order and the first match wins, so a name starting with PULM gets
        // 11; name must be non-null because startsWith is called on it.
        if(name.startsWith(DEVICE_NAME_XIAOFEI)){
            deviceType=11;
        }else if(name.startsWith(DEVICE_BPW)){
              deviceType=14;
        }else if(name.startsWith(DEVICE_NAME_ECGTIE)){
           deviceType=15;
        }else if(name.startsWith(DEVICE_NAME_PHILIPS)){
			deviceType=16;
		}else if(name.startsWith(DEVICE_3_NAME_PREFIX)){
			deviceType=17;
		}else if(name.startsWith(DEVICE_DUOCAN)){
			deviceType=18;
		}
		else {
        	// In the final branch, a SpO202 prefix gives 1 and any other name gives 2.
        	if (name.startsWith(DEVICE_1_NAME_PREFIX)) {
        		deviceType=1;
			} else {
        		deviceType=2;
			}

		}
	}

	/**
	 * Stamps the current wall-clock time in milliseconds.
	 */
	public void SaveLastestContectTime() {
		lastestconnectTime=System.currentTimeMillis();
	}
}
