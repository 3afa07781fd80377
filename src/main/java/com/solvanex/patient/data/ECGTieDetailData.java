/*
 * Serializable bean with four private strings for manufacturer name, serial number, hardware
 * version and firmware version. They are reached only through plain getters and setters, so each
 * value is set and read one field at a time.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * 乐心心电贴获取文件信息
 */

public class ECGTieDetailData implements Serializable{

    private String ManuaFacturerName; //Manufacturer Name String（制造商信息）
    private String SerialNum; //设备数据
    private String HardwareVersion; //硬件版本号
    private String FirmwareVersion; //固件版本号

    public String getManuaFacturerName() {
        return ManuaFacturerName;
    }

    /**
     * Each setter stores the string as given, with no null, blank or trim check.
     */
    public void setManuaFacturerName(String manuaFacturerName) {
        ManuaFacturerName = manuaFacturerName;
    }

    public String getSerialNum() {
        return SerialNum;
    }

    public void setSerialNum(String serialNum) {
        SerialNum = serialNum;
    }

    public String getHardwareVersion() {
        return HardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        HardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        FirmwareVersion = firmwareVersion;
    }
}
