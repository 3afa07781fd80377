/*
 * Static decoders that turn received frames into numbers, strings and bean objects, and hold no
 * state between calls. Most fields are read with & 0x7f. Where a full 8-bit value is needed,
 * parseCompressedData, unpackDeltas and parseVerifyCode put the high bit back from the high-bit
 * bytes. Multi-byte counts go through sevenBits, and timestamps go through formatTime and
 * formatDate. Only parseCompressedData's loop checks the frame length, and no method checks the
 * command byte, so a frame that is too short throws ArrayIndexOutOfBoundsException.
 */
package com.valberia.spo2.code.tools;

import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.EcgData;
import com.valberia.spo2.code.bean.RealtimeOriginalDataBean;
import com.valberia.spo2.code.bean.RealtimeSpo2Data;
import com.valberia.spo2.code.bean.RealtimeWaveData;
import com.valberia.spo2.code.bean.SpO2PointData;

import java.util.Locale;

/**
 * 功能描述:设备帧解析. 帧首字节为命令字(最高位为1), 其后数据字节只用低7位,
 * 数据的最高位集中放在一个"高位字节"里 (第n位对应其后第n个数据字节).
 */
public class DataParser2 {

    /**
     * 恢复扩展分段帧 (0xED 3/4, 30字节) 第8..28字节的最高位, 高位字节在第5..7字节
     */
    public static byte[] parseCompressedData(byte[] frame) {
        // The method works on a copy, so the caller's frame is left unchanged, and bytes outside
        // 8..28 pass through as they were.
        byte[] data = frame.clone();
        // The length test only stops the loop early on a short frame; the high-bit bytes at 5..7
        // are still read without a check.
        for (int i = 0; i < 21 && 8 + i < data.length; i++) {
            // Byte 5 covers samples 0..6, byte 6 covers 7..13 and byte 7 covers 14..20; for
            // example, i = 9 takes bit 2 of frame[6].
            int high = (frame[5 + i / 7] >> (i % 7)) & 0x01;
            data[8 + i] = (byte) ((frame[8 + i] & 0x7f) | (high << 7));
        }
        return data;
    }

    /**
     * 波形数据信息 (0xD0) 的开始时间, 第2..7字节: 年(2000起), 月, 日, 时, 分, 秒
     */
    public static String parseWaveStartTime(byte[] frame) {
        // Offset 2 means the six time fields are frame[2] through frame[7].
        return formatTime(frame, 2);
    }

    /**
     * Decodes in the same way as parseWaveStartTime, from the same offset.
     */
    public static String parseStartTime(byte[] frame) {
        return formatTime(frame, 2);
    }

    /**
     * 分段配置 (0xEC) 的开始时间, 第4..9字节
     */
    public static String parsePieceStartTime(byte[] frame) {
        // The time fields are frame[4] through frame[9].
        return formatTime(frame, 4);
    }

    /**
     * 波形帧 (0xD2/0xD3/0xD7, 20字节) 的27个采样
     */
    public static short[] parseWaveData(byte[] frame) {
        // With base 3, the high-bit bytes are frame[3] and frame[4] and the data bytes are
        // frame[5..18], so all of it fits in a 20-byte frame.
        return unpackDeltas(frame, 3);
    }

    /**
     * Decodes in the same way as parseWaveData, with the same base.
     */
    public static short[] parsePieceSegment(byte[] frame) {
        return unpackDeltas(frame, 3);
    }

    /**
     * 分段帧 (0xED 1, 24字节) 的27个采样
     */
    public static short[] parsePieceData(byte[] frame) {
        // With base 7, the method reads frame[7..22], which fits in a 24-byte frame.
        return unpackDeltas(frame, 7);
    }

    /**
     * 扩展分段帧 (0xED 3/4, 30字节) 的21个采样
     */
    public static short[] parseExtendedPieceData(byte[] frame) {
        // Reads data[8..28] with no length check, so the frame must be at least 29 bytes long.
        byte[] data = parseCompressedData(frame);
        short[] samples = new short[21];
        for (int i = 0; i < 21; i++) {
            // The & 0xff gives the unsigned range 0..255, so a restored high bit does not make the
            // short negative.
            samples[i] = (short) (data[8 + i] & 0xff);
        }
        return samples;
    }

    /**
     * 点测数据 (0xE1, 11字节): 第2..7字节时间, 第8字节血氧, 第9字节脉率低7位, 第10字节第0位为脉率最高位
     */
    public static SpO2PointData parsePointData(byte[] frame) {
        // Shift binds tighter than |, so bit 0 of frame[10] becomes bit 7; for example, frame[9] =
        // 20 with that bit set gives 148.
        int pr = (frame[9] & 0x7f) | (frame[10] & 0x01) << 7;
        // SpO2 is masked to 0..127 and is not range-checked here, unlike in parseRealtimeSpo2.
        return new SpO2PointData(formatTime(frame, 2), frame[8] & 0x7f, pr);
    }

    /**
     * Alias for parsePointData with identical output.
     */
    public static SpO2PointData parseSpO2Point(byte[] frame) {
        return parsePointData(frame);
    }

    /**
     * 一天步数 (0xE2, 11字节): 第2..4字节日期, 第5..7字节步数 (每字节7位, 低位在前)
     */
    public static DayStepsData parseDaySteps(byte[] frame) {
        // Three 7-bit groups give at most 21 bits; for example, bytes 16, 1, 0 give 16 + 128 = 144
        // steps.
        return new DayStepsData(formatDate(frame, 2), sevenBits(frame, 5, 3));
    }

    /**
     * 一天步数 (0xEA, 13字节): 步数占第5..8字节
     */
    public static DayStepsData parseDayStepsEx(byte[] frame) {
        // Four 7-bit groups give at most 28 bits, which still fits in an int without overflow.
        return new DayStepsData(formatDate(frame, 2), sevenBits(frame, 5, 4));
    }

    /**
     * 五分钟步数 (0xE4, 17字节): 第2..13字节为6个步数, 每个两字节
     */
    public static short[] parseFiveMinSteps(byte[] frame) {
        short[] steps = new short[6];
        for (int i = 0; i < 6; i++) {
            // Each value has 14 bits (0..16383), so the cast to short never turns it negative.
            steps[i] = (short) sevenBits(frame, 2 + i * 2, 2);
        }
        return steps;
    }

    /**
     * 实时波形 (0xEB 0): 第2字节低4位信号强度, 第6位脉搏音; 第3字节波形; 第4字节低4位棒图, 第4位手指脱落
     */
    public static RealtimeWaveData parseRealtimeWave(byte[] frame) {
        // The arguments are passed in this order: signal strength, pulse-sound bit, wave value,
        // bar value, finger-off bit.
        return new RealtimeWaveData(frame[2] & 0x0f, (frame[2] >> 6) & 0x01, frame[3] & 0x7f,
                frame[4] & 0x0f, (frame[4] >> 4) & 0x01);
    }

    /**
     * 实时参数 (0xEB 1, 11版协议起): 第2字节第0位探头脱落, 第1位脉率最高位; 第3字节脉率; 第4字节血氧;
     * 第5、6字节PI. 血氧或脉率无效时返回 null
     */
    public static RealtimeSpo2Data parseRealtimeSpo2(byte[] frame) {
        // The parentheses mean (frame[2] << 6) & 0x80, which moves bit 1 of frame[2] up to bit 7;
        // for example, frame[2] = 0x02 and frame[3] = 16 give 144.
        int pr = (frame[3] & 0x7f) | (frame[2] << 6 & 0x80);
        int spo2 = frame[4] & 0x7f;
        // Values outside PR 1..254 or SpO2 1..100 are treated as no reading, so callers must
        // handle null.
        if (pr < 1 || pr > 254 || spo2 < 1 || spo2 > 100) {
            return null;
        }
        // Bit 0 of frame[2] is the flag, and PI is a 14-bit value built from frame[5] and
        // frame[6].
        return new RealtimeSpo2Data(frame[2] & 0x01, spo2, pr, sevenBits(frame, 5, 2));
    }

    /**
     * 实时参数, 旧版协议: 不带PI
     */
    public static RealtimeSpo2Data parseRealtimeSpo2Legacy(byte[] frame) {
        RealtimeSpo2Data data = parseRealtimeSpo2(frame);
        // Keeps null from the shared decoder and otherwise rebuilds the result with PI forced to
        // 0.
        return data == null ? null : new RealtimeSpo2Data(data.getFlag(), data.getSpo2(), data.getPr(), 0);
    }

    /**
     * 原始数据 (0xEB 2): 第2..4字节红光, 第5..7字节红外
     */
    public static RealtimeOriginalDataBean parseOriginalData(byte[] frame) {
        // Red and infrared are each 21-bit values.
        return new RealtimeOriginalDataBean(sevenBits(frame, 2, 3), sevenBits(frame, 5, 3));
    }

    /**
     * 校验和: 除最后一个字节外各字节之和的低7位
     */
    public static byte checksum(byte[] frame) {
        int sum = 0;
        // An empty or one-byte frame skips the loop and yields 0.
        for (int i = 0; i < frame.length - 1; i++) {
            // Java bytes are signed, but a negative byte differs from its unsigned value by 256,
            // which is a multiple of 128, so the low 7 bits of the sum come out the same.
            sum += frame[i];
        }
        return (byte) (sum & 0x7f);
    }

    /**
     * 设备信息 (0xF2): 第1..3字节为主、次、修订版本号
     */
    public static String parseFirmwareVersion(byte[] frame) {
        // For example, bytes 2, 1, 5 give "2.1.5"; each part is masked to 0..127.
        return (frame[1] & 0x7f) + "." + (frame[2] & 0x7f) + "." + (frame[3] & 0x7f);
    }

    /**
     * 校验码 (0xFE 9): 第2字节为高位字节, 第3..9字节为7字节校验码
     */
    public static byte[] parseVerifyCode(byte[] frame) {
        // The frame must be at least 10 bytes long.
        byte[] code = new byte[7];
        for (int i = 0; i < 7; i++) {
            // Bit i of frame[2] becomes the high bit of code[i], which restores full 8-bit values.
            code[i] = (byte) ((frame[3 + i] & 0x7f) | ((frame[2] >> i) & 0x01) << 7);
        }
        return code;
    }

    /**
     * 心电信息 (0xE5): 第2..4字节采样数, 第5字节心率
     */
    public static EcgData parseEcgInfo(byte[] frame) {
        // The sample count has 21 bits and the heart rate is 0..127.
        return new EcgData(sevenBits(frame, 2, 3), frame[5] & 0x7f);
    }

    /**
     * 心电数据 (0xE6): 第2..13字节为6个采样, 每个两字节
     */
    public static int[] parseEcgSamples(byte[] frame) {
        int[] samples = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each sample has 14 bits, so it ranges from 0 to 16383.
            samples[i] = sevenBits(frame, 2 + i * 2, 2);
        }
        return samples;
    }

    /**
     * 差分帧: frame[base]、frame[base+1] 为其后14个数据字节的高位字节; 第一个数据字节为首个采样,
     * 其余13字节各含两个4位差值 (高4位在前; 第3位为负号, 低3位为大小; 0xF 表示无效采样, 记为0xFF)
     */
    private static short[] unpackDeltas(byte[] frame, int base) {
        // The 14 data bytes are put back to 8 bits so that each one can carry two full nibbles.
        int[] data = new int[14];
        for (int i = 0; i < 14; i++) {
            // Data bytes 0..6 take their high bit from frame[base] and bytes 7..13 from
            // frame[base+1].
            int high = (frame[base + i / 7] >> (i % 7)) & 0x01;
            data[i] = (frame[base + 2 + i] & 0x7f) | (high << 7);
        }
        short[] samples = new short[27];
        // value is the running sample that each delta adjusts.
        int value = data[0];
        samples[0] = (short) value;
        for (int i = 0; i < 26; i++) {
            // Even i takes the high nibble and odd i the low one, so 13 bytes yield 26 deltas.
            int nibble = (i % 2 == 0) ? data[1 + i / 2] >> 4 : data[1 + i / 2] & 0x0f;
            if (nibble == 0x0f) {
                // The invalid marker does not change value, so the next delta builds on the last
                // valid sample.
                samples[i + 1] = 0xff;
                continue;
            }
            // The value is sign-magnitude, not two's complement; for example, starting at 100, 0x3
            // gives 103 and then 0xA gives 101, while 0x8 adds nothing.
            value += (nibble & 0x08) != 0 ? -(nibble & 0x07) : nibble & 0x07;
            samples[i + 1] = (short) value;
        }
        return samples;
    }

    /**
     * Joins count 7-bit groups with the low group first; callers pass count 2 to 4, which keeps
     * the result within 28 bits.
     */
    private static int sevenBits(byte[] frame, int start, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value |= (frame[start + i] & 0x7f) << (7 * i);
        }
        return value;
    }

    private static String formatDate(byte[] frame, int start) {
        // The year byte is offset from 2000, so years 2000 through 2127 can be shown; Locale.US
        // keeps the digits ASCII whatever the default locale.
        return String.format(Locale.US, "%04d-%02d-%02d", (frame[start] & 0x7f) + 2000,
                frame[start + 1] & 0x7f, frame[start + 2] & 0x7f);
    }

    private static String formatTime(byte[] frame, int start) {
        // Reads six bytes from start: three for the date and then hour, minute and second.
        return formatDate(frame, start) + String.format(Locale.US, " %02d:%02d:%02d",
                frame[start + 3] & 0x7f, frame[start + 4] & 0x7f, frame[start + 5] & 0x7f);
    }
}
