/*
 * Replaces a TimePickerDialog's minute wheel with a coarser one; for example, interval 15 gives
 * four positions shown with the given labels. The constructor stores the start time and gives the
 * parent no listener. onStart finds the platform's timePicker and minute views once and narrows
 * the wheel. updateTime and onClick convert between minutes and wheel indexes, and onClick alone
 * calls the caller's listener. If the views are not found, whole minutes are used.
 */
package com.solvanex.patient.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * TimePickerDialog whose minutes step by a given interval: the minute wheel shows the labels and
 * the listener gets the minute (index times interval).
 */
public class CustomTimePickerDialog extends TimePickerDialog {
    private final OnTimeSetListener listener;
    private final int interval;
    private final String[] labels;
    private final int hour;
    private final int minute;
    private TimePicker timePicker;
    private NumberPicker minutePicker;

    public CustomTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute,
                                  boolean is24HourView, int interval, String[] labels) {
        // The parent gets null so it never reports the raw wheel index; onClick does the reporting
        // instead.
        super(context, theme, null, hourOfDay, minute, is24HourView);
        this.listener = listener;
        this.interval = interval;
        this.labels = labels;
        this.hour = hourOfDay;
        this.minute = minute;
    }

    /** The dialog's views exist from its first start: the minute wheel is set to the interval then. */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, but the wheel is adjusted only the first time.
        if (timePicker != null) {
            return;
        }
        Resources system = Resources.getSystem();
        timePicker = (TimePicker) findViewById(system.getIdentifier("timePicker", "id", "android"));
        if (timePicker == null) {
            return;
        }
        minutePicker = (NumberPicker) timePicker.findViewById(system.getIdentifier("minute", "id", "android"));
        if (minutePicker != null) {
            // The labels are cleared before the range changes, so the old labels never have to fit
            // the new range.
            minutePicker.setDisplayedValues(null);
            minutePicker.setMinValue(0);
            // With interval 15 the max is 3, giving indexes 0 to 3. labels needs at least that
            // many entries, and interval must be positive.
            minutePicker.setMaxValue(60 / interval - 1);
            minutePicker.setDisplayedValues(labels);
        }
        // The parent set the raw minute, which the narrower wheel clamps; 30 becomes index 3. This
        // call re-applies it as 30 / 15 = 2.
        updateTime(hour, minute);
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        if (timePicker == null) {
            super.updateTime(hourOfDay, minuteOfHour);
            return;
        }
        timePicker.setHour(hourOfDay);
        // Minutes round down to a step: 40 with interval 15 shows index 2, which is reported back
        // as 30.
        timePicker.setMinute(minutePicker != null ? minuteOfHour / interval : minuteOfHour);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && listener != null && timePicker != null) {
            // The minute is the index times the interval; index 3 with interval 15 gives 45.
            int m = minutePicker != null ? timePicker.getMinute() * interval : timePicker.getMinute();
            listener.onTimeSet(timePicker, timePicker.getHour(), m);
        } else if (which == BUTTON_NEGATIVE) {
            cancel();
        }
    }
}
