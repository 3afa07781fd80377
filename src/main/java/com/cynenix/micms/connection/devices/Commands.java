/*
 * Builds the byte frames sent to the patch and holds the header bytes used to recognize its
 * serial-port replies. The constant command frames are computed once at class load through
 * bleCommand and spCommand, while the time-dependent ones are built on each call from a Calendar.
 * Both builders lay out header, fields and then a checksum from DataProgress.getCheckSum, so any
 * byte changed after the checksum is written needs a new checksum.
 */
package com.cynenix.micms.connection.devices;

import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.micms.utils.TimeUtil;

import java.util.Calendar;

/**
 * 贴片指令
 * 蓝牙指令帧：[0]帧头 0xA5，[1]帧长，[2]方向（0x01 手机到设备，设备回复为 0x02），[3]指令码，[4..]参数，最后一字节校验和
 * （前面所有字节之和，同 DataProgress.getCheckSum）。指令码：0x40 用户标识，0x41 记录开关，0x42 传输开关，
 * 0x43 查询状态，0x45 设置时间，0x46 查询时间。
 * 串口帧：2字节帧头，4字节数据区长度（低位在前，MathUtil.int2bytes），数据区，1字节校验和。
 * 手机发出的帧头为 0xAA 0x01，数据区为1字节操作码；设备回复的帧头第一字节为 0x55，第二字节区分回复类型。
 */
public class Commands {

    // ------------------------------------ 蓝牙 ------------------------------------
    public static final byte[] mBLE_QueryState = bleCommand(0x43);
    public static final byte[] mBLE_Record_Off = bleCommand(0x41, 0);
    public static final byte[] mBLE_Trans_On = bleCommand(0x42, 1);
    public static final byte[] mBLE_Trans_Off = bleCommand(0x42, 0);
    public static final byte[] mBLE_QueryTime = bleCommand(0x46);

    /**
     * 开始记录，带上开始时间
     */
    public static byte[] recordOnCommand(Calendar calendar) {
        byte[] time = TimeUtil.calendarToBytes(calendar);
        // Parameter 1 turns recording on; with the four time bytes the frame is 10 bytes long.
        return bleCommand(0x41, 1, time[0], time[1], time[2], time[3]);
    }

    /**
     * 用户标识，设备确认后开始记录
     */
    public static byte[] userSignCommand() {
        return bleCommand(0x40);
    }

    /**
     * 设置设备时间
     *
     * @param style 时间类型
     */
    public static byte[] setTimeCommand(Calendar calendar, int style) {
        byte[] time = TimeUtil.calendarToBytes(calendar);
        return bleCommand(0x45, style, time[0], time[1], time[2], time[3]);
    }

    private static byte[] bleCommand(int code, int... params) {
        // Five fixed bytes (head, length, direction, code, checksum) plus one per parameter:
        // mBLE_QueryState is [0xA5, 0x05, 0x01, 0x43, sum].
        byte[] command = new byte[5 + params.length];
        command[0] = (byte) 0xA5;
        command[1] = (byte) command.length;
        command[2] = 0x01;
        command[3] = (byte) code;
        for (int i = 0; i < params.length; i++) {
            // Only the low 8 bits of each parameter are kept.
            command[4 + i] = (byte) params[i];
        }
        // The checksum slot still holds 0 when the whole frame is passed in.
        command[command.length - 1] = DataProgress.getCheckSum(command);
        return command;
    }

    // ------------------------------------ 串口 ------------------------------------
    public static final byte[] mSP_StartINFDatasTrans = spCommand(0x10);
    public static final byte[] mSP_StartECGDatasTrans = spCommand(0x11);
    public static final byte[] mSP_StartStepCounterDatasTrans = spCommand(0x12);
    public static final byte[] mSP_EndDatasTrans = spCommand(0x13);
    public static final byte[] mSP_ReadData = spCommand(0x14);
    public static final byte[] mSP_ReReadData = spCommand(0x15);
    public static final byte[] mSP_EndUpdateFirmware = spCommand(0x16);
    /**
     * 固件数据帧头
     */
    public static final byte[] mSP_FirmwareDatasHead = {(byte) 0xAA, 0x20};
    /**
     * 成功回复：帧头 0x55 0x80，数据区1字节 0x00（其它值表示未完成，需重发）
     */
    public static final byte[] mSP_SuccessResponse = spFrame(0x80, 0x00);
    /**
     * 数据长度回复的帧头和长度区，数据区为4字节的文件大小
     */
    public static final byte[] mSP_DatasLengthHead = {0x55, (byte) 0x81, 4, 0, 0, 0};
    /**
     * 数据回复的帧头，数据区为文件内容
     */
    public static final byte[] mSP_DatasHead = {0x55, (byte) 0x82};
    /**
     * 设备时间回复的帧头
     */
    public static final byte[] mSP_DeviceTimeHead = {0x55, (byte) 0x83};

    private static byte[] spCommand(int operation) {
        byte[] command = spFrame(0x01, operation);
        // Reuses the reply layout, then swaps the 0x55 head for the phone's 0xAA; the checksum
        // must be recomputed because byte 0 changed.
        command[0] = (byte) 0xAA;
        command[command.length - 1] = DataProgress.getCheckSum(command);
        return command;
    }

    private static byte[] spFrame(int kind, int body) {
        byte[] frame = new byte[8];
        frame[0] = 0x55;
        frame[1] = (byte) kind;
        // A data-area length of 1 in little-endian order, bytes 01 00 00 00, for the single body
        // byte.
        System.arraycopy(MathUtil.int2bytes(1), 0, frame, 2, 4);
        frame[6] = (byte) body;
        frame[7] = DataProgress.getCheckSum(frame);
        return frame;
    }
}
