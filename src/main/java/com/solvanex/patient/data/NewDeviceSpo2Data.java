package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 血氧
 */
public class NewDeviceSpo2Data implements Serializable {
	/**
	 * Calibration values are ints here; Data holds raw integer samples and may be null.
	 */
	public String did; // 设备ID
	public int deviceType;
	public String sn_name; // 开始标志：（固定）0x66 0x99
	public long start_time;// 开始时间
	public int element_num; // 数据长度
	public String deviceid;// 设备ID编号 String(16) ASCLL
	public String version;
	public int associate; // 待定
	public int spo2check; // 血氧校准值 %
	public int pulsecheck; // 脉率校准值 bpm
	public String calibration_mpr;
	public String verify; // CRC16校验码

	public NewPatientInfo PatientInfo; // 测量人信息

	public ArrayList<Integer> Data;// 测量数据

	public long mStartCollectTime;// 开始测量时间
	public long mEndCollectTime;// 结束测量时间
}
