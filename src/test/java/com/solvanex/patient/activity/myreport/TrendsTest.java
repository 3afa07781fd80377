/*
 * Exercises the trend screens reached from a report. Each test uploads reports on three
 * consecutive days, opens today's report through Uploads.open, taps its trend button, selects the
 * three-month range and reads the first data set of the line chart. Tapping a child of the flow
 * layout switches the charted quantity, and the series is then read again.
 */
package com.solvanex.patient.activity.myreport;

import static com.solvanex.patient.activity.myreport.SpoReportsTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The trend screens, opened from a report, over the reports of three days. */
@RunWith(RobolectricTestRunner.class)
public class TrendsTest {
    /**
     * Seconds in a day, since Uploads.NOW and the start times it feeds are in seconds, not
     * milliseconds.
     */
    private static final long DAY = 86400;

    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void logIn() throws InterruptedException {
        main = server.login("13800000009", "pass123");
    }

    /** The trend the report's trend button opens, over three months. */
    private static <T extends android.app.Activity> T openTrend(android.app.Activity report) throws InterruptedException {
        report.findViewById(R.id.look_qushi_button).performClick();
        T trend = ServerRule.startNext(report);
        // The range button is only clicked once the loading view is gone, so the click is not made
        // while the first load is still running.
        ServerRule.waitFor(() -> trend.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        trend.findViewById(R.id.three_month_radio_id).performClick();
        return trend;
    }

    private static List<Float> series(android.app.Activity trend) {
        List<Float> ys = new ArrayList<>();
        LineChart chart = trend.findViewById(R.id.chart1);
        // Only data set 0 is read, and points come back in chart order, which the tests expect
        // oldest day first.
        for (Entry e : ((LineDataSet) chart.getData().getDataSets().get(0)).getValues()) {
            ys.add(e.getY());
        }
        return ys;
    }

    @Test
    public void cms50sTrendShowsEachDaysCms50sReport() throws Exception {
        Uploads.send("sleep", "17", Uploads.spo2(Uploads.NOW - 2 * DAY, 40));
        Uploads.send("sleep", "17", Uploads.spo2(Uploads.NOW - DAY, 40, 88));
        // A device type "2" upload on the same day as the second type "17" one; the list count of
        // three below shows it is left out of this trend.
        Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW - DAY, 40, 80, 80, 80));
        Uploads.send("sleep", "17", Uploads.spo2(Uploads.NOW, 40, 84, 88));
        CMS50SDashboardActivity report = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.odi_text).isEmpty());
        CMS50SQushiActivity trend = openTrend(report);
        // 0, 6 and 12 match 0, 1 and 2 dips scaled to an hour: each recording lasts 600 s, so one
        // dip gives 1 × 3600 / 600 = 6.
        assertEquals(Arrays.asList(0f, 6f, 12f), series(trend));
        assertEquals(3, ((ListView) trend.findViewById(R.id.cms50s_listview)).getAdapter().getCount());
        ((ViewGroup) trend.findViewById(R.id.id_flowlayout)).getChildAt(3).performClick();
        // This is each day's lowest SpO2: 97 with no dip, then 88, then the smaller of 84 and 88.
        assertEquals(Arrays.asList(97f, 88f, 84f), series(trend));
    }

    @Test
    public void bloodPressureTrendShowsEachDaysReport() throws Exception {
        Uploads.send("sleep", "16", Uploads.bp(Uploads.NOW - 2 * DAY, "10:00 150/96", "23:00 130/80"));
        Uploads.send("sleep", "16", Uploads.bp(Uploads.NOW - DAY, "10:00 130/84", "23:00 110/66"));
        Uploads.send("sleep", "16", Uploads.bp(Uploads.NOW, "10:00 140/90", "23:00 120/70"));
        BPWReportActivity report = Uploads.open(main, Uploads.NOW, "动态血压", 0, a -> !text(a, R.id.tv_AllDaySBP).isEmpty());
        BPWQushiActivity trend = openTrend(report);
        // This is the mean SBP per day, oldest first: (150 + 130) / 2 = 140, then (130 + 110) / 2
        // = 120, then 130.
        assertEquals(Arrays.asList(140f, 120f, 130f), series(trend));
        ((ViewGroup) trend.findViewById(R.id.id_flowlayout)).getChildAt(2).performClick();
        // Only the 23:00 readings fall in the 22-to-6 night that Uploads.bp sets, so this series
        // is 130, 110, 120.
        assertEquals(Arrays.asList(130f, 110f, 120f), series(trend));
    }
}
