/*
 * Tests the DuoCan head and chest pair through its detail screen. DuoCanUnits sets up both units
 * and the open detail screen after login, and its head and chest members are then driven to
 * record, drop their link or report their clock. The main test starts a recording, feeds four
 * samples to each unit, uploads them after the patient form is filled and checks the JSON the
 * server received. It then reaches the resulting report through the calendar, the report kind and
 * the day list. Timed waits on the main looper cover the delays of the unit exchanges.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andexert.calendarlistview.library.DayPickerView;
import com.google.gson.JsonObject;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.myreport.DayReportListActivity;
import com.solvanex.patient.activity.myreport.DuoCanReportActivity;
import com.solvanex.patient.activity.myreport.ReportTypeActivity;
import com.solvanex.patient.fragment.MyReportActivity;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The DuoCan pair found and opened from my devices: a recording started on both units, read, submitted with the patient form, uploaded, and its report opened from the calendar. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail4DuoCanActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordingOnBothUnitsUploadedAndReported() throws Exception {
        MainActivity main = server.login("13800000240", "pass123");
        // Saves a birthday for this user, using the helper of DeviceDetail50SActivityTest, before
        // any screen asks for it.
        DeviceDetail50SActivityTest.saveBirthday(main);
        DuoCanUnits units = new DuoCanUnits(main);
        DeviceDetail4DuoCanActivity screen = units.detail;
        // Both units report connected with their battery levels, and the chest unit is not
        // recording yet.
        assertEquals("已连接", text(screen, R.id.tv_headconnectstautes));
        assertEquals("已连接", text(screen, R.id.tv_chestconnectstautes));
        assertEquals("80%", text(screen, R.id.tv_headbattery));
        assertEquals("65%", text(screen, R.id.tv_chestbattery));
        assertEquals("未记录", text(screen, R.id.tv_chestrecordstatues));

        screen.findViewById(R.id.tv_startrecord).performClick();
        // Eight seconds of looper time let both start commands and their replies finish before the
        // success dialog is read.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("设备开启记录成功!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        assertEquals("已记录", text(screen, R.id.tv_headrecordstatues));
        assertEquals("已记录", text(screen, R.id.tv_chestrecordstatues));
        for (int i = 0; i < 4; i++) {
            // Four samples go to each unit. The head's first value falls by 3 each step, giving
            // the uploaded spo2 array 97, 94, 91, 88. The chest's first value rises by 1, giving
            // hr 72 to 75.
            units.head.record(97 - 3 * i, 70 + i, 300, 1, 5, 165 + i, 30, 2);
            units.chest.record(72 + i, 16, 800, 1, 3);
        }

        screen.findViewById(R.id.tv_uploaddata).performClick();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // The dialog's nosleepdata choice continues the upload, and the next activity started is
        // the patient form.
        ShadowDialog.getLatestDialog().findViewById(R.id.nosleepdata).performClick();
        ShadowLooper.idleMainLooper();
        MyInfoSubmit form = ServerRule.startNext(screen);
        ((EditText) form.findViewById(R.id.name_edit)).setText("王五");
        ((EditText) form.findViewById(R.id.height_edit)).setText("168");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("60");
        form.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(form::isFinishing);
        // The form was started for a result, so the test hands its result code and intent back to
        // the detail screen by hand.
        shadowOf(screen).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        String uid = Preferences.getUserInfo().patient_uid;
        ServerRule.waitFor(() -> !server.server.uploadsOf(uid, "DC2026A0001").isEmpty());
        // The upload is checked twice: the server holds a record under the pair's serial, and the
        // alert message starts with the success text.
        ServerRule.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("上传成功"));

        JsonObject upload = server.server.uploadsOf(uid, "DC2026A0001").get(0);
        // The server received case_type 27 for this pair. The Head and Chest arrays keep the
        // samples in the order they were recorded.
        assertEquals("27", upload.get("case_type").getAsString());
        JsonObject data = upload.getAsJsonObject("dc").getAsJsonObject("Data");
        assertEquals("[97,94,91,88]", data.getAsJsonObject("Head").get("spo2").toString());
        assertEquals("[300,300,300,300]", data.getAsJsonObject("Head").get("rr").toString());
        assertEquals("[72,73,74,75]", data.getAsJsonObject("Chest").get("hr").toString());
        assertEquals("H1.2", data.getAsJsonObject("Head").get("DeviceVersion").getAsString());
        assertEquals("王五", upload.getAsJsonObject("dc").getAsJsonObject("PatientInfo").get("UserName").getAsString());

        // home page, my reports, today, the kind, the row
        main.findViewById(R.id.home_calendar).performClick();
        MyReportActivity calendar = ServerRule.startNext(main);
        ServerRule.waitFor(() -> calendar.findViewById(R.id.loading).getVisibility() == View.GONE);
        DayPickerView picker = calendar.findViewById(R.id.pickerView);
        ShadowLooper.idleMainLooper();
        // Child 1 of the current month's view holds week rows of seven day cells. Index i maps to
        // week i / 7 and cell i % 7; for example, i = 9 is week 1, cell 2. Every cell whose text
        // equals today's day number is clicked.
        ViewGroup weeks = (ViewGroup) ((ViewGroup) picker.getLayoutManager().findViewByPosition(picker.getCurrentMonthPosition())).getChildAt(1);
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < weeks.getChildCount() * 7; i++) {
            TextView cell = (TextView) ((ViewGroup) weeks.getChildAt(i / 7)).getChildAt(i % 7);
            if (today.contentEquals(cell.getText())) {
                cell.performClick();
            }
        }
        ReportTypeActivity kinds = ServerRule.startNext(calendar);
        ListView kind = kinds.findViewById(R.id.report_type_list);
        ServerRule.waitFor(() -> kind.getAdapter().getCount() == 1);
        assertEquals("体征监测", String.valueOf(kind.getAdapter().getItem(0)));
        kind.performItemClick(kind.getAdapter().getView(0, null, kind), 0, 0);
        DayReportListActivity reports = ServerRule.startNext(kinds);
        RecyclerView rows = reports.findViewById(R.id.swipe_target);
        ServerRule.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // Idling lets the rows bind before the first view holder is clicked.
        ShadowLooper.idleMainLooper();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        DuoCanReportActivity shown = ServerRule.startNext(reports);
        ServerRule.waitFor(() -> !text(shown, R.id.tv_ewen).isEmpty());
        assertEquals("36.8", text(shown, R.id.tv_ewen));
        assertEquals("93", text(shown, R.id.tv_pjybhd));
        assertEquals("1", text(shown, R.id.tv_hypoxemiaCount));
    }

    @Test
    public void aDroppedHeadConnectsAgainFromItsRow() throws Exception {
        DuoCanUnits units = new DuoCanUnits(server.login("13800000243", "pass123"));
        // dropLink cuts the head unit's link, and after idling the row shows disconnected. The
        // reconnect button restores the link within three seconds of looper time.
        units.head.dropLink();
        ShadowLooper.idleMainLooper();
        assertEquals("未连接", text(units.detail, R.id.tv_headconnectstautes));
        units.detail.findViewById(R.id.tv_reconnecthead).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("已连接", text(units.detail, R.id.tv_headconnectstautes));
    }

    @Test
    public void eachUnitShowsTheClockThePhoneSet() throws Exception {
        DuoCanUnits units = new DuoCanUnits(server.login("13800000244", "pass123"));
        // Builds a pattern of today's date followed by any two-digit hour, minute and second. Each
        // \\d in the source is \d in the regex.
        String now = new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " \\d\\d:\\d\\d:\\d\\d";
        assertTrue(text(units.detail, R.id.tv_headsystime), text(units.detail, R.id.tv_headsystime).matches(now));
        assertTrue(text(units.detail, R.id.tv_chestsystime), text(units.detail, R.id.tv_chestsystime).matches(now));
    }
}
