/*
 * Checks the SpO2 report screens against reports the rule's server builds from uploads sent
 * through Uploads. The screens are the adult and child dashboards, the CMS50S dashboard, the
 * hypoxemia report and the day list, plus the PDF, share and chat actions. Each test uploads a
 * record built by Uploads.spo2, sometimes edited sample by sample. It then opens the matching
 * screen and waits until one field is filled in before reading figures. The second argument of
 * send, 2 or 17, together with the kind, decides which screen the report opens on.
 */
package com.solvanex.patient.activity.myreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.helpdesk.easeui.util.IntentBuilder;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.im.ChatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SpO2 report screens, each opened on a report the server made from an upload. */
@RunWith(RobolectricTestRunner.class)
public class SpoReportsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void logIn() throws InterruptedException {
        main = server.login("13800000007", "pass123");
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsFiguresOfUpload() throws Exception {
        // 12.0 is 2 × 3600 / 600 for two falls. The 600 s comes from the rounding test's 722 s
        // less its 122 added seconds.
        Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW, 40, 88, 88));
        DashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.report_tv_oxygen_value).isEmpty());
        assertEquals("12.0", text(screen, R.id.report_tv_oxygen_value));
        assertEquals("88", text(screen, R.id.report_tv_last_SPO2_value));
        assertEquals("6.7", text(screen, R.id.report_tv_SPO2_value));
        assertEquals("70.0", text(screen, R.id.report_tv_pulse_value));
        assertEquals("OSA，轻度", text(screen, R.id.report_pointer_level));
    }

    @Test
    public void anOdiUnderTenIsGradedNormalAsTheDialReadsIt() throws Exception {
        Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW, 40, 88));
        DashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.report_tv_oxygen_value).isEmpty());
        // One fall gives 3600 / 600 = 6.0, which is under 10, so both the dial text and the risk
        // row read the lowest grade.
        assertEquals("6.0", text(screen, R.id.report_tv_oxygen_value));
        assertEquals("轻度以下氧饱和度下降", text(screen, R.id.report_pointer_level));
        assertEquals("正常", text(screen, R.id.risk_1));
    }

    @Test
    public void anOdiThatRoundsToTenIsGradedMildInTheListAsOnTheDial() throws Exception {
        // two falls in 722 s: 9.97 an hour, sent as 10.0
        NewDeviceAllData data = Uploads.spo2(Uploads.NOW, 40, 88, 88);
        // Each pass appends one one-second sample of SpO2 97 and pulse 70, taking the record from
        // 600 to 722 s with no new fall.
        for (int i = 0; i < 122; i++) {
            data.spos.Data.add(97);
            data.spos.Data.add(70);
        }
        Uploads.send("sleep", "2", data);
        // The list's grade is built from the 10.0 the server sends, so the list and the dial must
        // both read mild rather than one of them using 9.97.
        DayReportListActivity reports = ReportCalendarTest.openKind(main, Uploads.NOW, "动态血氧", 1);
        assertEquals("轻度", ReportCalendarTest.firstRowText(reports, R.id.servity));
        ReportCalendarTest.tapReport(reports, 0);
        DashboardActivity screen = ServerRule.startNext(reports);
        ServerRule.waitFor(() -> !text(screen, R.id.report_tv_oxygen_value).isEmpty());
        assertEquals("10.0", text(screen, R.id.report_tv_oxygen_value));
        assertEquals("OSA，轻度", text(screen, R.id.report_pointer_level));
    }

    @Test
    public void marksOfALostFingerInTheMiddleKeepTheTimesOfTheSamplesAfterThem() throws Exception {
        // 90 s of invalid marks (SpO2 127, pulse 255) from 100 s; the fall to 88 is at 200 s
        NewDeviceAllData data = Uploads.spo2(Uploads.NOW, 40, 88);
        // Samples 100 to 189 become invalid marks. Indexes 2i and 2i+1 hold the SpO2 and pulse of
        // sample i.
        for (int i = 100; i < 190; i++) {
            data.spos.Data.set(2 * i, 127);
            data.spos.Data.set(2 * i + 1, 255);
        }
        Uploads.send("sleep", "2", data);
        java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("HH:mm:ss");
        DashboardActivity adult = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.sleep_end).isEmpty());
        // The end stays 600 s after the start, so the marked samples are kept in the timeline
        // rather than dropped.
        assertEquals(clock.format(new java.util.Date((Uploads.NOW + 600) * 1000)), text(adult, R.id.sleep_end));
        assertEquals("70.0", text(adult, R.id.report_tv_pulse_value));
        // The same data is sent again as a CMS50S report. Its lowest-SpO2 time must stay 200 s
        // after the start, not shift back by the 90 marked seconds.
        Uploads.send("sleep", "17", data);
        CMS50SDashboardActivity cms50s = Uploads.open(main, Uploads.NOW, "动态血氧", 1, a -> !text(a, R.id.lsao2_min_time_text).isEmpty());
        assertEquals(clock.format(new java.util.Date((Uploads.NOW + 200) * 1000)), text(cms50s, R.id.lsao2_min_time_text));
    }

    @Test
    public void childReportShowsMcGillScore() throws Exception {
        // The server confirms this upload's report as a child's, and the test then expects the
        // child dashboard to open.
        server.server.confirmChildReport(Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW, 8, 78, 78, 78)));
        ChildDashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.report_tv_mcgill_value).isEmpty());
        assertEquals("4", text(screen, R.id.report_tv_mcgill_value));
        assertEquals("78", text(screen, R.id.report_tv_last_SPO2_value));
    }

    @Test
    public void cms50sReportShowsIndexAndLowestSpo2() throws Exception {
        Uploads.send("sleep", "17", Uploads.spo2(Uploads.NOW, 40, 85, 88));
        CMS50SDashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.odi_text).isEmpty());
        // The same two falls over 600 s, shown here as 12 with no decimal.
        assertEquals("12", text(screen, R.id.odi_text));
        // The lower of the two falls, 85.
        assertEquals("85%", text(screen, R.id.lsao2_min_text));
    }

    @Test
    public void cms50sReportOfAnAdultWithoutGenderOrBirthdayShowsAdultFigures() throws Exception {
        Uploads.send("sleep", "17", Uploads.spo2(Uploads.NOW, 40, 85, 88));
        CMS50SDashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.odi_text).isEmpty());
        // No gender or birthday was saved for this account, yet the adult TS90 title shows.
        assertEquals("低氧比率（TS90%）", text(screen, R.id.diyangbilv_title));
    }

    @Test
    public void hypoxemiaReportCountsFallsUnder90() throws Exception {
        // Both 88 and 85 are under 90, so the count is 2 and the minimum is 85.
        Uploads.send("spo2", "17", Uploads.spo2(Uploads.NOW, 40, 88, 85));
        NewSpoReportActivity screen = Uploads.open(main, Uploads.NOW, "低氧血症", 0, a -> !text(a, R.id.tv_hypoxemiaCount).isEmpty());
        assertEquals("2", text(screen, R.id.tv_hypoxemiaCount));
        assertEquals("85", text(screen, R.id.tv_minSpo2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_result).getVisibility());
    }

    @Test
    public void pdfInterpretationShareAndChatOpen() throws Exception {
        String id = Uploads.send("sleep", "2", Uploads.spo2(Uploads.NOW, 40, 88, 88));
        DashboardActivity screen = Uploads.open(main, Uploads.NOW, "动态血氧", 0, a -> !text(a, R.id.report_tv_oxygen_value).isEmpty());

        // Download opens the viewer on the dashboard PDF, and the prompt then opens the
        // interpretation PDF.
        screen.findViewById(R.id.download_button).performClick();
        assertTrue(pdfText(ServerRule.startNext(screen)).contains("ODI4 12.0 /h"));
        screen.findViewById(R.id.report_tv_pormpt).performClick();
        assertTrue(pdfText(ServerRule.startNext(screen)).contains("Adult SpO2 report"));

        // Sharing is given storage permissions and an existing DCIM folder on external storage,
        // both set up before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        screen.findViewById(R.id.share).performClick();
        // The started intent is a chooser. The send intent rides in its EXTRA_INTENT and streams
        // through the app's file provider.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.solvanex.patient.provider", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        screen.findViewById(R.id.online_jiedu_button).performClick();
        ChatActivity chat = ServerRule.startNext(screen);
        Bundle bundle = chat.getIntent().getBundleExtra(IntentBuilder.EXTRA_BUNDLE);
        // Chat opens with the server's report file for this upload id.
        assertEquals(server.server.reportFile(id), bundle.getString("pdfurl"));
    }

    /** Waits for the viewer screen to hand on its PDF, and reads it through the content URI. */
    private static String pdfText(ReportViewActivity viewer) throws Exception {
        // Polls until the viewer has started an activity.
        ServerRule.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent view = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("com.solvanex.patient.provider", view.getData().getAuthority());
        // The file is read from the cache dir under the URI's last segment. ISO-8859-1 maps each
        // byte to one char, so raw PDF bytes decode without errors for the contains checks.
        return new String(Files.readAllBytes(new File(viewer.getCacheDir(), view.getData().getLastPathSegment()).toPath()), StandardCharsets.ISO_8859_1);
    }
}
