/*
 * Shows a patient's medical reports on a scrollable month calendar and colors each day that has a
 * report by the report's severity. initData reads the patient uid and display name from the
 * intent, computes the current month's bounds in epoch seconds, then builds the title bar and the
 * calendar, which loads the current month at once. When scrolling stops, onScrollStateChanged
 * works out the bounds of the month in view and passes them through updateMonthReport to
 * getDownloadReportList. A successful response is sorted, and fillDatas marks each report's day on
 * the picker. Tapping a marked day opens ReportTypeActivity for that date.
 */
package com.solvanex.patient.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.myreport.ReportTypeActivity;
import com.solvanex.patient.data.ReportCalendarNewData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MyReportActivity extends BaseActivity implements DatePickerController {

    /**
     * Holds the last successful month response, sorted in place before it is drawn.
     */
    private ReportCalendarNewData[] datas;

    private HashMap<String, Object> reports;


    private TextView title;
    private ImageView barLeftImage, barBottomLine;
    private BaseVolley volley;

    private DayPickerView dayPickerView;


    private long nowmonth = 0;

    /**
     * Keyed by a month's begin time in epoch seconds; updateMonthReport checks it before it
     * requests a month.
     */
    private Map<Long, Boolean> mDownloadedMonthReport;
    private ProgressBar mLoading;
    private String uid;
    private String familyname;

    /**
     * These are static, so every instance shares them, and each initData overwrites them with the
     * current month.
     */
    private static int mCurrentMonth, mCurrentYear;
    private static long mCurrentMonthBeginTime, mCurrentMonthEndTime;

    public MyReportActivity() {
    }



    @Override
    public void setContentView() {
        setContentView(R.layout.fragment_myreport);
    }

    @Override
    public void findIDs() {
    }

    @Override
    public void setListener() {
    }

    @Override
    public void initData() {
        // Either extra may be null; getDownloadReportList replaces an empty uid with the logged-in
        // patient's uid.
        uid = getIntent().getStringExtra("uid");
        familyname = getIntent().getStringExtra("familyname");
        Calendar calendarBegin = Calendar.getInstance();
        mCurrentYear = calendarBegin.get(Calendar.YEAR);
        mCurrentMonth = calendarBegin.get(Calendar.MONTH);
        // The begin time is the first day of this month at 00:00:00. Milliseconds are not cleared,
        // but dividing by 1000 drops them.
        calendarBegin.set(Calendar.DAY_OF_MONTH, 1);
        calendarBegin.set(Calendar.HOUR_OF_DAY, 0);
        calendarBegin.set(Calendar.MINUTE, 0);
        calendarBegin.set(Calendar.SECOND, 0);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.DAY_OF_MONTH, calendarBegin.getActualMaximum(Calendar.DATE));
        // Hour 24 on a lenient Calendar rolls over to 00:00 of the next day. For a 30-day month,
        // day 30 hour 24 becomes day 1 of the next month, so the end bound is the instant the next
        // month starts.
        calendarEnd.set(Calendar.HOUR_OF_DAY, 24);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);

        // Both bounds are in epoch seconds because the report request takes seconds.
        mCurrentMonthEndTime = calendarEnd.getTimeInMillis() / 1000L;
        mCurrentMonthBeginTime = calendarBegin.getTimeInMillis() / 1000L;
        mDownloadedMonthReport = new HashMap<>();

        volley = BaseVolley.getInstance(this);
        initActionBar();
        initWidgets();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips the redraw if the calendar has not been built yet.
        if (dayPickerView != null) {
            dayPickerView.refreshDays();
        }
    }

    private void initWidgets() {
        mLoading = (ProgressBar) findViewById(R.id.loading);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {// API 23
            Drawable d = getApplicationContext().getApplicationContext().getResources()
                    .getDrawable(R.drawable.loading_api23);
            mLoading.setIndeterminateDrawable(d);
        }
        mLoading.setVisibility(View.VISIBLE);
        dayPickerView = (DayPickerView) findViewById(R.id.pickerView);
        // This activity supplies the picker's year and month range and receives its day and scroll
        // callbacks.
        dayPickerView.setController(this);
        dayPickerView.setCanBeSelected(false);
        // The picker jumps to the current month, and that month's reports are requested right
        // away.
        dayPickerView.scrollToPosition(dayPickerView.getCurrentMonthPosition());
        updateMonthReport(mCurrentMonthBeginTime, mCurrentMonthEndTime);
    }


    /**
     * Together with getMinYear and getFirstMonth, this limits the calendar to January 2015 through
     * the current month.
     */
    @Override
    public int getMaxYear() {
        return mCurrentYear;
    }

    @Override
    public int getLastMonth() {
        return mCurrentMonth;
    }

    @Override
    public int getFirstMonth() {
        return 0;
    }

    @Override
    public int getMinYear() {
        return 2015;
    }


    @Override
    public int getRowHeight() {
        // Each month row is as tall as the picker itself. getHeight returns 0 until the view has
        // been laid out.
        return dayPickerView.getHeight();
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        Map<Object, SimpleMonthAdapter.CalendarDay> days = dayPickerView.getSpecifiedDays();
        // Only days that fillDatas marked respond to a tap; the marked-day map is looked up by the
        // day's yyyy-MM-dd string.
        if (days != null && days.containsKey(getDateString(new SimpleMonthAdapter.CalendarDay(year, month, day)))) {
            Calendar calendar = Calendar.getInstance();
            // The month is 0-based, as Calendar expects, and the time is set to midnight of the
            // tapped day.
            calendar.set(year, month, day, 0, 0, 0);
            long time = calendar.getTimeInMillis();
            long time_s = time / 1000L;
            Intent intent = new Intent(this, ReportTypeActivity.class).putExtra("uid", uid).putExtra("familyname", familyname);
            // The report-type screen receives the day's start in milliseconds, not seconds.
            intent.putExtra("time", time);
            startActivity(intent);
        }
    }

    /**
     * Requests a month only when its begin time is positive, and then only if it is the current
     * month, nothing has been recorded yet, or this month is not recorded. A begin time of 0,
     * which comes from a scroll with no overscroll, never triggers a request.
     */
    protected void updateMonthReport(long monthBeginTime, long endTime) {
        if (monthBeginTime > 0 && (mCurrentMonthBeginTime == monthBeginTime
                || mDownloadedMonthReport.isEmpty()
                || (!mDownloadedMonthReport.containsKey(monthBeginTime)))) {
            Logger.t(1).d("Refresh month report of " + monthBeginTime);
            getDownloadReportList(monthBeginTime, endTime);
        }
    }

    @Override
    public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
    }

    private void getDownloadReportList(long monthBeginTime, long endTime) {
        mLoading.setVisibility(View.VISIBLE);

        User userInfo = Preferences.getUserInfo();

        // The fallback uid is stored in the field, so later month requests reuse it.
        if (StringUtils.isEmptyWithTrim(uid)) uid = userInfo.patient_uid;
        // Both bounds are sent as decimal strings of epoch seconds.
        volley.getNewMonthCalendarReport(uid, "" + monthBeginTime, "" + endTime, new BaseVolley.ResponseListener<ReportCalendarNewData[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the calendar keeps its current marks; the user sees a short toast and
                // the spinner is hidden.
                Toast.makeText(MyReportActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
                mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Result<ReportCalendarNewData[]> result) {
                // Only a successful response with data replaces datas. Arrays.sort requires the
                // elements to be Comparable, and fillDatas compares each entry only with the one
                // before it, so it relies on this order.
                if ((result.data != null ) && (result.isSuccess())) {
                    datas = result.data;
                    Arrays.sort(datas);
                    fillDatas(datas);
                }
                // The spinner is hidden whether or not the response was used.
                mLoading.setVisibility(View.GONE);
            }
        });
    }

    // Marks report days on the calendar; reports on the same day keep the highest severity color
    private void fillDatas(ReportCalendarNewData[] datas) {
        int color = getResources().getColor(R.color.color_zhengcheng);
        long currentDate = 0;
        long lastDate = 0;

        // Holds the highest severity seen so far for the day being processed; it is reset when a
        // new day starts.
        int startcolor = 0;

        for (int i = 0; i < datas.length; i++) {
            // report_time is in epoch seconds, which is why it is multiplied by 1000 when the day
            // is marked.
            currentDate = datas[i].report_time;
            if (i == 0) {
                // The first entry is compared with time 0, so it normally takes the new-day
                // branch.
                lastDate = 0;
            } else {
                lastDate = datas[i - 1].report_time;
            }
            // Two reports fall on the same day when DateUtils renders both times to the same
            // string.
            if (DateUtils.getLongToString(currentDate).equals(DateUtils.getLongToString(lastDate))) {
                    // Only these six report types carry a severity; other types keep the day's
                    // current color.
                    if (datas[i].getReport_type() == 3 || datas[i].getReport_type() == 20 || datas[i].getReport_type() == 22 || datas[i].getReport_type() == 24 || datas[i].getReport_type() == 26 || datas[i].getReport_type() == 27) {
                    int severity = datas[i].getSeverity();
                    // A severity of 10 counts as none and takes the running maximum, a higher
                    // value raises the maximum, and a lower value is replaced by it. For
                    // severities 1, 10, 3 on one day, the colors go 1, then 1, then 3.
                    if (severity == 10) severity = startcolor;
                    else if (severity > startcolor) startcolor = severity;
                    else severity = startcolor;
                    // A severity outside 0 to 3 leaves color as it was for the previous entry.
                    switch (severity) {
                        case 0:
                            color = getResources().getColor(R.color.color_zhengcheng);
                            break;
                        case 1:
                            color = getResources().getColor(R.color.color_qingdu);
                            break;
                        case 2:
                            color = getResources().getColor(R.color.color_zhongdu);
                            break;
                        case 3:
                            color = getResources().getColor(R.color.color_chaozhongdu);
                            break;
                    }
                    // The same day is added again with the updated color each time a later report
                    // on that day is processed.
                    SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(currentDate * 1000L, color);
                    dayPickerView.addSpecifiedDay(calendarDay);
                } else {
                        // A report without severity turns the day normal only when no severity has
                        // been seen for it; otherwise the previous color is kept.
                        if(startcolor == 0) color = getResources().getColor(R.color.color_zhengcheng);
                        SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(currentDate * 1000L, color);
                        dayPickerView.addSpecifiedDay(calendarDay);
                   }
            } else {
                if (datas[i].getReport_type() == 3 || datas[i].getReport_type() == 20 || datas[i].getReport_type() == 22 || datas[i].getReport_type() == 24 || datas[i].getReport_type() == 26 || datas[i].getReport_type() == 27) {
                    startcolor = datas[i].getSeverity();
                    // On a new day, a severity of 10 or any negative value counts as normal (0).
                    if(startcolor == 10) startcolor = 0;
                    else if(startcolor <= 0) startcolor = 0;
                    switch (startcolor) {
                        case 0:
                            color = getResources().getColor(R.color.color_zhengcheng);
                            break;
                        case 1:
                            color = getResources().getColor(R.color.color_qingdu);
                            break;
                        case 2:
                            color = getResources().getColor(R.color.color_zhongdu);
                            break;
                        case 3:
                            color = getResources().getColor(R.color.color_chaozhongdu);
                            break;
                        case 10:
                            color = getResources().getColor(R.color.color_zhengcheng);
                            break;
                    }
                    SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(currentDate * 1000L, color);
                    dayPickerView.addSpecifiedDay(calendarDay);

                } else {
                    // A new day that starts with a report without severity resets the running
                    // maximum and uses the normal color.
                    startcolor = 0;
                    color = getResources().getColor(R.color.color_zhengcheng);
                    SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(currentDate * 1000L, color);
                    dayPickerView.addSpecifiedDay(calendarDay);
                }
            }
        }

        // The calendar is redrawn once, after all days have been added.
        dayPickerView.refreshDays();

    }

    @Override
    public void onScrolled(int dy, long position) {
    }

    @Override
    public void onScrollStateChanged(int position, int scrollState, long overScroll) {
        // Work is done only when the scroll state reaches 0; intermediate states are ignored.
        if (scrollState == 0) {
            Calendar c;
            long beginTime = 0;
            long endTime = 0;
            c = Calendar.getInstance();
            // A positive overscroll moves on to the next month, clamped to the last item. With 6
            // items, position 5 becomes 6 and is clamped back to 5.
            if (overScroll > 0) {
                position = position + 1;
                if (position >= dayPickerView.getItemCount()) {
                    position = dayPickerView.getItemCount() - 1;
                }
                c = dayPickerView.getItemMonth(position);
                beginTime = c.getTimeInMillis() / 1000;
                // The month is fetched again so the end-of-month changes start from the item's
                // first day, after the begin time has been read.
                c = dayPickerView.getItemMonth(position);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
                c.set(Calendar.HOUR_OF_DAY, 24);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                endTime = c.getTimeInMillis() / 1000L;
            } else if (overScroll < 0) {
                c = dayPickerView.getItemMonth(position);
                beginTime = c.getTimeInMillis() / 1000;
                c = dayPickerView.getItemMonth(position);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
                c.set(Calendar.HOUR_OF_DAY, 24);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                endTime = c.getTimeInMillis() / 1000L;
            }
            // With zero overscroll the view still snaps to the position, but beginTime stays 0, so
            // no request is made.
            dayPickerView.scrollToPosition(position);
            updateMonthReport(beginTime, endTime);
        }
    }


    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);

        if (StringUtils.isNotEmptyWithTrim(familyname)) {
            // The title shows the family member's name when one was passed, otherwise a default
            // title.
            title.setText(familyname + "的报告");
        } else {
            title.setText("我的报告");
        }

        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        // Clicks on the back image reach onClick, which closes the screen.
        barLeftImage.setOnClickListener(this);

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);

    }

    private String getDateString(SimpleMonthAdapter.CalendarDay day) {
        // The pattern matches the keys that onDayOfMonthSelected looks up; it uses the default
        // locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(day.getDate());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
        }
    }


}
