/*
 * Holds one stream of device data as a string, with its length, element count, verify text, type,
 * and start and end times.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DeviceDetailData implements Serializable{
	public String did;
	public String deviceid;
	public String verify;
	public String data;
	public int data_len;
	public int deviceType;
	public int element_num;
	public long start_time;
	public long end_time;

}
