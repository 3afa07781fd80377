/*
 * Formats second counts as clock strings and packs a Calendar's date and time into one int
 * bit-field, which bytesToCalendar unpacks; MathUtil converts between that int and bytes.
 */
package com.cynenix.micms.utils;

import java.util.Calendar;

public class TimeUtil {
    
    public static String secToTime(int time) {
        String timeStr = null;
        int hour=0;     
        int minute=0;
        int second=0;
        if (time <= 0) {
            return "00:00";
        }
        else {
            // Example: 3725 seconds gives 62 minutes, so the hour branch yields 1 hour, 2 minutes,
            // 5 seconds, "01:02:05"; 59 gives "00:59".
            minute = time/60;
            if (minute < 60) {
                second = time%60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            }
            else {
                hour = minute/60;
                minute = minute % 60;
                second = time - hour*3600 - minute*60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    public static byte[] calendarToBytes(Calendar cal) {
        int year=cal.get(Calendar.YEAR)-2000;
        int month=cal.get(Calendar.MONTH);
        int day=cal.get(Calendar.DAY_OF_MONTH);
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        int minute=cal.get(Calendar.MINUTE);
        int second=cal.get(Calendar.SECOND);
        // Layout: year since 2000 from bit 26, 1-based month bits 22-25, day bits 17-21, hour
        // 12-16, minute 6-11, second 0-5; e.g. 13:45:30 sets 13<<12, 45<<6 and 30.
        int v=0;
        v|=((byte)(year&0xFF))<<26;
        v|=((byte)((month+1)&0xFF))<<22;
        v|=((byte)(day&0xFF))<<17;
        v|=((byte)(hour&0xFF))<<12;
        v|=((byte)(minute&0xFF))<<6;
        v|=second;
        return MathUtil.int2bytes(v);
    }
    public static Calendar bytesToCalendar(byte[] b){
        int v=MathUtil.bytes2Int(b);
        Calendar cal=Calendar.getInstance();
        // Masks mirror the packing; month is turned back to 0-based. Milliseconds keep the value
        // from getInstance.
        cal.set((v>>26 &0x3F)+2000,(v>>22 &0x0F)-1,v>>17 &0x1F,v>>12 &0x1F,v>>6 &0x3F,v&0x3F);
        return cal;
    }

    /**
     * Pads 0-9 with a leading zero so each field is two digits.
     */
    private static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
