/*
 * Stand-in for the com.haibin.calendarview library (no registry serves it), written for this
 * project: a month view of today's month (month 1-based, as the library gives it) that draws the
 * day numbers in a week grid and rings the days given by setSchemeDate.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows only the current month, with no paging or day selection as the library's view has, so
 * scheme days in other months never appear.
 */
public class CalendarView extends View {
    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Calendar> schemes = new ArrayList<>();

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getCurYear() {
        return today.get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return today.get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return today.get(java.util.Calendar.DAY_OF_MONTH);
    }

    public void setSchemeDate(List<Calendar> schemes) {
        this.schemes = schemes;
        invalidate();
    }

    private boolean isScheme(int day) {
        for (Calendar c : schemes) {
            if (c.getYear() == getCurYear() && c.getMonth() == getCurMonth() && c.getDay() == day) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        java.util.Calendar first = (java.util.Calendar) today.clone();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float w = getWidth() / 7f;
        float h = getHeight() / 6f;
        paint.setTextSize(h / 3);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float x = (cell % 7 + 0.5f) * w;
            float y = (cell / 7 + 0.5f) * h;
            if (isScheme(day)) {
                paint.setColor(Color.rgb(30, 136, 229));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, Math.min(w, h) / 2.5f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(day == getCurDay() ? Color.rgb(30, 136, 229) : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), x, y + paint.getTextSize() / 3, paint);
        }
    }
}
