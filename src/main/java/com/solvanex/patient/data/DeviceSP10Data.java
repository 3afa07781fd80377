/*
 * Holds a batch of DeviceDataJar records with device ids, verify text, data version, type, and
 * start and end times.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.List;

public class DeviceSP10Data implements Serializable{

	public String did;
	public String deviceid;
	public String verify;
	public String data_version;
	public List<DeviceDataJar> data;
	public int deviceType;
	public long start_time;
	public long end_time;

}
