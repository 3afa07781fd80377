/*
 * Checks the lung-function, blood-pressure and multi-parameter report screens under Robolectric.
 * Each test uploads a recording through Uploads and opens its report from the calendar with
 * Uploads.open. Each waits until a chosen text view is non-empty, then compares shown values with
 * fixed figures. All tests share one account, logged in before each test.
 */
package com.solvanex.patient.activity.myreport;

import static com.solvanex.patient.activity.myreport.SpoReportsTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceDuoCanAllData;
import com.solvanex.patient.widget.MyGridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lung-function, blood-pressure and multi-parameter report screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherReportsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void logIn() throws InterruptedException {
        main = server.login("13800000008", "pass123");
    }

    @Test
    public void lungReportClassifiesBestBlow() throws Exception {
        Uploads.send("sleep", "11", Uploads.lung(Uploads.NOW, "4.2,2.7,7", "4.0,2.9,2"));
        // Waits until the classification text is filled, since every value on the screen is
        // checked only after it appears.
        P10DashboardActivity screen = Uploads.open(main, Uploads.NOW, "肺功能", 0, a -> !text(a, R.id.tv_stytle).isEmpty());
        assertEquals("中度阻塞性通气功能障碍", text(screen, R.id.tv_stytle));
        assertEquals("肺量计检查质量等级：A/C", text(screen, R.id.tv_level));
        assertEquals("73", text(screen, R.id.tv_feiage));
        MyGridView grid = screen.findViewById(R.id.m_gridview);
        // Grid cell 2 holds the FEV1 value; its view is built straight from the adapter, so no
        // layout pass is needed.
        TextView fev1 = grid.getAdapter().getView(2, null, grid).findViewById(R.id.value);
        assertEquals("70", fev1.getText().toString());
    }

    @Test
    public void bloodPressureReportShowsDayNightAndMorning() throws Exception {
        Uploads.send("sleep", "16", Uploads.bp(Uploads.NOW,
                "10:00 140/90", "14:00 150/95", "23:00 120/70", "02:00 110/66", "06:30 145/92"));
        BPWReportActivity screen = Uploads.open(main, Uploads.NOW, "动态血压", 0, a -> !text(a, R.id.tv_AllDaySBP).isEmpty());
        // The figures fit the readings: all-day systolic (140+150+120+110+145)/5 = 133; day
        // readings at 10:00, 14:00 and 06:30 give 145; night readings at 23:00 and 02:00 give 115.
        // The dip (145−115)/145 ≈ 20.7% shows as 21%, and the morning peak 145−110 = 35 is the
        // 06:30 reading less the lowest night reading.
        assertEquals("133", text(screen, R.id.tv_AllDaySBP));
        assertEquals("145", text(screen, R.id.tv_DaySBP));
        assertEquals("115", text(screen, R.id.tv_NightSBP));
        assertEquals("21%", text(screen, R.id.tv_TS));
        assertEquals("35", text(screen, R.id.tv_MorningPeakBPValue));
        assertEquals("降压治疗 否", text(screen, R.id.tv_BPTreatment));
    }

    /** Uploads a multi-parameter record, each head temperature given for its sample's index in the SpO2 data, and opens its report. */
    private DuoCanReportActivity openMultiParameterReport(java.util.function.IntUnaryOperator temperature) throws Exception {
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "dc";
        all.dc = new NewDeviceDuoCanAllData();
        all.dc.start_time = Uploads.NOW;
        NewDeviceAllData spo2 = Uploads.spo2(Uploads.NOW, 40, 88, 88);
        // The SpO2 data alternates saturation and pulse values, so even index i is a saturation, i
        // + 1 is its pulse, and the temperature is asked for at that even index.
        for (int i = 0; i < spo2.spos.Data.size(); i += 2) {
            all.dc.Data.Head.spo2.add(spo2.spos.Data.get(i));
            all.dc.Data.Head.pr.add(spo2.spos.Data.get(i + 1));
            all.dc.Data.Head.temp.add(temperature.applyAsInt(i));
        }
        Uploads.send("27", "18", all);
        return Uploads.open(main, Uploads.NOW, "体征监测", 0, a -> !text(a, R.id.tv_ewen).isEmpty());
    }

    @Test
    public void multiParameterReportShowsTemperatureAndHypoxemia() throws Exception {
        // Only the sample at index 100 reads 168 and the rest read 165, yet the screen shows 36.8,
        // so the shown temperature follows the highest sample rather than the majority.
        DuoCanReportActivity screen = openMultiParameterReport(i -> i == 100 ? 168 : 165);
        assertEquals("36.8", text(screen, R.id.tv_ewen));
        assertEquals("96", text(screen, R.id.tv_pjybhd));
        assertEquals("70", text(screen, R.id.tv_pjxl));
        assertEquals("2", text(screen, R.id.tv_hypoxemiaCount));
    }

    @Test
    public void multiParameterReportShowsMildFeverAsMild() throws Exception {
        // Every sample at 175 shows as 37.5 and is graded as a mild abnormality.
        DuoCanReportActivity screen = openMultiParameterReport(i -> 175);
        assertEquals("37.5", text(screen, R.id.tv_ewen));
        assertEquals("轻度异常", text(screen, R.id.tv_tempsize));
    }
}
