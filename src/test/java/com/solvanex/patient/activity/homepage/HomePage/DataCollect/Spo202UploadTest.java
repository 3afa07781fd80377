/*
 * Follows an SpO202 oximeter record on classic Bluetooth from the detail screen, through the
 * data-type dialog and the patient form, to the rule's server with the form's fields. logIn gives
 * each test a saved user with a birthday and a fresh Spo202Device holding eight samples that start
 * on the first of the month. readAndSubmit is the shared walk through dialog and form, and it
 * hands the form's result back to the screen by hand. Other tests cover a stopped server, a
 * dropped link, and the form's own checks for network and empty fields.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.myreport.NewSpoReportActivity;
import com.solvanex.patient.activity.myreport.Uploads;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.Spo202Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The SpO202 oximeter read over classic Bluetooth, its record submitted with the patient form and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class Spo202UploadTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public ServerRule server = new ServerRule();
    private Spo202Device oximeter;
    private final Calendar start = Calendar.getInstance();
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        main = server.login("13800000160", "pass123");
        // The saved user is read, given a birthday and saved back, so every other field stays as
        // the login left it.
        NewUser user = Preferences.getUser();
        user.real_info.birthday = "1980/01/01";
        Preferences.saveUser(user);
        // The record starts at 00:05:30. This call keeps the milliseconds from getInstance, which
        // is why start_time is compared after dividing by 1000.
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 5, 30);
        // 8 samples: the last packet of 3 ends in one invalid mark (SpO2 127, pulse 255)
        oximeter = new Spo202Device("SpO202-0001", ADDRESS, "ZHANG", start,
                new int[] {97, 96, 88, 87, 95, 97, 91, 95}, new int[] {62, 63, 64, 66, 70, 71, 58, 42});
    }

    /** Opens the screen as DeviceList does. */
    private DeviceDetail4SSPPlusActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetail4SSPPlusActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, oximeter.device())
                .putExtra("EXTRA_device_name", "SpO202-0001");
        return Robolectric.buildActivity(DeviceDetail4SSPPlusActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String hud() {
        // String.valueOf turns a missing message into the text null, so startsWith in a wait just
        // fails instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Reads the record, picks the data type and fills in the form; returns the form, submitted. */
    static MyInfoSubmit readAndSubmit(DeviceDetail4SSPPlusActivity screen) throws Exception {
        // The screen opens this dialog on its own, so the test waits for it rather than assuming
        // when it appears.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChooseDataTypeDialog);
        // The form is the next activity the screen starts after this option is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.nosleepdata).performClick();
        MyInfoSubmit form = ServerRule.startNext(screen);
        ((EditText) form.findViewById(R.id.name_edit)).setText("李四");
        ((EditText) form.findViewById(R.id.height_edit)).setText("170");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("60.5");
        form.findViewById(R.id.submit_id).performClick();
        // The form's result is read only once it has finished, which follows its checks.
        ServerRule.waitFor(form::isFinishing);
        // The form's own intent serves as the request, handing its result to the screen as
        // onActivityResult would.
        shadowOf(screen).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }

    @Test
    public void recordReadSubmittedAndReported() throws Exception {
        DeviceDetail4SSPPlusActivity screen = open();
        readAndSubmit(screen);
        // The screen shows the last valid sample, 95 and 42, not the trailing invalid mark.
        assertEquals("95", text(screen, R.id.device_spo2));
        assertEquals("42", text(screen, R.id.device_pulse_rate));
        String uid = Preferences.getUserInfo().patient_uid;
        // Uploads are looked up by patient uid and device address.
        ServerRule.waitFor(() -> !server.server.uploadsOf(uid, ADDRESS).isEmpty());
        ServerRule.waitFor(() -> hud().startsWith("上传成功"));

        JsonObject spo2 = server.server.uploadsOf(uid, ADDRESS).get(0).getAsJsonObject("spo2");
        // SpO2 and pulse pairs in sample order, with the 127/255 invalid mark left at the end.
        assertEquals("[97,62,96,63,88,64,87,66,95,70,97,71,91,58,95,42,127,255]", spo2.get("Data").toString());
        assertEquals(start.getTimeInMillis() / 1000, spo2.get("start_time").getAsLong());
        assertEquals("李四", spo2.getAsJsonObject("PatientInfo").get("UserName").getAsString());
        assertEquals("170", spo2.getAsJsonObject("PatientInfo").get("Height").getAsString());
        assertEquals("60.5", spo2.getAsJsonObject("PatientInfo").get("Weight").getAsString());
        // A successful upload leaves nothing in the preferences file named after the account.
        assertTrue(screen.getSharedPreferences("13800000160", 0).getAll().isEmpty());

        NewSpoReportActivity shown = Uploads.open(main, start.getTimeInMillis() / 1000, "低氧血症", 0, a -> !text(a, R.id.tv_minSpo2).isEmpty());
        // Traced from the samples: the minimum is 87. Mean SpO2 is 746 / 8 = 93.25, shown as 93.3.
        // Mean pulse is 496 / 8 = 62.0, so the invalid mark is left out. Eight one-second samples
        // from 00:05:30 end at 00:05:38.
        assertEquals("87", text(shown, R.id.tv_minSpo2));
        assertEquals("93.3", text(shown, R.id.tv_avgSpo2));
        assertEquals("62.0", text(shown, R.id.tv_avgPR));
        assertEquals("00:05:38", text(shown, R.id.tv_endtime));
    }

    @Test
    public void serverDownKeepsTheRecord() throws Exception {
        DeviceDetail4SSPPlusActivity screen = open();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChooseDataTypeDialog);
        // The server stops only after the dialog appears, so the read happens while it is up and
        // only the submit and upload meet it down.
        server.server.stop();
        readAndSubmit(screen);
        ServerRule.waitFor(() -> hud().startsWith("上传失败"));
        // After a failed upload the record stays as JSON in the account's preferences file, with
        // the same Data array a good upload sends.
        String saved = String.valueOf(screen.getSharedPreferences("13800000160", 0).getAll().values());
        assertTrue(saved, saved.contains("\"Data\":[97,62,96,63,88,64,87,66,95,70,97,71,91,58,95,42,127,255]"));
    }

    @Test
    public void lostLinkShowsItsMessage() throws Exception {
        // The link is set to drop before the screen opens.
        oximeter.dropLink();
        DeviceDetail4SSPPlusActivity screen = open();
        // The status field turns offline, and the latest alert then carries the disconnect
        // message.
        ServerRule.waitFor(() -> text(screen, R.id.device_status).equals("离线"));
        assertEquals("设备连接断开...", hud());
    }

    @Test
    public void formSubmittedOfflineThenLeftByBackIsCancelled() throws Exception {
        MyInfoSubmit form = Robolectric.buildActivity(MyInfoSubmit.class).setup().get();
        // With no active network, submit shows the no-network toast instead of sending.
        shadowOf(form.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((EditText) form.findViewById(R.id.height_edit)).setText("170");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("60");
        form.findViewById(R.id.submit_id).performClick();
        assertEquals("没有连接网络", ShadowToast.getTextOfLatestToast());
        // Back asks for confirmation, and the positive button leaves.
        form.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's click can finish the form.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void formWithAnEmptyFieldIsRefused() throws Exception {
        MyInfoSubmit form = Robolectric.buildActivity(MyInfoSubmit.class).setup().get();
        ((EditText) form.findViewById(R.id.name_edit)).setText("李四");
        ((EditText) form.findViewById(R.id.height_edit)).setText("");
        form.findViewById(R.id.submit_id).performClick();
        // Weight is left empty too, yet the toast names height, and the form stays open.
        assertEquals("请填写身高", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
