/*
 * Stand-in for the calendarlistview library (com.andexert.calendarlistview, the variant the app was
 * written against; no registry serves it), written for this project: the months of a DayPickerView,
 * each its title and its days in a week grid (Sunday first); a marked day shows its colour, and
 * a tap on a day goes to the controller.
 */
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SimpleMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final DatePickerController mController;
    private final Map<Object, CalendarDay> mSpecifiedDays;
    private boolean mCanBeSelected = true;
    private String mSelectedDay;

    SimpleMonthAdapter(Context context, DatePickerController controller, Map<Object, CalendarDay> specifiedDays) {
        mContext = context;
        mController = controller;
        mSpecifiedDays = specifiedDays;
    }

    void setCanBeSelected(boolean canBeSelected) {
        mCanBeSelected = canBeSelected;
    }

    Calendar getMonth(int position) {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(mController.getMinYear(), mController.getFirstMonth() + position, 1, 0, 0, 0);
        return month;
    }

    @Override
    public int getItemCount() {
        return (mController.getMaxYear() - mController.getMinYear()) * 12
                + mController.getLastMonth() - mController.getFirstMonth() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout month = new LinearLayout(mContext);
        month.setOrientation(LinearLayout.VERTICAL);
        month.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(mContext);
        title.setGravity(Gravity.CENTER);
        month.addView(title);
        LinearLayout weeks = new LinearLayout(mContext);
        weeks.setOrientation(LinearLayout.VERTICAL);
        month.addView(weeks);
        return new RecyclerView.ViewHolder(month) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LinearLayout month = (LinearLayout) holder.itemView;
        int height = mController.getRowHeight();
        month.getLayoutParams().height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        Calendar first = getMonth(position);
        ((TextView) month.getChildAt(0)).setText(new SimpleDateFormat("yyyy-MM").format(first.getTime()));
        LinearLayout weeks = (LinearLayout) month.getChildAt(1);
        weeks.removeAllViews();
        LinearLayout week = null;
        int cells = first.get(Calendar.DAY_OF_WEEK) - 1 + first.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < (cells + 6) / 7 * 7; i++) {
            if (i % 7 == 0) {
                week = new LinearLayout(mContext);
                weeks.addView(week);
            }
            int day = i - first.get(Calendar.DAY_OF_WEEK) + 2;
            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, 16, 0, 16);
            week.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (day < 1 || day > first.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                continue;
            }
            final CalendarDay calendarDay = new CalendarDay(first.get(Calendar.YEAR), first.get(Calendar.MONTH), day);
            final String name = key.format(calendarDay.getDate());
            text.setText(String.valueOf(day));
            CalendarDay marked = mSpecifiedDays.get(name);
            if (marked != null) {
                text.setBackgroundColor(marked.color);
            }
            text.setSelected(name.equals(mSelectedDay));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCanBeSelected) {
                        mSelectedDay = name;
                        notifyDataSetChanged();
                    }
                    mController.onDayOfMonthSelected(calendarDay.year, calendarDay.month, calendarDay.day);
                }
            });
        }
    }

    /** A day (month 0-based), with the colour it is marked in. */
    public static class CalendarDay {
        int year, month, day, color;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /** The day of the time, marked in color. */
        public CalendarDay(long timeInMillis, int color) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            this.color = color;
        }

        public Date getDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar.getTime();
        }
    }

    /** A selected range of days; the app names it only as a type. */
    public static class SelectedDays<K> {
    }
}
