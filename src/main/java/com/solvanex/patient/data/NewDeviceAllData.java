/*
 * Serializable bundle with one slot per kind of device data. A slot that is never assigned stays
 * null. spos and spo2 share the type NewDeviceSpo2Data, and the seven DeviceDetailData slots share
 * one type.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewDeviceAllData implements Serializable{
	public String key;
	public NewDeviceBpwData BP;
    public NewDeviceDuoCanAllData dc;
    public NewDeviceECGData ecg;
    public NewDeviceFLPData flp;
    public NewDeviceXDTData xdt;
    public NewDeviceSP10Data plum;
    public NewDeviceSpo2Data spos;
    public NewDeviceSpo2Data spo2;

    public DeviceDetailData spo2Point;
    public DeviceDetailData move;
	public DeviceDetailData step;
	public DeviceDetailData stepDay;
	public DeviceDetailData pulsePoint;
	public DeviceDetailData pulse;
	public DeviceDetailData ecgPlus;

}
