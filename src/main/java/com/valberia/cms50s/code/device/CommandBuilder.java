/*
 * Static factories, each returning a fresh command frame: an opcode byte above 0x7F followed by
 * argument bytes masked to 7 bits, so no argument can be mistaken for the start of a new frame.
 * Numbers that need more than 7 bits are split into 7-bit groups, low group first.
 */
package com.valberia.cms50s.code.device;

import java.util.Calendar;

/**
 * 功能描述:CMS50S 指令帧。每帧以 0x80 以上的指令字节开头，后跟 7 位数据字节；
 * 注释中为设备的应答指令字节。
 */
public class CommandBuilder {

    private static final byte FIRMWARE_VERSION = (byte) 0x82; // -> 0xF2
    private static final byte SET_DEVICE_TIME = (byte) 0x83; // -> 0xF3
    private static final byte BATTERY = (byte) 0x86; // -> 0xF6
    private static final byte DEVICE_TIME = (byte) 0x89; // -> 0xF9
    private static final byte DEVICE_STATE = (byte) 0x8E; // -> 0xFE
    private static final byte CONNECT = (byte) 0x8F; // -> 0xFF
    private static final byte REALTIME = (byte) 0x9B; // -> 0xEB
    private static final byte REALTIME_KEEP_ALIVE = (byte) 0x9C; // 无应答
    private static final byte DATA_STATUS = (byte) 0x9F; // -> 0xEF
    private static final byte DATA_INFO = (byte) 0xA0; // -> 0xD0
    private static final byte DELETE_DATA = (byte) 0xA1; // -> 0xD1
    private static final byte PR_DATA = (byte) 0xA2; // -> 0xD2 帧
    private static final byte SPO2_DATA = (byte) 0xA3; // -> 0xD3 帧
    private static final byte DATA_END = (byte) 0xA7; // -> 0xCF 校验码

    public static byte[] deviceStateCommand() {
        return new byte[]{DEVICE_STATE};
    }

    /**
     * 以手机当前时间对时：年-2000、月、日、时、分、秒
     */
    public static byte[] setDeviceTimeCommand() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. The year is sent as an offset from 2000, and
        // the other fields are sent as they are.
        return new byte[]{SET_DEVICE_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    /**
     * 同步流程中确认连接
     */
    public static byte[] connectConfirmCommand() {
        // Both connect commands use opcode 0x8F and differ only in the argument byte: 0 confirms
        // and 1 cancels.
        return new byte[]{CONNECT, 0x00};
    }

    /**
     * 请求设备解除连接
     */
    public static byte[] cancelConnectCommand() {
        return new byte[]{CONNECT, 0x01};
    }

    public static byte[] queryDataStatusCommand() {
        return new byte[]{DATA_STATUS};
    }

    /**
     * 数据包头：包序号为两个 7 位分组，低位在前
     */
    public static byte[] dataInfoCommand(int packetIndex) {
        // Holds indexes 0 to 16383; higher bits are dropped. Example: 300 gives 300 & 0x7F = 44
        // (0x2C) and 300 >> 7 = 2, so the frame is A0 2C 02.
        return new byte[]{DATA_INFO, (byte) (packetIndex & 0x7F), (byte) ((packetIndex >> 7) & 0x7F)};
    }

    /**
     * 脉率数据帧：step 0 开始，1 下一帧，2 重发；frame 为帧序号
     */
    public static byte[] prDataCommand(int step, int frame) {
        // The frame number is split the same way as dataInfoCommand's packet index, after the step
        // byte.
        return new byte[]{PR_DATA, (byte) (step & 0x7F), (byte) (frame & 0x7F), (byte) ((frame >> 7) & 0x7F)};
    }

    /**
     * 血氧数据帧，参数同 prDataCommand
     */
    public static byte[] spo2DataCommand(int step, int frame) {
        return new byte[]{SPO2_DATA, (byte) (step & 0x7F), (byte) (frame & 0x7F), (byte) ((frame >> 7) & 0x7F)};
    }

    /**
     * 结束传输，带上收到的血氧数据的校验编码（7 位字节）
     */
    public static byte[] dataEndCommand(byte[] code) {
        // One byte longer than the code, to hold the opcode; with the 8-byte result of
        // CodecUtils.encode the frame is 9 bytes.
        byte[] cmd = new byte[code.length + 1];
        cmd[0] = DATA_END;
        for (int i = 0; i < code.length; i++) {
            // encode's bytes are already below 0x80, so the mask matters only for other input.
            cmd[i + 1] = (byte) (code[i] & 0x7F);
        }
        return cmd;
    }

    /**
     * 删除数据：stage 0 删除脉率数据，1 删除血氧数据
     */
    public static byte[] deleteDataCommand(int stage) {
        return new byte[]{DELETE_DATA, (byte) (stage & 0x7F)};
    }

    /**
     * 实时数据：0 波形，1 血氧参数，0x7F 停止
     */
    public static byte[] realtimeCommand(int mode) {
        return new byte[]{REALTIME, (byte) (mode & 0x7F)};
    }

    public static byte[] realtimeKeepAliveCommand() {
        return new byte[]{REALTIME_KEEP_ALIVE};
    }

    public static byte[] firmwareVersionCommand() {
        return new byte[]{FIRMWARE_VERSION};
    }

    public static byte[] batteryCommand() {
        return new byte[]{BATTERY};
    }

    public static byte[] deviceTimeCommand() {
        return new byte[]{DEVICE_TIME};
    }
}
