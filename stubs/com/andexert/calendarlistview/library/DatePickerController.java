/*
 * Stand-in for the calendarlistview library (com.andexert.calendarlistview, the variant the app was
 * written against; no registry serves it), written for this project: what DayPickerView asks of
 * the screen that shows it, and tells it.
 */
package com.andexert.calendarlistview.library;

public interface DatePickerController {
    int getMaxYear();

    int getLastMonth();

    int getFirstMonth();

    int getMinYear();

    /** The height of one month. */
    int getRowHeight();

    /** A tapped day; month is 0-based. */
    void onDayOfMonthSelected(int year, int month, int day);

    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);

    void onScrolled(int dy, long position);

    /** The list's scroll state changed; position is its first visible month, overScroll how far it moved since it last came to rest. */
    void onScrollStateChanged(int position, int scrollState, long overScroll);
}
