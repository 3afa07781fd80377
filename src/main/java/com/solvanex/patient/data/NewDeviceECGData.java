package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 心电
 */
public class NewDeviceECGData implements Serializable {
	/**
	 * Holds one ECG upload; Data may be null since it is not initialised here.
	 */
	public String did; // 设备ID
	public int deviceType;
	public String sn_name; // 开始标志：66 55 EA
	// 数据长度
	public int element_num;
	public NewPatientInfo PatientInfo; // 测量人信息
	public String verify; // CRC16校验码

	public long mStartCollectTime;// 开始测量时间
	public long mEndCollectTime;// 结束测量时间
	public ArrayList<NewDeviceECGDetailData> Data;// 测量数据
}
