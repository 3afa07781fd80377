/*
 * Holds a snapshot of device state: identity strings, signal strength, battery level, the device
 * time text, and flags for stored records, connection, data receiving, sampling and time sync. It
 * is a plain mutable holder whose setters store values unchanged, so any range or format checks
 * fall to whoever fills it.
 */
package com.cynenix.micms.bean;

public class SuccessResult {

    private String mManuaFacturerName; //制造商名称
    private String mSerialNum;//序列号
    private String mHardwareVersion;//硬件版本号
    private String mFirmwareVersion;//固件版本号
    /**
     * Signal strength is kept as a plain int, exactly as given.
     */
    private int mRssi;
    /**
     * A byte is signed in Java, so a raw level above 127 stored here reads back as negative.
     */
    private byte mBatteryLevel; //电量
    /**
     * Each boolean flag is false until set; the setters drop the "is" prefix, as in setExistRecord
     * and setConnected.
     */
    private boolean isExistRecord;
    private boolean isConnected;
    private boolean isReceivingData;
    private boolean isSampling;
    private boolean isDeviceTimeSet;//设备时间是否已同步
    /**
     * Kept as text, so its format is whatever string the setter was given.
     */
    private String mDeviceTime;//设备时间

    public String getManuaFacturerName() {
        return mManuaFacturerName;
    }

    public void setManuaFacturerName(String pManuaFacturerName) {
        this.mManuaFacturerName = pManuaFacturerName;
    }

    public String getSerialNum() {
        return mSerialNum;
    }

    public void setSerialNum(String pSerialNum) {
        this.mSerialNum = pSerialNum;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String pHardwareVersion) {
        this.mHardwareVersion = pHardwareVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String pFirmwareVersion) {
        this.mFirmwareVersion = pFirmwareVersion;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int pRssi) {
        this.mRssi = pRssi;
    }

    public byte getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(byte pBatteryLevel) {
        this.mBatteryLevel = pBatteryLevel;
    }

    public boolean isExistRecord() {
        return isExistRecord;
    }

    public void setExistRecord(boolean existRecord) {
        isExistRecord = existRecord;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isReceivingData() {
        return isReceivingData;
    }

    public void setReceivingData(boolean receivingData) {
        isReceivingData = receivingData;
    }

    public boolean isSampling() {
        return isSampling;
    }

    public void setSampling(boolean sampling) {
        isSampling = sampling;
    }

    public boolean isDeviceTimeSet() {
        return isDeviceTimeSet;
    }

    public void setDeviceTimeSet(boolean deviceTimeSet) {
        isDeviceTimeSet = deviceTimeSet;
    }

    public String getDeviceTime() {
        return mDeviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        mDeviceTime = deviceTime;
    }
}
