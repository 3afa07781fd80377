/*
 * Shows a 24-hour time picker whose minutes step by 30 and writes the chosen time into the given
 * TextView as HH:mm.
 */
package com.solvanex.patient.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * 功能：半小时间隔的时间选择
 */

public class ShowHalfTimeDialog {
    private Context context;
    private CustomTimePickerDialog timePickerDialog;
    /**
     * Passed to CustomTimePickerDialog together with the interval 30.
     */
    public String[] time= { "00", "30","00", "30","00", "30","00", "30"};
    public ShowHalfTimeDialog(Context mcontext){
        this.context=mcontext;
    }

    /**
     * 选择时间点半点弹窗
     * @param textview 显示所选时间的控件
     */
    public void showTimepickdialog(final TextView textview, int hour, int minute){
        // 3 即 AlertDialog.THEME_HOLO_LIGHT
        timePickerDialog = new CustomTimePickerDialog(context, 3,
                (new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute1) {
                        // Hours below 10 get a leading zero, e.g. 7 becomes "07".
                        String hour = (hourOfDay < 10 ?("0"+hourOfDay):(""+hourOfDay));
                        // The minute is divided by 60 to one decimal place: 30 gives 0.5, whose
                        // text contains ".5", so "30" is shown; 0 gives 0.0 and shows "00".
                        String min =  ("" +  StringUtils.div(minute1, 60,1)).contains(".5")?"30":"00";
                        textview.setText(hour+":"+min);
                    }
                }), hour, minute, true, 30, time);
        timePickerDialog.show();
    }
}
