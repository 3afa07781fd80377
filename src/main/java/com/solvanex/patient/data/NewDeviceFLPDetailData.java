/*
 * One timestamped detail record with three lists and a device code. The lists start empty, and
 * their Object elements accept any value type.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 体位详细数据
 */
public class NewDeviceFLPDetailData implements Serializable {
	public String Time; // 时间戳
	public ArrayList<Object> SleepStageList = new ArrayList<Object>();// 测量数据
	public ArrayList<Object> PulseList = new ArrayList<Object>();// 测量数据
	public ArrayList<Object> Spo2List = new ArrayList<Object>();// 测量数据
	public String DeviceCode;
}
