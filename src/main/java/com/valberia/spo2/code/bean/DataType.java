/*
 * Integer codes 1 to 5 that name the kind of data being synced; they are compared as plain ints.
 */
package com.valberia.spo2.code.bean;

/**
 * 功能描述:同步中的数据类型 (0 为未选择)
 */
public class DataType {

    public static final int SPO2_PIECE = 1;
    public static final int PR_PIECE = 2;
    public static final int WAVE_PIECE = 3;
    public static final int SPO2_WAVE_PIECE = 4;
    public static final int POINT_DATA = 5;
}
