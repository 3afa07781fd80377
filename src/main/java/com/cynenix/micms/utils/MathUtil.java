/*
 * Static helpers with no shared state: little-endian int and byte conversion matching the device
 * frames, list to array copies, and small steps of waveform drawing such as the max/min pair and
 * the refresh interval.
 */
package com.cynenix.micms.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值转换工具类：字节与整数互转、集合与数组互转、波形数据处理
 */
public class MathUtil {

    /**
     * int转为4字节数组，低位在前（与设备数据的字节序一致）
     *
     * @param value 整数
     * @return 4字节数组
     */
    public static byte[] int2bytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        // Example: 0x01020304 becomes [04, 03, 02, 01], and 1 becomes [01, 00, 00, 00].
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        return bytes;
    }

    /**
     * 字节数组转为int，低位在前；与int2bytes互逆。不足4字节时高位补0。
     *
     * @param bytes 字节数组
     * @return 整数
     */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            // Masking with 0xFF stops sign extension: [0xFF, 0x01] gives 511, not a negative
            // number; bytes past the fourth are ignored.
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Short集合转为short数组
     */
    public static short[] convList2Arr(List<Short> list) {
        short[] arr = new short[list.size()];
        for (int i = 0; i < arr.length; i++) {
            // Unboxing a null element throws NullPointerException.
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * 导联脱落状态集合隔点取值，转为长度减半的boolean数组
     */
    public static boolean[] convBool2HalfArr(List<Boolean> list) {
        boolean[] arr = new boolean[list.size() / 2];
        for (int i = 0; i < arr.length; i++) {
            // Takes the even indexes; an odd size drops the last element, so 5 items give 2 values
            // from indexes 0 and 2.
            arr[i] = list.get(2 * i);
        }
        return arr;
    }

    /**
     * 将待绘制的波形点转为short数组。
     * 数值保持为采样计数值：幅值换算系数（每个计数对应的微伏数）已包含在调用方的y轴缩放比例中。
     *
     * @param data        波形数据
     * @param coefficient 幅值换算系数
     * @return 波形数组
     */
    public static short[] convertData(List<Short> data, double coefficient) {
        return convList2Arr(data);
    }

    /**
     * 将待绘制的波形点复制为新的short数组，说明同{@link #convertData(List, double)}
     */
    public static short[] convertData(short[] data, float coefficient) {
        return data.clone();
    }

    /**
     * 取一组波形点的最大值和最小值，按两者在数据中出现的先后顺序返回，
     * 一组数据始终得到两个点。
     *
     * @param data 一组波形点，不能为空
     * @return 最大值和最小值
     */
    public static List<Short> getMaxMinValue(List<Short> data) {
        int maxIndex = 0;
        int minIndex = 0;
        for (int i = 1; i < data.size(); i++) {
            if (data.get(i) > data.get(maxIndex)) {
                maxIndex = i;
            }
            // Strict comparisons keep the first index on ties; a list of equal values yields the
            // same value twice.
            if (data.get(i) < data.get(minIndex)) {
                minIndex = i;
            }
        }
        List<Short> maxMin = new ArrayList<>(2);
        // Example: [3, 9, 1] gives [9, 1] and [5, 1, 8] gives [1, 8].
        if (maxIndex <= minIndex) {
            maxMin.add(data.get(maxIndex));
            maxMin.add(data.get(minIndex));
        } else {
            maxMin.add(data.get(minIndex));
            maxMin.add(data.get(maxIndex));
        }
        return maxMin;
    }

    /**
     * 根据走纸速度计算刷新间隔：累计多少个待绘制点后刷新一次界面。
     * 取每秒走过的大格数（每大格5mm），如25mm/s时为5个点。
     *
     * @param speed 走纸速度，mm/s
     * @return 刷新间隔点数
     */
    public static int getRefreshInterval(float speed) {
        // The cast truncates: 12.5 mm/s gives 2, and any speed below 5 gives 0.
        return (int) (speed / 5);
    }
}
