/*
 * Exercises the CMS50S oximeter screen against a Cms50sOximeter that holds records, a clock, live
 * values and a battery state. Each test calls open(), which launches the screen as DeviceList does
 * and blocks until the connected status and low-battery notice appear. The tests cover reading
 * records into preferences and uploading one through the data-type dialog and patient form,
 * setting the device clock, showing live values, and a device that stops answering. tearDown
 * destroys the screen and switches the oximeter off, so that the next test starts unlinked.
 * saveBirthday is static so that the SpO202 BLE test reuses it.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.mcenter.MyInfoActivity;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.Cms50sOximeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;

/** The CMS50S screen, opened as DeviceList opens it, against the oximeter's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail50SActivityTest {
    /**
     * Address of the remote device passed to the screen; the oximeter is built with the same
     * address.
     */
    private static final String ADDRESS = "00:11:22:33:44:50";
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private Cms50sOximeter oximeter;
    private ActivityController<DeviceDetail50SActivity> controller;

    @Before
    public void setUp() throws InterruptedException {
        saveBirthday(server.login("13800000050", "pw"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        oximeter = new Cms50sOximeter("SpO211A0050", ADDRESS);
        // Battery state 1 is what leads open() to expect "80%" and the low-battery notice.
        oximeter.batteryState = 1;
    }

    /** The user saves a birthday in the profile: a record's patient age comes from it. */
    static void saveBirthday(Activity main) throws InterruptedException {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, new Intent(main, MyInfoActivity.class)).setup().get();
        // The profile list adapter is set only after the user data loads, so the birthday row is
        // clicked after that.
        ServerRule.waitFor(() -> ((ListView) info.findViewById(R.id.m_listview)).getAdapter() != null);
        info.findViewById(R.id.title_birthday_set).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1970, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right-hand bar button saves the profile, and the activity finishing shows that the
        // save is done.
        info.findViewById(R.id.bar_right_text).performClick();
        ServerRule.waitFor(info::isFinishing);
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the oximeter is switched off, so that its own shutdown
        // can still talk to the device.
        controller.pause().stop().destroy();
        oximeter.switchOff();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen as DeviceList does and waits until the first-connect steps are done (the last shows the low battery). */
    private DeviceDetail50SActivity open() throws InterruptedException {
        Intent intent = new Intent(app, DeviceDetail50SActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // An empty scan record plus an RSSI of -60 fill the extras the screen reads as DeviceList
        // would send them.
        intent.putExtra("extra_record", new byte[0]);
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, -60);
        intent.putExtra("EXTRA_device_name", "SpO211A0050");
        controller = Robolectric.buildActivity(DeviceDetail50SActivity.class, intent).setup();
        DeviceDetail50SActivity screen = controller.get();
        // Waits for the connected status text together with the visible low-battery layout, the
        // last of the first-connect steps.
        ServerRule.waitFor(() -> "已连接".equals(text(screen, R.id.tv_status)) && screen.findViewById(R.id.layout_dianliang_tishi).isShown());
        assertEquals("80%", text(screen, R.id.tv_battery));
        return screen;
    }

    /**
     * Counts down from start and wraps every 6 samples; series(8, 97) gives 97, 96, 95, 94, 93,
     * 92, 97, 96.
     */
    private static int[] series(int n, int start) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = start - i % 6;
        }
        return s;
    }

    /** The record saved on the phone for the start time, as the screen keeps it until its upload. */
    private String saved(String start) {
        return app.getSharedPreferences("13800000050", Context.MODE_PRIVATE).getString("" + DateUtils.StringTOLong(start) / 1000, null);
    }

    @Test
    public void readsStoredRecordsAndUploadsOneWithThePatientForm() throws InterruptedException {
        oximeter.addRecord("2026-12-11 22:00:00", series(40, 97), series(40, 66));
        oximeter.addRecord("2026-12-12 22:30:00", series(30, 95), series(30, 80));
        DeviceDetail50SActivity screen = open();

        screen.findViewById(R.id.tv_upload).performClick();
        // The data-type dialog appears only after the first record has been read and saved, so the
        // saved check below can run at once.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChooseDataTypeDialog);
        // The saved Data alternates the two series: 97 with 66, then 96 with 65, then 95 with 64.
        assertTrue(saved("2026-12-11 22:00:00").contains("\"Data\":[97,66,96,65,95,64"));
        // The count drops from two to one because the record just read is deleted from the device.
        ServerRule.waitFor(() -> oximeter.recordCount() == 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.sleepdata).performClick();
        MyInfoSubmit form = ServerRule.startNext(screen);
        ((EditText) form.findViewById(R.id.height_edit)).setText("170");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("65");
        form.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(form::isFinishing);
        shadowOf(screen).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // After the upload the screen shows the not-connected status text.
        ServerRule.waitFor(() -> "设备未连接".equals(text(screen, R.id.tv_status)));

        // This screen's uploads are looked up under the id "PUA0050", not under the Bluetooth
        // address.
        List<JsonObject> uploads = server.server.uploadsOf(Preferences.getUserInfo().patient_uid, "PUA0050");
        assertEquals(1, uploads.size());
        JsonObject spos = uploads.get(0).getAsJsonObject("spos");
        assertEquals(DateUtils.StringTOLong("2026-12-11 22:00:00") / 1000, spos.get("start_time").getAsLong());
        // 40 SpO2 and 40 pulse samples, interleaved, give the 80 entries.
        assertEquals(80, spos.getAsJsonArray("Data").size());
        assertEquals("170", spos.getAsJsonObject("PatientInfo").get("Height").getAsString());
        // The uploaded record is removed from the phone's preferences.
        assertEquals(null, saved("2026-12-11 22:00:00"));

        // the next visit reads the second record
        controller.pause().stop().destroy();
        // Each visit reads only the oldest remaining record, so the second one is read here and
        // the count falls to zero.
        DeviceDetail50SActivity again = open();
        again.findViewById(R.id.tv_upload).performClick();
        ServerRule.waitFor(() -> oximeter.recordCount() == 0);
        assertTrue(saved("2026-12-12 22:30:00").contains("\"Data\":[95,80,94,79"));
    }

    @Test
    public void liveValuesChangeTheClockIsSetAndTheRecordIsDeleted() throws Exception {
        // The device clock starts far from now, so the checks below can only pass if the screen
        // resets it.
        oximeter.setTime("2020-01-01 08:00:00");
        oximeter.addRecord("2026-12-12 23:00:00", series(30, 96), series(30, 70));
        oximeter.setLive(97, 72);
        DeviceDetail50SActivity screen = open();
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(screen, R.id.tv_datetime)).getTime();
        // Both the displayed time and the device clock must be within 10 seconds of the current
        // time.
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 10000);
        assertTrue(Math.abs(oximeter.time().getTimeInMillis() - System.currentTimeMillis()) < 10000);

        ((android.widget.Switch) screen.findViewById(R.id.setswitch)).setChecked(true);
        ServerRule.waitFor(() -> "97".equals(text(screen, R.id.tv_spo2)) && "72".equals(text(screen, R.id.tv_pluse)));
        oximeter.setLive(91, 104);
        ServerRule.waitFor(() -> "91".equals(text(screen, R.id.tv_spo2)) && "104".equals(text(screen, R.id.tv_pluse)));

        // uploading in live mode stops it first, then reads the record and deletes it from the device
        screen.findViewById(R.id.tv_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> oximeter.recordCount() == 0);
        // After live mode stops, the SpO2 view returns to "--", and the record is saved and then
        // deleted from the device.
        assertEquals("--", text(screen, R.id.tv_spo2));
        assertTrue(saved("2026-12-12 23:00:00") != null);
    }

    @Test
    public void aDeviceThatStopsAnsweringEndsNotConnected() throws InterruptedException {
        oximeter.addRecord("2026-12-12 23:00:00", series(30, 96), series(30, 70));
        DeviceDetail50SActivity screen = open();
        // The device goes silent only after connecting, so the failure hits the upload request
        // rather than the first connection.
        oximeter.stopAnswering();
        screen.findViewById(R.id.tv_upload).performClick();
        long asked = System.currentTimeMillis();
        ServerRule.waitFor(() -> "设备未连接".equals(text(screen, R.id.tv_status)));
        // The screen waits at least 4000 ms before it gives up and shows the not-connected status.
        assertTrue(System.currentTimeMillis() - asked >= 4000);
        // Upload stays disabled after the failure, and the record is still on the device because
        // nothing was read.
        assertFalse(screen.findViewById(R.id.tv_upload).isClickable());
        assertEquals(1, oximeter.recordCount());
    }
}
