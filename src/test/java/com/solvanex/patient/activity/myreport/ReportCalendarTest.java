/*
 * Drives the report calendar reached from the home page under Robolectric, with recordings
 * uploaded through Uploads at times built by at. The helpers chain together: openCalendar waits
 * for the first load, and openDay taps a day cell and returns the kinds screen it starts. openKind
 * taps a kind and waits for the expected report count, while tapReport and firstRowText act on the
 * laid-out rows. The tests cover which days are marked, the screen and extras each report opens
 * with, a child report held back, separation between accounts, and loading past the first page of
 * 20.
 */
package com.solvanex.patient.activity.myreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andexert.calendarlistview.library.DayPickerView;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.fragment.MyReportActivity;
import com.solvanex.patient.widget.MyDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** My reports from the home page: the calendar of report days, a day's report kinds, a kind's reports and their screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportCalendarTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** The time (s) of day of this month at hour. */
    private static long at(int day, int hour) {
        // Keeps the current year and month, and Calendar is lenient, so a day past the month's end
        // rolls into the next month. Milliseconds stay as they are now, but the division by 1000
        // drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** Taps the home page's entry and waits for the calendar's first answer. */
    static MyReportActivity openCalendar(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.home_calendar).performClick();
        MyReportActivity calendar = ServerRule.startNext(main);
        // The calendar counts as loaded once its loading view is GONE.
        ServerRule.waitFor(() -> calendar.findViewById(R.id.loading).getVisibility() == View.GONE);
        return calendar;
    }

    /** The day cells of the month that the calendar shows at position, week by week. */
    private static List<TextView> cells(DayPickerView picker, int position) {
        // Runs pending main-looper work so the month views are laid out before they are read.
        ShadowLooper.idleMainLooper();
        // Child 1 of the month view is taken as the grid of week rows, each read as seven cells; a
        // row with fewer children adds nulls, which dayCell then fails on.
        ViewGroup weeks = (ViewGroup) ((ViewGroup) picker.getLayoutManager().findViewByPosition(position)).getChildAt(1);
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < weeks.getChildCount(); i++) {
            for (int j = 0; j < 7; j++) {
                cells.add((TextView) ((ViewGroup) weeks.getChildAt(i)).getChildAt(j));
            }
        }
        return cells;
    }

    private static TextView dayCell(DayPickerView picker, int position, int day) {
        for (TextView cell : cells(picker, position)) {
            // Blank padding cells never match a day number; a day that is not found ends in an
            // AssertionError naming it.
            if (String.valueOf(day).contentEquals(cell.getText())) {
                return cell;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** The names the list shows, once it shows some. */
    static List<String> rows(ListView list) throws InterruptedException {
        ServerRule.waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Uses String.valueOf of each adapter item, so the items' toString must give the names
            // the tests compare against.
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /** Taps a marked day and returns its report kinds. */
    static ReportTypeActivity openDay(MyReportActivity calendar, int day) {
        DayPickerView picker = calendar.findViewById(R.id.pickerView);
        // Looks the day up in the month the picker reports as current, so day must belong to this
        // month.
        dayCell(picker, picker.getCurrentMonthPosition(), day).performClick();
        return ServerRule.startNext(calendar);
    }

    /** Taps the kind at position and returns its list once it shows count reports. */
    static DayReportListActivity openKind(ReportTypeActivity kinds, int position, int count) throws InterruptedException {
        ListView list = kinds.findViewById(R.id.report_type_list);
        // Passes the row view built by the adapter, with id 0, as a real tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        DayReportListActivity reports = ServerRule.startNext(kinds);
        RecyclerView rows = reports.findViewById(R.id.swipe_target);
        ServerRule.waitFor(() -> rows.getAdapter().getItemCount() == count);
        return reports;
    }

    /** Opens the home page's calendar, the day of time (s, this month) and the kind named; returns its list once it shows count reports. */
    static DayReportListActivity openKind(MainActivity main, long time, String kind, int count) throws InterruptedException {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time * 1000);
        ReportTypeActivity kinds = openDay(openCalendar(main), day.get(Calendar.DAY_OF_MONTH));
        // Finds the kind's position by its name; an unlisted name gives -1 from indexOf, and the
        // tap then fails.
        return openKind(kinds, rows(kinds.findViewById(R.id.report_type_list)).indexOf(kind), count);
    }

    /** Taps the report at position. */
    static void tapReport(DayReportListActivity reports, int position) {
        RecyclerView rows = reports.findViewById(R.id.swipe_target);
        // Lets the recycler lay out so the holder exists; a position that is not laid out gives a
        // null holder and a NullPointerException.
        ShadowLooper.idleMainLooper();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The text of the view id in the row of the list's first report. */
    static String firstRowText(DayReportListActivity reports, int id) {
        ShadowLooper.idleMainLooper();
        RecyclerView rows = reports.findViewById(R.id.swipe_target);
        return ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    /** Drags a finger on view from y to y, resting before it lifts. */
    private static void drag(View view, int from, int to) {
        // All events share the down time t. Ten moves step evenly from from to to, then a last
        // move a second later at the same point rests the finger, so little speed is left at the
        // lift.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 50, to, 0));
    }

    @Test
    public void calendarMarksReportDaysWhichOpenTheirKindsAndLists() throws Exception {
        MainActivity main = server.login("13800000081", "pass123");
        // Reports fall on days 1 and 2 of this month, while day 3 has none and so gets no
        // background mark.
        Uploads.send("sleep", "2", Uploads.spo2(at(1, 22), 40));
        Uploads.send("sleep", "16", Uploads.bp(at(2, 0), "10:00 140/90", "14:00 150/95"));
        MyReportActivity calendar = openCalendar(main);
        DayPickerView picker = calendar.findViewById(R.id.pickerView);
        int month = picker.getCurrentMonthPosition();
        assertNotNull(dayCell(picker, month, 1).getBackground());
        assertNotNull(dayCell(picker, month, 2).getBackground());
        assertNull(dayCell(picker, month, 3).getBackground());

        ReportTypeActivity kinds = openDay(calendar, 2);
        assertEquals(Arrays.asList("动态血压"), rows(kinds.findViewById(R.id.report_type_list)));
        DayReportListActivity reports = openKind(kinds, 0, 1);
        assertEquals("我的动态血压", SpoReportsTest.text(reports, R.id.bar_title));
        // The row time is day 2's date with 10:00:00, the first reading's time, not the upload's
        // midnight start.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(at(2, 0) * 1000)) + " 10:00:00", firstRowText(reports, R.id.time));

        // Dragging down 300 pixels shows the previous month, which loads its own marks; with no
        // reports there, none of its cells has a background.
        drag(picker, 10, 310);
        ServerRule.waitFor(() -> calendar.findViewById(R.id.loading).getVisibility() == View.GONE);
        for (TextView cell : cells(picker, month - 1)) {
            assertNull(cell.getBackground());
        }
    }

    @Test
    public void eachReportOfADayOpensItsScreen() throws Exception {
        MainActivity main = server.login("13800000082", "pass123");
        // Each upload returns the report id, which is later matched against the started screen's
        // report_id extra.
        String adult = Uploads.send("sleep", "2", Uploads.spo2(at(1, 1), 40));
        String child = Uploads.send("sleep", "2", Uploads.spo2(at(1, 2), 8, 78, 78, 78));
        String cms50s = Uploads.send("sleep", "17", Uploads.spo2(at(1, 3), 40));
        String lung = Uploads.send("sleep", "11", Uploads.lung(at(1, 14) + 940, "4.2,2.7,7"));
        String bp = Uploads.send("sleep", "16", Uploads.bp(at(1, 0), "05:00 140/90"));
        String hypoxemia = Uploads.send("spo2", "17", Uploads.spo2(at(1, 6), 40));
        String ecg = Uploads.send("sleep", "2", Uploads.ecg(at(1, 7), "72", "45"));
        // The child report is confirmed so that it opens; the next test shows that an unconfirmed
        // one does not.
        server.server.confirmChildReport(child);
        MyReportActivity calendar = openCalendar(main);
        ReportTypeActivity kinds = openDay(calendar, 1);
        // The five kinds appear in this fixed order, and the table below addresses them by these
        // positions.
        assertEquals(Arrays.asList("动态血氧", "肺功能", "单导心电", "动态血压", "低氧血症"), rows(kinds.findViewById(R.id.report_type_list)));

        // Each row holds the kind's position, then pairs of expected screen class and report id in
        // list order; (length − 1) / 2 gives the number of reports, so 7 entries mean 3.
        Object[][] expected = {
                {0, DashboardActivity.class, adult, ChildDashboardActivity.class, child, CMS50SDashboardActivity.class, cms50s},
                {1, P10DashboardActivity.class, lung},
                {3, BPWReportActivity.class, bp},
                {4, NewSpoReportActivity.class, hypoxemia}};
        for (Object[] kind : expected) {
            DayReportListActivity reports = openKind(kinds, (Integer) kind[0], (kind.length - 1) / 2);
            for (int i = 0; i < (kind.length - 1) / 2; i++) {
                tapReport(reports, i);
                Intent screen = shadowOf(reports).getNextStartedActivity();
                assertEquals(((Class<?>) kind[1 + 2 * i]).getName(), screen.getComponent().getClassName());
                assertEquals(kind[2 + 2 * i], screen.getStringExtra("report_id"));
                // pdf_url must carry the server's file for that same report.
                assertEquals(server.server.reportFile((String) kind[2 + 2 * i]), screen.getStringExtra("pdf_url"));
            }
        }
        DayReportListActivity lungList = openKind(kinds, 1, 1);
        // The lung upload at 14:00 plus 940 seconds is listed as 14:15:40.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(at(1, 0) * 1000)) + " 14:15:40", firstRowText(lungList, R.id.time));
        DayReportListActivity bpList = openKind(kinds, 3, 1);
        tapReport(bpList, 0);
        BPWReportActivity screen = ServerRule.startNext(bpList);
        ServerRule.waitFor(() -> !SpoReportsTest.text(screen, R.id.tv_AllDaySBP).isEmpty());
        // A single 140/90 reading makes the all-day systolic value 140.
        assertEquals("140", SpoReportsTest.text(screen, R.id.tv_AllDaySBP));

        DayReportListActivity ecgList = openKind(kinds, 2, 1);
        // The ECG row is labelled abnormal and opens the file viewer with its report file rather
        // than a dashboard.
        assertEquals("异常", firstRowText(ecgList, R.id.servity));
        tapReport(ecgList, 0);
        Intent file = shadowOf(ecgList).getNextStartedActivity();
        assertEquals(ReportViewActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(server.server.reportFile(ecg), file.getStringExtra("pdf_url"));
    }

    @Test
    public void childReportWaitsForItsDoctorAndNoOneElsesReportIsListed() throws Exception {
        MainActivity main = server.login("13800000083", "pass123");
        Uploads.send("sleep", "2", Uploads.spo2(at(1, 2), 8, 78, 78, 78));
        DayReportListActivity reports = openKind(main, at(1, 2), "动态血氧", 1);
        tapReport(reports, 0);
        // An unconfirmed child report starts no screen and shows a MyDialog instead.
        assertNull(shadowOf(reports).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyDialog);

        MyReportActivity other = openCalendar(server.login("13800000084", "pass123"));
        DayPickerView picker = other.findViewById(R.id.pickerView);
        // The second account sees no mark on day 1, even though the first account uploaded there.
        assertNull(dayCell(picker, picker.getCurrentMonthPosition(), 1).getBackground());
    }

    @Test
    public void aDayOfMoreThanAPageLoadsTheRestAtItsEnd() throws Exception {
        MainActivity main = server.login("13800000085", "pass123");
        // Twenty-one lung reports a minute apart on day 1, one more than the first page of 20.
        for (int i = 0; i < 21; i++) {
            Uploads.send("sleep", "11", Uploads.lung(at(1, 0) + 60 * i, "4.2,2.7,7"));
        }
        DayReportListActivity reports = openKind(main, at(1, 0), "肺功能", 20);
        RecyclerView rows = reports.findViewById(R.id.swipe_target);
        ServerRule.waitFor(() -> rows.getAdapter().getItemCount() == 20);
        // Drags up far past the end to reach the last row and bring in the next page, which adds
        // the 21st report.
        drag(rows, 300, -3000);
        ServerRule.waitFor(() -> rows.getAdapter().getItemCount() == 21);
    }
}
