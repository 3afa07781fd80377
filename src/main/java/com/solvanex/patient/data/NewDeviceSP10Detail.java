/*
 * One detail record: a timestamp, a flag string, a parameter block, data strings, and id, count
 * and check-code fields kept as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NewDeviceSP10Detail implements Serializable {
	public long start_time; //以UTC 时间戳
	public String BDT; // 常规布尔值参数
	public NewSP10ParamInfo Paraminfo;
	public ArrayList<String> Data; // 测量数据
	public String pid;// 测量人ID 定义
	public String element_num;
	public String verify; // CRC16校验码
}
