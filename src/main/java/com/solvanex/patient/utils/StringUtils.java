/*
 * Static string and number helpers: null-safe emptiness checks, phone matching, character
 * stripping, rounding with BigDecimal and DecimalFormat, and splitting floats at the decimal
 * point. div is also used by the half-hour time picker to snap minutes.
 */
package com.solvanex.patient.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 *
 */
public class StringUtils {


    public static boolean isNotEmptyWithTrim(String str) {
        // Also rejects the exact text "null", but not " null " with spaces around it.
        return (str != null) && (str.trim().length() > 0) && (!"null".equals(str));
    }
    public static boolean is5EmptyString(String str) {
        // True only when the trimmed length exceeds 5, e.g. "abcdef" passes and "abcde" does not.
        return (str != null) && (str.trim().length() >5);
    }
    public static boolean isEmptyWithTrim(String str) {
        return (str == null) || (str.trim().length() == 0);
    }

    public static boolean isEmpty(String str) {
        return (str == null) || (str.length() == 0);
    }

    public static boolean isPhone(String mobiles) {
        if (mobiles == null) {
            return false;
        }
        //正则是+*\d{11}  即可带若干+号前缀的11位数字
        Pattern p = Pattern.compile("\\+*\\d{11}");
        // Spaces are removed before matching, so any number of leading '+' followed by exactly 11
        // digits passes even when spaced, while any other character such as '-' fails.
        Matcher m = p.matcher(mobiles.replace(" ", ""));
        return m.matches();
    }

    public static int stringToInt(String str) {
        // Keeps the digits before the first '.', e.g. "12.5" gives 12; input without a '.' makes
        // substring throw.
        return Integer.parseInt(str.substring(0, str.indexOf(".")));
    }

    public static String removeAllSpace(String str) {
        return str.replace(" ", "");
    }

    //格式化费率，小数部分保留一位
    public static String formateRate(String rate) {
           // With a '.', keeps one decimal digit without rounding: "0.56" becomes "0.5" and "3."
           // is padded to "3.0". Without one, only "1" changes, to "100"; any other value is
           // returned as is.
           if(rate.indexOf(".")!=-1){
        int index = rate.indexOf(".");
        String num2 = rate.replace(rate.substring(0,index+1),"");
        if (num2.length() < 2) {
            num2 = num2 + "0";
        }
        rate = rate.substring(0, index)+"."+num2.substring(0,1);
    }else if("1".equals(rate)){
        rate="100";
    }
        return rate;
    }

    //获取删除.的字符串
    public static String GetDeleteShort(String mOrderKey) {
        String deleteshort = "";
        // Null, blank or "null" input returns "" rather than null; the two methods below follow
        // the same rule.
        if (isNotEmptyWithTrim(mOrderKey)) {
            deleteshort = mOrderKey.replace(".", "");
        }
        return deleteshort;
    }

    //获取删除:的字符串
    public static String GetDeleteMaoHao(String MourseNumber) {
        String MourseNumber1 = "";
        if (isNotEmptyWithTrim(MourseNumber)) {
            MourseNumber1 = MourseNumber.replace(":", "");
        }
        return MourseNumber1;
    }

    //获取删除空格的字符串
    public static String GetDeleteTrim(String name) {
        String ntrim = "";
        if (isNotEmptyWithTrim(name)) {
            ntrim = name.replace(" ", "");
        }
        return ntrim;
    }

    //去掉设备名字的前7个字符
    public static String FlpDeviceName(String name) {
        // Needs at least 7 characters; a shorter name makes substring throw.
        String ntrim = name.substring(7);
        return ntrim;
    }

    public static double div(double v1, double v2, int scale) {
        // NaN operands become 0; a zero divisor then makes BigDecimal.divide throw
        // ArithmeticException.
        if (Double.isNaN(v1)) v1 = 0;//被除数
        if (Double.isNaN(v2)) v2 = 0;//除数
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Going through Double.toString keeps the printed decimal form, so 0.1 stays 0.1 instead
        // of its full binary expansion.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    //保留两位小数
    public static String FloatSaveTwo(float mfloat) {
        DecimalFormat fnum = new DecimalFormat("0.00");
        return fnum.format(mfloat);
    }
    //保留一位小数
    public static String FloatSaveONE(float mfloat) {
        DecimalFormat fnum = new DecimalFormat("0.0");
        return fnum.format(mfloat);
    }

    public static int FloatZhengShu(float mfloat) {
        String sfloat = String.valueOf(mfloat);
        // Takes the text before the last '.' of String.valueOf, e.g. 3.25f gives 3.
        int f = Integer.valueOf(sfloat.substring(0, sfloat.lastIndexOf(".")));
        return f;
    }

    public static int FloatXiaoShu(float mfloat) {
        String sfloat = String.valueOf(mfloat);
        // Returns the digits after the '.' as an int, so 3.25f gives 25 but 3.05f gives 5, because
        // the leading zero is lost.
        int f = Integer.valueOf(sfloat.substring(sfloat.lastIndexOf(".") + 1));
        return f;
    }

    //获取第几个_的后面下标
    public static int getPosition(String str, int num) {
        // Returns the index just past the num-th underscore, e.g. "a_b_c" with num 2 gives 4; with
        // fewer underscores it returns 1, and num 0 also gives 1 when the first character is not
        // '_'.
        int pos = 0;//下划线所在的个数

        char[] cArray = str.toCharArray();//转为char数组
        for (int i = 0; i < cArray.length; i++) {

            if (cArray[i] == '_') {

                pos++;//下划线个数加1

            }

            if (pos == num) {

                return i + 1;

            }

        }

        return 1;

    }

    public static List<String> stringToList(String strs) {
        String[] str = strs.split(",");
        // Arrays.asList returns a fixed-size list backed by the split array, so add or remove
        // throws UnsupportedOperationException.
        return Arrays.asList(str);
    }
}
