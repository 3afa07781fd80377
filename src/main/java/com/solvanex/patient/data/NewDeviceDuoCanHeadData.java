/*
 * Accumulates a series of readings in eight parallel lists, adding one entry to every list per
 * frame, with count tracking how many frames were added. GetData and FromByteArray each append one
 * frame, and Clear resets everything to empty.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NewDeviceDuoCanHeadData implements Serializable{
	public long start_time;
	public String DeviceCode;
	public String DeviceVersion;
	public ArrayList<Integer> spo2 = new ArrayList<Integer>();
	public ArrayList<Integer> pr = new ArrayList<Integer>();
	public ArrayList<Integer> rr = new ArrayList<Integer>();
	public ArrayList<Integer> sp = new ArrayList<Integer>();
	public ArrayList<Integer> pi = new ArrayList<Integer>();
	public ArrayList<Integer> temp = new ArrayList<Integer>();
	public ArrayList<Integer> sd = new ArrayList<Integer>();
	public ArrayList<Integer> vi = new ArrayList<Integer>();
	public int count;

	public NewDeviceDuoCanHeadData(){

	}
	/**
	 * DeviceCode and DeviceVersion become empty strings rather than null.
	 */
	public void Clear() {
		start_time = 0;
		DeviceCode = "";
		DeviceVersion = "";
		spo2.clear();
		pr.clear();
		rr.clear();
		sp.clear();
		pi.clear();
		temp.clear();
		sd.clear();
		vi.clear();
		count = 0;
	}
	/**
	 * Reads fixed positions 4 to 12 of b. spo2, pr, sp, pi, temp, sd and vi each take one unsigned
	 * byte, and rr is a big-endian 16-bit value; for example, bytes 1 and 44 give 1*256+44 = 300.
	 * count is incremented before any read, so an array shorter than 13 bytes throws and leaves
	 * count and the lists out of step.
	 */
	public void GetData(byte[] b) {
		count++;
		spo2.add(b[4]&0xff);
		pr.add(b[5]&0xff);
		rr.add(((b[6]&0xff) * 256) + (b[7]&0xff));
		sp.add(b[8]&0xff);
		pi.add(b[9]&0xff);
		temp.add(b[10]&0xff );
		sd.add(b[11]&0xff);
		vi.add(b[12]&0xff);
	}
	/**
	 * Uses the same layout as GetData but shifted by i, so the frame spans datas[i+4] through
	 * datas[i+12].
	 */
	public void FromByteArray(byte[] datas, int i) {
		i += 4;
		count++;
		spo2.add(datas[i++]&0xFF);
		pr.add(datas[i++] & 0xFF);
		rr.add((datas[i++] & 0xFF) * 256 + (datas[i++] & 0xFF));
		sp.add(datas[i++] & 0xFF);
		pi.add(datas[i++] & 0xFF);
		temp.add(datas[i++] & 0xFF);
		sd.add(datas[i++] & 0xFF);
		vi.add(datas[i++] & 0xFF);
	}
}
