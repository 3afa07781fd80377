package com.solvanex.patient.utils;

import com.cynenix.micms.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and timestamp helpers. Server timestamps are Unix seconds; each method says whether it
 * takes or returns seconds or milliseconds. Dates with dashes are yyyy-MM-dd, and the "XieGang"
 * (slash) forms are yyyy/MM/dd HH:mm:ss.
 */
public class DateUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String SLASH_DATE = "yyyy/MM/dd";
    private static final String SLASH_DATE_TIME = "yyyy/MM/dd HH:mm:ss";

    /**
     * 86,400,000 ms. Every day is taken as exactly this long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    // ------------------------------------------------------------------ age

    /**
     * Age in whole years for a stored birthday, as text. Accepts yyyy-MM-dd or yyyy/MM/dd, with or
     * without a time after a space. Gives "" when the birthday is empty or cannot be parsed.
     */
    public static String getAge(String birthday) {
        if (birthday == null || birthday.trim().length() == 0) {
            return "";
        }
        String date = birthday.trim();
        // Any time part is dropped, so "2000-05-20 08:00:00" is read as "2000-05-20".
        if (date.contains(" ")) {
            date = date.substring(0, date.indexOf(" "));
        }
        // Dashes become slashes, so both stored forms parse with the single slash pattern.
        return getage(date.replace("-", "/"));
    }

    /**
     * Age in whole years for a yyyy/MM/dd birthday, as text; the birthday counts only once it has
     * been reached this year. Gives "" when the text cannot be parsed.
     */
    public static String getage(String birthday) {
        Date birth;
        try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe.
            birth = new SimpleDateFormat(SLASH_DATE).parse(birthday);
        } catch (ParseException e) {
            return "";
        }
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(birth);
        return String.valueOf(yearsBetween(Calendar.getInstance(), birthCalendar));
    }

    /**
     * Whole years from old to now; a year counts only once its month and day have been reached.
     */
    static int yearsBetween(Calendar now, Calendar old) {
        int years = now.get(Calendar.YEAR) - old.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int oldMonth = old.get(Calendar.MONTH);
        // Born 2000-05-20: on 2024-05-19 this gives 23, and on 2024-05-20 it gives 24.
        if (nowMonth < oldMonth
                || (nowMonth == oldMonth && now.get(Calendar.DAY_OF_MONTH) < old.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    // ------------------------------------------------------------------ yyyy/MM/dd HH:mm:ss

    /**
     * Parses yyyy/MM/dd HH:mm:ss; null when the text does not match.
     */
    public static Date stringToDate(String time) {
        try {
            return new SimpleDateFormat(SLASH_DATE_TIME).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats as yyyy/MM/dd HH:mm:ss, the form stringToDate reads back.
     */
    public static String DateTOStringbyXieGang(Date date) {
        return DateUtil.formatDate(date, SLASH_DATE_TIME);
    }

    /**
     * Compares two yyyy/MM/dd HH:mm:ss times: 1 when the first is later, 0 when equal, -1 when
     * earlier.
     */
    public static int timeCompare(String time1, String time2) {
        // If either time does not match, stringToDate gives null and this call throws
        // NullPointerException.
        return Integer.signum(stringToDate(time1).compareTo(stringToDate(time2)));
    }

    /**
     * Milliseconds for a yyyy/MM/dd HH:mm:ss time.
     */
    public static long dateToStampbyxiegang(String time) throws ParseException {
        // Text that does not match throws ParseException.
        return new SimpleDateFormat(SLASH_DATE_TIME).parse(time).getTime();
    }

    // ------------------------------------------------------------------ yyyy-MM-dd HH:mm:ss

    /**
     * Milliseconds for a yyyy-MM-dd HH:mm:ss time.
     */
    public static long dateToStamp(String time) throws ParseException {
        return new SimpleDateFormat(DATE_TIME).parse(time).getTime();
    }

    /**
     * Milliseconds for a yyyy-MM-dd HH:mm:ss time, or 0 when it cannot be parsed.
     */
    public static long StringTOLong(String time) {
        // A result of 0 cannot be told apart from a time that really is the epoch.
        try {
            return dateToStamp(time);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Unix seconds (as text) to yyyy-MM-dd HH:mm:ss.
     */
    public static String stampToDate(String seconds) {
        // Seconds are multiplied into milliseconds. Text that is not a number throws
        // NumberFormatException.
        return DateUtil.formatDate(new Date(Long.parseLong(seconds) * 1000), DATE_TIME);
    }

    /**
     * Milliseconds to yyyy-MM-dd HH:mm:ss.
     */
    public static String getDatetoSecondToString(long millis) {
        return DateUtil.formatDate(new Date(millis), DATE_TIME);
    }

    /**
     * Milliseconds to yyyyMMddHHmmss, with no separators (usable in a file name).
     */
    public static String getDatetoSecondToStringnofuhao(long millis) {
        return DateUtil.formatDate(new Date(millis), "yyyyMMddHHmmss");
    }

    /**
     * Milliseconds to the date, a line break, then the time: yyyy-MM-dd\nHH:mm.
     */
    public static String stampToDateHuanhang(long millis) {
        return DateUtil.formatDate(new Date(millis), "yyyy-MM-dd\nHH:mm");
    }

    /**
     * Milliseconds to month-day and time separated by a space, MM-dd HH:mm; the trend charts'
     * x-axis renderer draws the two parts on separate lines.
     */
    public static String stampToDateMonth(long millis) {
        return DateUtil.formatDate(new Date(millis), "MM-dd HH:mm");
    }

    // ------------------------------------------------------------------ yyyy-MM-dd

    /**
     * Unix seconds to yyyy-MM-dd.
     */
    public static String getLongToString(long seconds) {
        // seconds is a long, so multiplying by 1000 does not overflow for any real timestamp.
        return DateUtil.formatDate(new Date(seconds * 1000), DATE);
    }

    /**
     * Unix seconds (as text) to yyyy-MM-dd; the inverse of dateToStamps.
     */
    public static String LongstringtoDataString(String seconds) {
        return getLongToString(Long.parseLong(seconds));
    }

    /**
     * Unix seconds for the start of a yyyy-MM-dd day; the inverse of LongstringtoDataString.
     */
    public static long dateToStamps(String date) throws ParseException {
        // Parsed as local midnight, then truncated to whole seconds.
        return new SimpleDateFormat(DATE).parse(date).getTime() / 1000;
    }

    /**
     * Milliseconds (as text) for 00:00 of a yyyy-MM-dd day; null when the text cannot be parsed.
     */
    public static String getTime(String date) {
        try {
            return String.valueOf(new SimpleDateFormat(DATE).parse(date).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Milliseconds (as text) for the last millisecond, 23:59:59.999, of a yyyy-MM-dd day, so the
     * whole day falls before it; null when the text cannot be parsed.
     */
    public static String getAllDayTime(String date) {
        try {
            // Local midnight plus 86,400,000 minus 1. A query up to and including this value
            // covers the whole day.
            return String.valueOf(new SimpleDateFormat(DATE).parse(date).getTime() + DAY_MILLIS - 1);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from start to end (milliseconds), rounded toward zero; negative when end is
     * before start.
     */
    public static long equation(long startMillis, long endMillis) {
        // 36 hours gives 1, and minus 36 hours gives -1.
        return (endMillis - startMillis) / DAY_MILLIS;
    }

    /**
     * The day three months before today, as yyyy-MM-dd.
     */
    public static String getThreeMonthDate() {
        return DateUtil.formatDate(getThreeMonthStart(), DATE);
    }

    // ------------------------------------------------------------------ periods

    /**
     * 00:00 of this week's Monday.
     */
    public static Date getBeginDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday=1 .. Saturday=7; this gives Monday 0 .. Sunday 6.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // add moves across month and year boundaries, so a Monday in the previous month is found
        // correctly.
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return getDayStart(calendar);
    }

    /**
     * 00:00 of the first day of this month.
     */
    public static Date getBeginDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        // Only the day is changed here; getDayStart then clears the time of day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getDayStart(calendar);
    }

    /**
     * 23:59:59.999 today.
     */
    public static Date getDayEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Whether two Unix-second times fall on the same calendar day.
     */
    public static boolean isTheSameDay(long seconds1, long seconds2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(seconds1 * 1000);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(seconds2 * 1000);
        // DAY_OF_YEAR repeats every year, so the year must match as well. Both days are taken in
        // the local time zone.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whether a millisecond time lies in the current Monday-to-Sunday week.
     */
    public static boolean isThisWeek(long millis) {
        long begin = getBeginDayOfWeek().getTime();
        // The end is exclusive: 00:00 of next Monday is outside this week.
        return millis >= begin && millis < begin + 7 * DAY_MILLIS;
    }

    /**
     * Whether a millisecond time lies in the current calendar month.
     */
    public static boolean isThisMonth(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // The month number repeats every year, so the year is compared too.
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
    }

    /**
     * Whether a millisecond time lies between 00:00 of the day three months ago and the end of
     * today.
     */
    public static boolean isThreeMonth(long millis) {
        // Both ends are inclusive.
        return millis >= getThreeMonthStart().getTime() && millis <= getDayEnd().getTime();
    }

    private static Date getThreeMonthStart() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day, so 31 May minus three months gives the last day of
        // February.
        calendar.add(Calendar.MONTH, -3);
        return getDayStart(calendar);
    }

    /**
     * This changes the given calendar as well as returning its time.
     */
    private static Date getDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
