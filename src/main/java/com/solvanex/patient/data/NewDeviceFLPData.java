/*
 * Groups one device recording's identity, patient info, detail records and collection times.
 * PatientInfo and Data are created empty, so they start out non-null.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 体位
 *
 */
public class NewDeviceFLPData implements Serializable {
    public String did; //设备ID,
    public long start_time; //开始时间,
    public int deviceType;
    public String sn_name; //设备名称,
	public String devicename;
    public NewPatientInfo PatientInfo = new NewPatientInfo(); // 测量人信息,

    public ArrayList<NewDeviceFLPDetailData> Data = new ArrayList<NewDeviceFLPDetailData>();

	public long mStartCollectTime;// 开始测量时间
	public long mEndCollectTime;// 结束测量时间
	public String sdk;
}
