package com.valberia.cms50s.code.tools;

/**
 * 功能描述:设备应答帧解析
 */
public class DataParser2 {

    /**
     * 固件版本应答 0xF2（8 字节）：[1..7] 为版本号的 ASCII 字符，遇 0 结束
     */
    public static String parseFirmwareVersion(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        // Needs at least 8 bytes. At most 7 characters are read.
        for (int i = 1; i < 8 && buffer[i] != 0; i++) {
            sb.append((char) (buffer[i] & 0x7F));
        }
        return sb.toString();
    }

    /**
     * 设备时间应答 0xF9（10 字节）：[2..7] 为 年-2000、月、日、时、分、秒，
     * 得到 "yyyy-MM-dd HH:mm:ss"
     */
    public static String parseDeviceTime(byte[] buffer) {
        // Needs at least 8 bytes. Each field is masked to the bits its range needs; for example,
        // the month is masked to 4 bits.
        return formatNumber((buffer[2] & 0x7F) + 2000) + "-" + formatNumber(buffer[3] & 0x0F) + "-"
                + formatNumber(buffer[4] & 0x1F) + " " + formatNumber(buffer[5] & 0x1F) + ":"
                + formatNumber(buffer[6] & 0x3F) + ":" + formatNumber(buffer[7] & 0x3F);
    }

    /**
     * 不足两位补 0，例如 5 得到 "05"，2024 得到 "2024"
     */
    public static String formatNumber(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    /**
     * 持续数据帧 0xD2/0xD3（20 字节）解出 27 个样本。[3] 的第 i 位是 [5+i] 的最高位，
     * [4] 的第 i 位是 [12+i] 的最高位；[5] 为第一个样本，[6..18] 每字节两个 4 位差值
     * （高半字节在前，第 3 位为负号，低 3 位为大小，0xF 表示无效，得 0xFF）。
     */
    public static short[] unpackFrame(byte[] frame) {
        int[] b = new int[20];
        for (int i = 0; i < 20; i++) {
            b[i] = frame[i] & 0x7F;
        }
        // Restore bit 7 of [5..18] from the flag bytes [3] and [4].
        for (int i = 0; i < 7; i++) {
            b[5 + i] |= ((frame[3] >> i) & 0x01) << 7;
            b[12 + i] |= ((frame[4] >> i) & 0x01) << 7;
        }
        short[] samples = new short[27];
        int value = b[5];
        samples[0] = (short) value;
        // Bytes [6..18] each give two samples, so 1 + 13 × 2 = 27. For example, previous 97 and
        // byte 0x1A give 98, then 96.
        for (int i = 1; i < 14; i++) {
            int first = applyDiff(value, b[5 + i] >> 4);
            // Once the first sample is invalid, the second is too.
            int second = first == 0xFF ? 0xFF : applyDiff(first, b[5 + i] & 0x0F);
            samples[2 * i - 1] = (short) first;
            samples[2 * i] = (short) second;
            value = second;
        }
        return samples;
    }

    private static int applyDiff(int value, int nibble) {
        if (nibble == 0x0F) {
            return 0xFF;
        }
        int size = nibble & 0x07;
        // The mask keeps the result within 0..255.
        return ((nibble & 0x08) == 0 ? value + size : value - size) & 0xFF;
    }
}
