/*
 * A plain greenDAO row object for one abnormal ECG segment: the constructor fills all six columns,
 * and each getter and setter reads or writes one field with no checks. The DAO session is handed
 * in through __setDaoSession and kept out of the stored columns.
 */
package com.cynenix.micms.greendao;

import java.util.Date;

/**
 * 异常心电片段实体，对应表 "AB_NORMAL_ECGPIECE"
 */
public class AbNormalECGPiece {

    /**
     * Boxed Long so the key can be null.
     */
    private Long id;
    /** 设备地址 */
    private String mDeviceAddress;
    /** 用户标识 */
    private String mUserFlag;
    /** 异常类型编码 */
    private int mCode;
    /** 片段波形数据 */
    private String mDataSrc;
    /** 创建时间 */
    private Date mDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public AbNormalECGPiece(Long id, String mDeviceAddress, String mUserFlag, int mCode,
            String mDataSrc, Date mDate) {
        this.id = id;
        this.mDeviceAddress = mDeviceAddress;
        this.mUserFlag = mUserFlag;
        this.mCode = mCode;
        this.mDataSrc = mDataSrc;
        // The Date is stored by reference, so changing that Date object later also changes this
        // entity.
        this.mDate = mDate;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMDeviceAddress() {
        return this.mDeviceAddress;
    }

    public void setMDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

    public String getMUserFlag() {
        return this.mUserFlag;
    }

    public void setMUserFlag(String mUserFlag) {
        this.mUserFlag = mUserFlag;
    }

    public int getMCode() {
        return this.mCode;
    }

    public void setMCode(int mCode) {
        this.mCode = mCode;
    }

    public String getMDataSrc() {
        return this.mDataSrc;
    }

    public void setMDataSrc(String mDataSrc) {
        this.mDataSrc = mDataSrc;
    }

    public Date getMDate() {
        return this.mDate;
    }

    public void setMDate(Date mDate) {
        this.mDate = mDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

}
