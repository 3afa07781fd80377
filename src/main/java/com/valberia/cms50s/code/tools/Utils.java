/*
 * Static helper that renders byte arrays as hex text.
 */
package com.valberia.cms50s.code.tools;

/**
 * 功能描述:通用工具
 */
public class Utils {

    /**
     * 字节数组转十六进制字符串，每字节两位小写，例如 {0x0a, 0x4a} 得到 "0a4a"
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF prints negative bytes as two digits, so -1 gives ff rather than
            // ffffffff.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
