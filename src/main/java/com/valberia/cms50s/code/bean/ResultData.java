/*
 * Parcelable holder for one stored recording: a check code, a length, a start time, and two int
 * arrays of SpO2 and pulse-rate values, delivered through CommunicateCallback.onSuccess. The
 * Parcel constructor and writeToParcel must handle the fields in the same order, or values shift
 * into the wrong fields when the object crosses a Parcel.
 */
package com.valberia.cms50s.code.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能描述:持续数据
 */

public class ResultData implements Parcelable {

    private String checkCode;
    /**
     * Set on its own; nothing here keeps it equal to the length of spo2Data or prData.
     */
    private int length;
    private String startTime;
    private int[] spo2Data;
    private int[] prData;

    public ResultData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, int, string, int array, int array.
     * Changing one method without the other corrupts the rebuilt object.
     */
    public ResultData(Parcel in) {
        checkCode = in.readString();
        length = in.readInt();
        startTime = in.readString();
        // createIntArray gives back null when a null array was written, so either array can still
        // be null after unparcelling.
        spo2Data = in.createIntArray();
        prData = in.createIntArray();
    }

    /**
     * Android's Parcelable machinery looks up this static CREATOR field to rebuild instances and
     * typed arrays.
     */
    public static final Creator<ResultData> CREATOR = new Creator<ResultData>() {
        @Override
        public ResultData createFromParcel(Parcel in) {
            return new ResultData(in);
        }

        @Override
        public ResultData[] newArray(int size) {
            return new ResultData[size];
        }
    };

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int[] getSpo2Data() {
        return spo2Data;
    }

    public void setSpo2Data(int[] spo2Data) {
        this.spo2Data = spo2Data;
    }

    public int[] getPrData() {
        return prData;
    }

    public void setPrData(int[] prData) {
        this.prData = prData;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkCode);
        dest.writeInt(length);
        dest.writeString(startTime);
        dest.writeIntArray(spo2Data);
        dest.writeIntArray(prData);
    }
}
