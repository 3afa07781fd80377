/*
 * One named result with value, unit, result label, color and trends as strings, plus a float odi4
 * and the ints ts and lsao2.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportData implements Serializable {
	public float odi4;
	public String name;
	public String unit;
	public String result; // low,high,normal
	public String result_color;
	public String value; // 默认两位小数
	public String trends;
	
	public int ts;
	public int lsao2;
}
