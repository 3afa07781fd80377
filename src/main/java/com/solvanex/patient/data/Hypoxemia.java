package com.solvanex.patient.data;

public class Hypoxemia {

	//最低血氧值
	public String minSpo2;
	//平均血氧
	public String avgSpo2;
	//低血氧阈值
	public String hypoxemiaAlarmValue;
	//低血氧次数
	public String hypoxemiaCount;
	//平均心率
	public String avgPR;
	//平均呼吸率
	public String avgRespiratoryRate;
	//最大温度
	public double maxTemp;

}
