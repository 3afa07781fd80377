package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.myreport.DuoCanReportActivity;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The DuoCan detail screen: a recording started on both units, read, submitted with the patient form, uploaded and reported. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail4DuoCanActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordingOnBothUnitsUploadedAndReported() throws Exception {
        server.login("13800000240", "pass123");
        NewUser user = Preferences.getUser();
        user.real_info.birthday = "1980/01/01";
        Preferences.saveUser(user);
        DuoCanUnits units = new DuoCanUnits();
        // DeviceList opens the screen with the stored pair, its address as sn and its name.
        DeviceSearchData pair = new DeviceSearchData();
        pair.name = "DC2026A0001Head";
        pair.address = pair.headaddress = "DC:00:00:00:00:01";
        pair.otherName = "DC2026A0001Chest";
        pair.otheraddress = pair.chestaddress = "DC:00:00:00:00:02";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetail4DuoCanActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pair).putExtra("sn", pair.address).putExtra("EXTRA_device_name", pair.name);
        DeviceDetail4DuoCanActivity screen = Robolectric.buildActivity(DeviceDetail4DuoCanActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("80%", text(screen, R.id.tv_headbattery));
        assertEquals("65%", text(screen, R.id.tv_chestbattery));
        assertEquals("未记录", text(screen, R.id.tv_chestrecordstatues));

        screen.findViewById(R.id.tv_startrecord).performClick();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("设备开启记录成功!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        assertEquals("已记录", text(screen, R.id.tv_headrecordstatues));
        assertEquals("已记录", text(screen, R.id.tv_chestrecordstatues));
        for (int i = 0; i < 4; i++) {
            units.head.record(97 - 3 * i, 70 + i, 300, 1, 5, 165 + i, 30, 2);
            units.chest.record(72 + i, 16, 800, 1, 3);
        }

        screen.findViewById(R.id.tv_uploaddata).performClick();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.nosleepdata).performClick();
        ShadowLooper.idleMainLooper();
        MyInfoSubmit form = ServerRule.startNext(screen);
        ((EditText) form.findViewById(R.id.name_edit)).setText("王五");
        ((EditText) form.findViewById(R.id.height_edit)).setText("168");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("60");
        form.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(form::isFinishing);
        shadowOf(screen).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        String uid = Preferences.getUserInfo().patient_uid;
        ServerRule.waitFor(() -> !server.server.uploadsOf(uid, "DC2026A0001").isEmpty());
        ServerRule.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("上传成功"));

        JsonObject upload = server.server.uploadsOf(uid, "DC2026A0001").get(0);
        assertEquals("27", upload.get("case_type").getAsString());
        JsonObject data = upload.getAsJsonObject("dc").getAsJsonObject("Data");
        assertEquals("[97,94,91,88]", data.getAsJsonObject("Head").get("spo2").toString());
        assertEquals("[300,300,300,300]", data.getAsJsonObject("Head").get("rr").toString());
        assertEquals("[72,73,74,75]", data.getAsJsonObject("Chest").get("hr").toString());
        assertEquals("H1.2", data.getAsJsonObject("Head").get("DeviceVersion").getAsString());
        assertEquals("王五", upload.getAsJsonObject("dc").getAsJsonObject("PatientInfo").get("UserName").getAsString());

        Intent report = new Intent(RuntimeEnvironment.getApplication(), DuoCanReportActivity.class)
                .putExtra("report_id", "1").putExtra("pdf_url", server.server.reportFile("1")).putExtra("uid", uid);
        DuoCanReportActivity shown = Robolectric.buildActivity(DuoCanReportActivity.class, report).setup().get();
        ServerRule.waitFor(() -> !text(shown, R.id.tv_ewen).isEmpty());
        assertEquals("36.8", text(shown, R.id.tv_ewen));
        assertEquals("93", text(shown, R.id.tv_pjybhd));
        assertEquals("1", text(shown, R.id.tv_hypoxemiaCount));
    }
}
