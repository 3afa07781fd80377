/*
 * Holds one chart point: a start time string, two night integer values and a PR string, with
 * setStarttime also parsing the time into a private Date. getXValue places the point on an hour
 * axis measured from midnight of the first list element's day. Every element involved must
 * therefore have had setStarttime called.
 */
package com.solvanex.patient.data.XueYangYinDao;

import com.solvanex.patient.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class XueYaZhouYeLine {

    public String starttime;
    public int NightDBPvalue;
    public int NightSBPvalue;
    public String PRvalue;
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
     * For example, with the first point on the 8th at 09:00 and this point on the 8th at 14:15,
     * the day gap is 0, so x = 14 + 15/60 = 14.25.
     */
    public float getXValue(List<XueYaZhouYeLine> data) {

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
        // An adjacent month is handled by subtracting the start month's length from the start day.
        // For Apr 30 to May 2, starD becomes 30 − 30 = 0, so the result is 2.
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

}
