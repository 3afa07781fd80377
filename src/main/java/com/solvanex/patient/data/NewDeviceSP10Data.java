package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.List;

/**
 * Unlike NewDeviceSpo2Data, calibration values here are strings, and Data is not initialised.
 */
public class NewDeviceSP10Data implements Serializable {
	public String did; // 设备ID
	public int deviceType;
	public String sn_name; // 开始标志：（固定）0x66 0x99
	public long start_time;// 开始时间
	public long end_time;// 结束时间
	public int element_num; // 数据长度
	public String verify; // CRC16校验码

	public String associate; // 待定
	public String spo2check; // 血氧校准值 %
	public String calibration_mpr;
	public String pulsecheck; // 脉率校准值 bpm
	public String deviceid;// 设备ID编号 String(16) ASCLL

	public NewPatientInfo PatientInfo;// 测量人信息

	public List<NewDeviceSP10Detail> Data;// 测量数据

	public long mStartCollectTime;// 开始测量时间
	public long mEndCollectTime;// 结束测量时间
}
