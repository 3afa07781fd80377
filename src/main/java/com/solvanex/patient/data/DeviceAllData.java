/*
 * Collects a set of device readings: comments, one DeviceDetailData per stream (SpO2, pulse and
 * their point forms, steps, ECG, movement) and a DeviceSP10Data for plum.
 */
package com.solvanex.patient.data;

public class DeviceAllData {

	public String comments;

	public DeviceDetailData spo2;

	public DeviceDetailData spo2Point;

	public DeviceDetailData pulse;

	public DeviceDetailData pulsePoint;

	public DeviceDetailData step;

	public DeviceDetailData stepDay;

	public DeviceDetailData ecg;

	public DeviceDetailData ecgPlus;

	public DeviceSP10Data plum;

	public DeviceDetailData move;

}
