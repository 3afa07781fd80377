package com.solvanex.patient.activity.myreport;

/**
 * Blood pressure chart item of the BPW report. The chart x value is hours since the start of the first
 * measurement day, e.g. 48.25 is 00:15 two days later.
 */
public class XueyaData {

    /**
     * Turns a chart x value in hours into an "HH:mm" label; whole days are dropped.
     */
    public static String getTimeString(float value) {
        // Rounds to the nearest minute first. 48.25 gives 2895 minutes, which is hour 48 % 24 = 0
        // and minute 15, shown as "00:15".
        int totalMinutes = Math.round(value * 60);
        int hour = (totalMinutes / 60) % 24;
        int minute = totalMinutes % 60;
        return String.format("%02d:%02d", hour, minute);
    }
}
