/*
 * Stand-in for the calendarlistview library (com.andexert.calendarlistview, the variant the app was
 * written against; no registry serves it), written for this project: a vertical list of months,
 * from the controller's first month of its first year to its last month of its last year, each
 * month as high as the controller's row height. Days added with addSpecifiedDay show in their
 * colour; a tapped day goes to the controller. The controller hears of each scroll, and of where
 * the list came to rest and how far it had moved.
 */
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DayPickerView extends RecyclerView {
    private DatePickerController mController;
    private SimpleMonthAdapter mAdapter;
    /** Marked days by their "yyyy-MM-dd". */
    private final Map<Object, SimpleMonthAdapter.CalendarDay> mSpecifiedDays = new HashMap<>();
    private long mOverScroll;

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setController(DatePickerController controller) {
        mController = controller;
        mAdapter = new SimpleMonthAdapter(getContext(), controller, mSpecifiedDays);
        setAdapter(mAdapter);
    }

    /** Whether a tapped day stays shown as selected. */
    public void setCanBeSelected(boolean canBeSelected) {
        mAdapter.setCanBeSelected(canBeSelected);
    }

    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    /** The position of today's month, or the last month when today is past it. */
    public int getCurrentMonthPosition() {
        Calendar today = Calendar.getInstance();
        int position = (today.get(Calendar.YEAR) - mController.getMinYear()) * 12
                + today.get(Calendar.MONTH) - mController.getFirstMonth();
        return Math.max(0, Math.min(position, getItemCount() - 1));
    }

    /** A new calendar at the first of the month at position, 00:00:00. */
    public Calendar getItemMonth(int position) {
        return mAdapter.getMonth(position);
    }

    public Map<Object, SimpleMonthAdapter.CalendarDay> getSpecifiedDays() {
        return mSpecifiedDays;
    }

    /** Marks the day in its colour; a day marked again takes the new colour. */
    public void addSpecifiedDay(SimpleMonthAdapter.CalendarDay day) {
        mSpecifiedDays.put(new SimpleDateFormat("yyyy-MM-dd").format(day.getDate()), day);
    }

    /** Draws the months again with the marked days. */
    public void refreshDays() {
        mAdapter.notifyDataSetChanged();
    }

    /** A month is as high as the controller's row height, which may follow this view's height. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAdapter != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDays();
                }
            });
        }
    }

    private int firstVisiblePosition() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        mOverScroll += dy;
        if (mController != null) {
            mController.onScrolled(dy, firstVisiblePosition());
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (mController != null) {
            mController.onScrollStateChanged(firstVisiblePosition(), state, mOverScroll);
        }
        if (state == SCROLL_STATE_IDLE) {
            mOverScroll = 0;
        }
    }
}
