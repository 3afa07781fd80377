/*
 * Treats null or whitespace-only strings as empty, using trim.
 */
package com.cynenix.micms.utils;

public class StringUtil {

    /**
     * 判断字符串为空
     */
    public static boolean isEmpty(String str) {
        if (str == null || "".equals(str.trim()))
            return true;
        return false;
    }
}
