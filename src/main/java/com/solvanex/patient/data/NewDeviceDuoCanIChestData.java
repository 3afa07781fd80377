/*
 * Accumulates chest-sensor samples decoded from device byte frames into five parallel integer
 * lists, with a running sample count. Clear resets everything between recordings, and each call to
 * FromByteArray or GetData appends one sample to every list.
 */
package com.solvanex.patient.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NewDeviceDuoCanIChestData implements Serializable {
    public long start_time;
    public String DeviceCode; //设备编码,
    public String DeviceVersion; //固件版本号,
    public ArrayList<Integer> rr = new ArrayList<>();//呼吸率(unit:次/分钟),
    public ArrayList<Integer> sp = new ArrayList<>();//鼻腔气流(omys),
    public ArrayList<Integer> vi = new ArrayList<>();//胸腹呼吸运动(omys),
    public ArrayList<Integer> hr = new ArrayList<>();//心率(unit:次/分钟),
    public ArrayList<Integer> resp = new ArrayList<>();//血氧(unit:%),

    /**
     * Number of decoded samples. Each decode call adds one, so it matches the one entry that call
     * appends to each list.
     */
    public int count;

    public void Clear() {
        this.start_time = 0;
        this.DeviceCode = "";
        this.DeviceVersion = "";
        this.rr.clear();
        this.sp.clear();
        this.vi.clear();
        this.hr.clear();
        this.resp.clear();
        count = 0;
    }

    /**
     * Reads six bytes starting four past offset, in order hr, resp, a two-byte rr, sp and vi, each
     * masked to 0..255. The array needs at least offset + 10 bytes.
     */
    public void FromByteArray(byte[] sourceByte, int offset) {
        int offset1 = offset + 4;
        count += 1;
        hr.add(sourceByte[offset1++] & 0xff);
        resp.add(sourceByte[offset1++] & 0xff);

        // rr is a big-endian 16-bit value
        int temp = sourceByte[offset1++] & 0xff;
        // Example: the bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
        temp = temp * 256 + (sourceByte[offset1++] & 0xff);
        rr.add(temp);

        sp.add(sourceByte[offset1++] & 0xff);
        vi.add(sourceByte[offset1] & 0xff);
    }

    /**
     * Uses the same layout as FromByteArray with offset 0, reading fixed indices 4 to 9.
     */
    public void GetData(byte[] buffer) {
        count += 1;
        hr.add(buffer[4] & 0xff);
        resp.add(buffer[5] & 0xff);

        int temp = buffer[6] & 0xff;
        temp = temp * 256 + (buffer[7] & 0xff);
        rr.add(temp);

        sp.add(buffer[8] & 0xff);
        vi.add(buffer[9] & 0xff);

    }
}
