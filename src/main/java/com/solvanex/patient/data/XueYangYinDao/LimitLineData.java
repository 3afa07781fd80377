/*
 * Holds one chart point: a start time string, two night integer values and a PR string.
 * setStarttime also parses the time into a Date. getXValue needs that Date on this point and on
 * the list's first point, so setStarttime must run on both before plotting. getXValue turns the
 * time into hours counted from midnight of the first point's day. IsNight tests a separate time
 * string against a night window.
 */
package com.solvanex.patient.data.XueYangYinDao;

import com.solvanex.patient.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LimitLineData {

    public String starttime;
    public int NightDBPvalue;
    public int NightSBPvalue;
    public String PRvalue;

    /**
     * Set by IsNight from its argument and kept apart from times.
     */
    private Date limittimes;
    private Date times;

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
        times = DateUtils.stringToDate(starttime);
    }

    public int getNightSBPvalue() {
        return NightSBPvalue;
    }

    public void setNightSBPvalue(int nightSBPvalue) {
        NightSBPvalue = nightSBPvalue;
    }

    public int getNightDBPvalue() {
        return NightDBPvalue;
    }

    public void setNightDBPvalue(int nightDBPvalue) {
        NightDBPvalue = nightDBPvalue;
    }

    public String getPRvalue() {
        return PRvalue;
    }

    public void setPRvalue(String PRvalue) {
        this.PRvalue = PRvalue;
    }


    /**
     * Needs a non-empty list. For example, with the first point on the 5th at 22:00 and this point
     * on the 6th at 01:30, the day gap is 1, so x = 24 + 1 + 0.5 = 25.5.
     */
    public float getXValue(List<LimitLineData> data) {

        int differ_day = differentDaysByDate(data.get(0).times, times);
        int hour= times.getHours();
        int fen= times.getMinutes();
        float fenff= (float) fen /60;
        float x=differ_day*24+hour+fenff;
        return x;
    }


    /**
     * 计算两个日期之间相差的天数
     * @param date1
     * @param date2
     * @return
     */
    private static int differentDaysByDate(Date date1,Date date2)
    {
        // Compares only year, month and day fields and ignores time of day. Only a one-year step
        // and a one-month step are adjusted. For Dec 30 to Jan 1, starM becomes -1 and the month
        // gap is 1. starD becomes 30 − 31 = −1, so the result is 1 − (−1) = 2.
        int starY= date1.getYear();
        int starM= date1.getMonth();
        int starD= date1.getDate();

        int endY= date2.getYear();
        int endM= date2.getMonth();
        int endD= date2.getDate();


        int yearT= endY- starY;
        if(yearT==1){
            // 跨年时起始月份按上一年十二月计
            starM=-1;
        }

        int monthT= (endM-starM);
        if(monthT==1){
            // 跨月时从上月最后一天起算
            Calendar cal = Calendar.getInstance();
            cal.setTime(date1);
            starD -= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        int day= endD-starD;

        return day;

    }


    /**
     * Hour 0 is treated as 24. If night_end > night_start the window is an inclusive range;
     * otherwise it wraps past midnight. For example, with start 22 and end 6, hours 23, 0 (as 24)
     * and 6 are night but 12 is not.
     */
    public boolean IsNight(String sourcetime,int night_end,int night_start ) {
        boolean flag=false;
        limittimes = DateUtils.stringToDate(sourcetime);
        int hour = limittimes.getHours();

        if(hour==0){
            hour=24;
        }

        if(night_end>night_start){
            if(hour>=night_start && hour<=night_end){
                flag=true;
            }
        }else{
            if(hour>=night_start || hour<=night_end){
                flag=true;
            }
        }



        return flag;

    }
}
