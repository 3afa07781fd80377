package com.valberia.spo2.code.protocol;

import com.valberia.spo2.code.bean.SystemParameter;

/**
 * 功能描述:命令帧. 首字节为命令字(最高位为1), 其后为参数字节(低7位); 多字节数值每字节7位, 低位在前.
 * 子参数: 0 开始, 1 下一包, 2 重发, 0x7E 结束并保留, 0x7F 结束并删除.
 */
public class CommandBuilder {

    // ---------------------------------------------------------------- CmsBleDevice

    /** 设备信息, 应答 0xF2 */
    public static byte[] requestDeviceInfo() {
        return frame(0x82, 0x01);
    }

    /** 固件信息, 应答 0xF2 */
    public static byte[] requestFirmwareInfo() {
        return frame(0x83, 0x01);
    }

    /** 存储信息 (0 点测, 1 日步数, 2 五分钟步数, 6 分段), 应答 0xE0 */
    public static byte[] requestStorageInfo(int type) {
        return frame(0x90, type);
    }

    /** 读存储模式, 应答 0xFE 7 */
    public static byte[] requestStorageMode() {
        return frame(0x8E, 0x07);
    }

    /** 设置存储模式, 应答 0xFF */
    public static byte[] setStorageMode(SystemParameter.StorageMode mode) {
        // The enum ordinal is sent, so the order of StorageMode constants is part of the protocol.
        return frame(0x8F, 0x07, mode.ordinal());
    }

    /** 开始同步, 应答 0xFF */
    public static byte[] requestSyncStart() {
        return frame(0x8F, 0x04);
    }

    /** 查询数据状态 (删除前), 应答 0xEF */
    public static byte[] requestDelete() {
        return frame(0x9F, 0x00);
    }

    /** 请求校验码, 应答 0xFE 9 */
    public static byte[] requestVerifyCode() {
        return frame(0x8E, 0x09);
    }

    /** 回复校验码: 高位字节 + 7个数据字节, 应答 0xFF */
    public static byte[] sendVerifyCode(byte[] code) {
        // code must hold at least 7 bytes. Example: code[3] = 0x90 sets bit 3 of cmd[2] and gives
        // cmd[6] = 0x10.
        byte[] cmd = new byte[10];
        cmd[0] = (byte) 0x8F;
        cmd[1] = 0x0A;
        for (int i = 0; i < 7; i++) {
            // Bit i of the high byte carries the top bit of code[i]; DataParser2.parseVerifyCode
            // reverses this.
            cmd[2] |= (byte) (((code[i] >> 7) & 0x01) << i);
            cmd[3 + i] = (byte) (code[i] & 0x7f);
        }
        return cmd;
    }

    /** 分段配置 (0 第一段, 1 下一段), 应答 0xEC */
    public static byte[] requestPieceConfig(int sub) {
        return frame(0x9C, sub);
    }

    /** 分段波形选择, 应答 0xFE 6 */
    public static byte[] requestPieceInfo() {
        return frame(0x8E, 0x06);
    }

    /** 分段数据 (类型1), 从第packet包起连续应答 0xED 1 */
    public static byte[] requestPieceData(int kind, int group, int piece, int packageCount, int packet) {
        // packet is split into two 7-bit bytes, low first: 300 gives 0x2C, 0x02. It must stay
        // below 16384.
        return frame(0x9D, kind, group, piece, packageCount, packet & 0x7f, packet >> 7);
    }

    /** 分段数据 (类型3/4), 应答 0xED 3/4 */
    public static byte[] requestExtendedPieceData(int kind, int group, int piece, int packageCount, int packet) {
        return frame(0x9D, kind, group, piece, packageCount, packet & 0x7f, packet >> 7);
    }

    /** 报告分段帧校验错误 */
    public static byte[] reportPieceError(int group, int piece, int packageCount) {
        return frame(0x9E, group, piece, packageCount);
    }

    /** 删除分段数据, 应答 0xED 0x7F */
    public static byte[] deletePieceData() {
        return frame(0x9D, 0x7F, 0x7F);
    }

    /** 波形数据信息 (0 脉率, 1 血氧, 4 波形C), 应答 0xD0 */
    public static byte[] requestWaveInfo(int type) {
        return frame(0xA0, type);
    }

    /** 脉率波形, 应答 0xD2 */
    public static byte[] requestPrWaveData(int sub, int packet) {
        return frame(0xA2, sub, packet);
    }

    /** 血氧波形, 应答 0xD3 */
    public static byte[] requestSpo2WaveData(int sub, int packet) {
        return frame(0xA3, sub, packet);
    }

    /** 波形C, 应答 0xD7 */
    public static byte[] requestWaveCData(int sub, int packet) {
        return frame(0xA6, sub, packet);
    }

    /** 删除波形数据, 应答 0xD1 */
    public static byte[] deleteWaveData(int type) {
        return frame(0xA1, type);
    }

    /** 点测数据, 应答 0xE1 */
    public static byte[] requestPointData(int sub) {
        return frame(0x91, sub);
    }

    /** 日步数, 应答 0xE2/0xEA */
    public static byte[] requestDaySteps(int sub) {
        return frame(0x92, sub);
    }

    /** 五分钟步数头, 应答 0xE3 */
    public static byte[] requestFiveMinSteps(int sub) {
        return frame(0x93, sub);
    }

    /** 五分钟步数, 应答 0xE4 */
    public static byte[] requestFiveMinStepsData(int sub) {
        return frame(0x94, sub);
    }

    /** 实时数据 (0 波形, 1 参数, 2 原始数据, 0x7F 停止), 应答 0xEB */
    public static byte[] requestRealtime(int type) {
        return frame(0x9B, type);
    }

    public static byte[] setCalorie(int height, int weight, SystemParameter.StepsSensitivity sensitivity) {
        // height and weight each get one 7-bit byte (0..127). The order of the StepsSensitivity
        // constants is sent as is.
        return frame(0x8B, height, weight, sensitivity.ordinal());
    }

    public static byte[] setStepsTime(int period, int hour) {
        return frame(0x84, period, hour);
    }

    public static byte[] setHeight(int height) {
        return frame(0x8A, height);
    }

    public static byte[] setWeight(int weight) {
        return frame(0x85, weight);
    }

    /** 断开请求, 应答 0xFF */
    public static byte[] cancelConnect() {
        return frame(0x8D, 0x00);
    }

    // ---------------------------------------------------------------- DeviceProtocol

    public static byte[] realtime(int type) {
        // Older names; each builds the same frame as the method it calls.
        return requestRealtime(type);
    }

    public static byte[] dataCount(int type) {
        return requestStorageInfo(type);
    }

    public static byte[] spo2Points(int sub) {
        return requestPointData(sub);
    }

    public static byte[] daySteps(int sub) {
        return requestDaySteps(sub);
    }

    public static byte[] fiveMinStepsInfo(int sub) {
        return requestFiveMinSteps(sub);
    }

    public static byte[] fiveMinSteps(int sub) {
        return requestFiveMinStepsData(sub);
    }

    /** 心电信息, 应答 0xE5 */
    public static byte[] ecgInfo(int sub) {
        return frame(0x95, sub);
    }

    /** 心电数据, 应答 0xE6 */
    public static byte[] ecgData(int sub) {
        return frame(0x96, sub);
    }

    public static byte[] pieceData(int type) {
        return requestWaveInfo(type);
    }

    public static byte[] prData(int sub, int packet) {
        return requestPrWaveData(sub, packet);
    }

    public static byte[] spo2Data(int sub, int packet) {
        return requestSpo2WaveData(sub, packet);
    }

    /** 删除数据 (0 第一步, 1 第二步), 应答 0xD1 */
    public static byte[] deleteData(int step) {
        return deleteWaveData(step);
    }

    /** 收到设备信息 0xF1 后的应答 */
    public static byte[] deviceInfoReply() {
        return requestFirmwareInfo();
    }

    /** 系统设置 (收到 0xF3 后), 应答 0xF4 */
    public static byte[] systemSetting(int item, int value) {
        return frame(0x84, item, value);
    }

    /**
     * The command byte keeps its high bit. Parameters are masked to 7 bits, so values above 127
     * wrap: 130 is sent as 2.
     */
    private static byte[] frame(int command, int... params) {
        byte[] cmd = new byte[params.length + 1];
        cmd[0] = (byte) command;
        for (int i = 0; i < params.length; i++) {
            cmd[i + 1] = (byte) (params[i] & 0x7f);
        }
        return cmd;
    }
}
