/*
 * Holds one timestamped record with pulse and feature text and a list of data strings, as a
 * serializable object.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 心电详细数据
 */
public class NewDeviceECGDetailData implements Serializable {
	public long start_time; // 时间戳
	public String Pulse; // 心率
	public String Features;// 特征值
	public ArrayList<String> Data; // 心电数据字符串（json串）
}
