package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 心电
 */
public class NewDeviceXDTData implements Serializable {
	/**
	 * size is a double and Data holds JSON strings.
	 */
	public String sn_name; // 开始标志：66 55 EA
	public int deviceType;
	public String devicename;
	public String verify; // CRC16校验码
	public ArrayList<String> Data; // 心电数据字符串（json串）
	public String filename; // 文件原始名称
	// 数据长度
	public double size;
	public long start_time; // 时间戳
	public long end_time; // 时间戳
	public NewPatientInfo PatientInfo; // 测量人信息
}
