/*
 * Joins byte arrays end to end into one new array, first summing all lengths and then copying each
 * part in order.
 */
package com.cynenix.micms.utils;

import java.util.Arrays;

public class ByteArrayUtil {

    /** 按顺序连接多个byte[]
     * @param first 第一个byte数组
     * @param rest  剩余的byte数组，一个或多个
     * @return 按顺序连接的byte数组
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // copyOf sizes the result and copies first at once; e.g. lengths 2 and 3 give a 5-byte
        // array, with rest starting at offset 2.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
