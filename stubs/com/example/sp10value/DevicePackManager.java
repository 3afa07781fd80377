/*
 * Stand-in, written for this project, for the SP10 spirometer maker's library (not in the tree and
 * served by no registry): it reads the spirometer's answers as they come over the serial link, in
 * chunks of any size, and tells the caller with the codes that DeviceDetailSP10Activity switches on
 * what has come; the tests read go to mDeviceDataJarsList. Only the members the screen calls.
 *
 * Frames, both ways: 0xA5, the command, the payload's length (2 bytes, low first), the payload, and
 * the low byte of the sum of the command, length and payload bytes. The spirometer answers a
 * command with the command | 0x80; numbers are little-endian, values in hundredths (litres, L/s,
 * seconds) unless said otherwise.
 */
package com.example.sp10value;

import cn.com.valberia.jar.cases.Sp10DataJar;
import cn.com.valberia.jar.cases.Sp10ParamInfo;
import cn.com.valberia.jar.cases.Sp10PatientInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DevicePackManager {
    static final int HEAD = 0xA5;
    static final int DATE = 0x01;
    static final int TIME = 0x02;
    static final int REQUEST_DATA = 0x03;
    static final int CODE = 0x04;
    static final int DELETE_DATA = 0x05;
    /** A stored test, sent after the count (the answer to REQUEST_DATA). */
    static final int TEST = 0x90;
    /** The flow curve's sampling interval, in milliseconds. */
    private static final int SAMPLE_MS = 10;

    public List<Sp10DataJar> mDeviceDataJarsList = new ArrayList<Sp10DataJar>();
    private byte[] mBuffer = new byte[0];
    private int mCount;

    /**
     * Takes a chunk from the link and returns what its complete frames told: 7 date set, 3 time set,
     * 2 no tests stored, 1 all stored tests received, 70 the check code matched (the tests may be
     * deleted), 5 deleted, 6 delete failed, -1 a command refused; 0 when nothing is complete yet.
     */
    public int arrangeMessage(byte[] data, int len) {
        int old = mBuffer.length;
        mBuffer = Arrays.copyOf(mBuffer, old + len);
        System.arraycopy(data, 0, mBuffer, old, len);
        int result = 0;
        int at = 0;
        while (true) {
            while (at < mBuffer.length && (mBuffer[at] & 0xFF) != HEAD) {
                at++;
            }
            if (mBuffer.length - at < 5) {
                break;
            }
            int length = u16(mBuffer, at + 2);
            if (mBuffer.length - at < length + 5) {
                break;
            }
            int sum = 0;
            for (int i = at + 1; i < at + 4 + length; i++) {
                sum += mBuffer[i];
            }
            if ((byte) sum != mBuffer[at + 4 + length]) {
                at++; // not a frame: look for the next head
                continue;
            }
            int code = answer(mBuffer[at + 1] & 0xFF, Arrays.copyOfRange(mBuffer, at + 4, at + 4 + length));
            if (code != 0) {
                result = code;
            }
            at += length + 5;
        }
        mBuffer = Arrays.copyOfRange(mBuffer, at, mBuffer.length);
        return result;
    }

    private int answer(int command, byte[] payload) {
        switch (command) {
            case DATE | 0x80:
                return payload[0] == 0 ? 7 : -1;
            case TIME | 0x80:
                return payload[0] == 0 ? 3 : -1;
            case REQUEST_DATA | 0x80:
                mDeviceDataJarsList.clear();
                mCount = payload[0] & 0xFF;
                return mCount == 0 ? 2 : 0;
            case TEST:
                mDeviceDataJarsList.add(test(payload));
                return mDeviceDataJarsList.size() == mCount ? 1 : 0;
            case CODE | 0x80:
                return payload[0] == 0 ? 70 : -1;
            case DELETE_DATA | 0x80:
                return payload[0] == 0 ? 5 : 6;
        }
        return 0;
    }

    /**
     * One test: its number (2 bytes), year (two digits), month, day, hour, minute, second, flags
     * (bit 0 medication, bit 1 smoker), the standard; FVC, FEV1, PEF, FEF25, FEF75, FEF25-75, FEF50,
     * FET, EV, EOTV, PEFT (2 bytes each); the count of samples (2 bytes) and the samples (signed, 2
     * bytes each).
     */
    private static Sp10DataJar test(byte[] p) {
        Sp10DataJar jar = new Sp10DataJar();
        Sp10PatientInfo patient = new Sp10PatientInfo();
        patient.mCaseID = u16(p, 0);
        patient.mYear = p[2];
        patient.mMonth = p[3];
        patient.mDay = p[4];
        patient.mHour = p[5];
        patient.mMin = p[6];
        patient.mSecond = p[7];
        patient.mMedication = (p[8] & 1) != 0;
        patient.mSmoke = (p[8] & 2) != 0;
        patient.mStandard = p[9] & 0xFF;
        jar.mPatientInfo = patient;
        Sp10ParamInfo param = new Sp10ParamInfo();
        param.mFVC = u16(p, 10) / 100.0;
        param.mFEV1 = u16(p, 12) / 100.0;
        param.mPEF = u16(p, 14) / 100.0;
        param.mFEF25 = u16(p, 16) / 100.0;
        param.mFEF75 = u16(p, 18) / 100.0;
        param.mFEF2575 = u16(p, 20) / 100.0;
        param.mFEF50 = u16(p, 22) / 100.0;
        param.mFET = u16(p, 24) / 100.0;
        param.mEV = u16(p, 26) / 100.0;
        param.mEOTV = u16(p, 28) / 100.0;
        param.mPEFT = u16(p, 30) / 100.0;
        param.mLength = u16(p, 32);
        jar.mParamInfo = param;
        int n = param.mLength;
        jar.mData = new int[n];
        jar.mPtVolume = new double[n];
        jar.mPtTime = new double[n];
        jar.mPtRate = new double[n];
        long area = 0; // in 0.01 L/s times SAMPLE_MS
        for (int i = 0; i < n; i++) {
            int flow = (short) u16(p, 34 + 2 * i);
            area += flow;
            jar.mData[i] = flow;
            jar.mPtRate[i] = flow / 100.0;
            jar.mPtTime[i] = i * SAMPLE_MS / 1000.0;
            jar.mPtVolume[i] = area * SAMPLE_MS / 100000.0;
        }
        return jar;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /** A frame of the command with the payload's bytes. */
    static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        int sum = command + payload.length + (payload.length >> 8);
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            sum += frame[4 + i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
