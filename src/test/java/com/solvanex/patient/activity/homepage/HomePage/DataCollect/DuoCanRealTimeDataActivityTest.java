/*
 * Tests the live view of the DuoCan pair, opened from the detail screen that DuoCanUnits sets up.
 * Values sent by the head and chest units are checked in the screen's text fields and in the point
 * count of each line chart, and a second send shows that the fields change. The second test counts
 * the receivers and bound service connections on the application before the live view opens and
 * after it closes through its lifecycle, and expects the same counts.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The DuoCan pair's live view, opened from its detail screen as found and opened from my devices. */
@RunWith(RobolectricTestRunner.class)
public class DuoCanRealTimeDataActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(DuoCanRealTimeDataActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Counts the entries of the chart's first data set, so a wave of 40 samples gives 40 points.
     */
    private static int points(DuoCanRealTimeDataActivity screen, int chart) {
        LineChart lineChart = screen.findViewById(chart);
        return ((LineDataSet) lineChart.getData().getDataSets().get(0)).getValues().size();
    }

    @Test
    public void headAndChestValuesShowAndChange() throws Exception {
        DuoCanUnits units = new DuoCanUnits(server.login("13800000241", "pass123"));
        units.detail.findViewById(R.id.rl_realtime).performClick();
        DuoCanRealTimeDataActivity screen = ServerRule.startNext(units.detail);
        // One second of looper time lets the live screen finish starting before values are sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The temperature is shown with one decimal followed by the unit text. Posture code 4 maps
        // to one posture label, and code 2 to another later on.
        units.head.sendHead(97, 72, 600, 4, 5, 36.8, 30);
        units.head.sendWave(new int[40]);
        ShadowLooper.idleMainLooper();
        assertEquals("36.8 摄氏度", text(screen, R.id.tv_TEMP));
        assertEquals("97", text(screen, R.id.tv_spo2));
        assertEquals("600", text(screen, R.id.tv_RR));
        assertEquals("仰卧", text(screen, R.id.tv_sleep));
        // A wave of 40 zeros adds 40 points to the head chart.
        assertEquals(40, points(screen, R.id.lineChart));

        units.head.sendHead(95, 80, 750, 2, 4, 38.2, 28);
        ShadowLooper.idleMainLooper();
        assertEquals("38.2 摄氏度", text(screen, R.id.tv_TEMP));
        assertEquals("80", text(screen, R.id.tv_pluse));
        assertEquals("750", text(screen, R.id.tv_RR));

        // After the switch to the chest tab and a second of looper time, chest values are sent,
        // and tv_RR now shows the chest's value instead of the head's.
        screen.findViewById(R.id.rb_chest).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        units.chest.sendChest(75, 16, 800, 2);
        units.chest.sendWave(1, 2, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("75", text(screen, R.id.tv_heart));
        assertEquals("16", text(screen, R.id.tv_breath));
        assertEquals("800", text(screen, R.id.tv_RR));
        assertEquals("俯卧", text(screen, R.id.tv_sleep));
        // Three wave samples give three points on the chest chart.
        assertEquals(3, points(screen, R.id.lineChartChest));

        units.chest.sendChest(90, 20, 660, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("90", text(screen, R.id.tv_heart));
    }

    @Test
    public void closedViewLetsGoOfItsReceiversAndServices() throws Exception {
        DuoCanUnits units = new DuoCanUnits(server.login("13800000245", "pass123"));
        ShadowApplication app = shadowOf(units.detail.getApplication());
        // The counts taken before the live view opens are the baseline, because the detail screen
        // already holds its own receivers and bindings.
        int receivers = app.getRegisteredReceivers().size();
        int bound = app.getBoundServiceConnections().size();
        units.detail.findViewById(R.id.rl_realtime).performClick();
        // The live activity is built from the intent the detail screen started. It is paused and
        // resumed once and left through its back image before being destroyed, after which both
        // counts must be back at the baseline.
        ActivityController<DuoCanRealTimeDataActivity> live = Robolectric.buildActivity(DuoCanRealTimeDataActivity.class, shadowOf(units.detail).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        live.pause().resume();
        live.get().findViewById(R.id.bar_left_image).performClick();
        live.pause().stop().destroy();
        assertEquals(receivers, app.getRegisteredReceivers().size());
        assertEquals(bound, app.getBoundServiceConnections().size());
    }
}
