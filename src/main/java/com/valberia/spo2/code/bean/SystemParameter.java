/*
 * Groups three settings enums. CommandBuilder sends the ordinals of StepsSensitivity and
 * StorageMode as parameter bytes, so the order of their constants matters.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:设备参数
 */
public class SystemParameter {

    /** 计步灵敏度 */
    public enum StepsSensitivity {
        LOW, MIDDLE, HIGH
    }

    /** 存储模式 */
    public enum StorageMode {
        /**
         * CommandBuilder.setStorageMode sends POINT as 0 and PIECE as 1.
         */
        POINT, PIECE
    }

    /** 存储信息的数据类别 */
    public enum DataStorageInfo {
        PIECESPO2DATAINFO, POINTDATAINFO
    }
}
