/*
 * Drives HistoryDataActivity through the steps a user takes. Records are written as JSON into the
 * SharedPreferences file named by the mobile number, and the screen is opened. A row is then
 * tapped, the upload confirmed, and the patient form that opens is filled in and its result handed
 * back. Oximeter records go to the server's upload list, while ECG-patch records go through an
 * FTPService that the test starts from the intent the screen queued. Each success is checked on
 * the server and by the record leaving both the list and the preferences; a failed FTP login must
 * leave the record in place.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.FtpData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceSpo2Data;
import com.solvanex.patient.data.NewDeviceXDTData;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** The records saved on the phone, listed by HistoryDataActivity and uploaded again. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDataActivityTest {
    /**
     * Names the preferences file the records live in, as well as the account that logs in.
     */
    private static final String MOBILE = "13800000017";

    @Rule
    public ServerRule server = new ServerRule();

    /** Saves a record as the device screens do: in the preferences named by the user's mobile. */
    private static void save(Context context, String key, NewDeviceAllData record) {
        // commit() writes synchronously, so the record is stored before the screen is opened and
        // reads it.
        context.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).edit().putString(key, JsonUtils.toJson(record)).commit();
    }

    /** An SpO202 record as DeviceDetail4SSPPlusActivity saves it. */
    static NewDeviceAllData oximeter(long start) {
        NewDeviceSpo2Data spo2 = new NewDeviceSpo2Data();
        spo2.did = "00:11:22:33:44:02";
        spo2.sn_name = "SpO202";
        spo2.deviceType = 1;
        spo2.version = "3";
        spo2.start_time = start;
        // The collect times are in milliseconds: the start in seconds times 1000, and the end ten
        // minutes (600000 ms) later.
        spo2.mStartCollectTime = start * 1000;
        spo2.mEndCollectTime = start * 1000 + 600000;
        spo2.Data = new ArrayList<>();
        // 600 pairs of 97 and 70, so Data holds 1200 values.
        for (int i = 0; i < 600; i++) {
            spo2.Data.add(97);
            spo2.Data.add(70);
        }
        spo2.PatientInfo = new NewPatientInfo();
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "spo2";
        all.spo2 = spo2;
        return all;
    }

    /** Opens the history screen as DeviceList's history entry does. */
    private static HistoryDataActivity open(MainActivity main) {
        return Robolectric.buildActivity(HistoryDataActivity.class, new Intent(main, HistoryDataActivity.class)).setup().get();
    }

    /** Taps the row and confirms the upload. */
    static void upload(HistoryDataActivity history, int row) {
        ListView list = history.findViewById(R.id.m_listview);
        // The row position doubles as its id here; the view argument is null because no row view
        // is needed.
        list.performItemClick(null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted to the main thread before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Fills in and submits the patient form that the screen opened, and hands its answer back. */
    static void submitPatientForm(Activity from) throws InterruptedException {
        // The form is the activity the history screen starts next, taken here as a MyInfoSubmit.
        MyInfoSubmit form = ServerRule.startNext(from);
        ((EditText) form.findViewById(R.id.name_edit)).setText("Li Lei");
        form.findViewById(R.id.age_edit).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so this picks 1 January 1980.
        date.updateDate(1980, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.height_edit)).setText("170");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("60");
        form.findViewById(R.id.submit_id).performClick();
        // The form ends itself after submission; the wait lets that happen before its result is
        // read.
        ServerRule.waitFor(form::isFinishing);
        // The form's result code and data are handed to the calling screen by hand, as its
        // onActivityResult would receive them.
        shadowOf(from).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void twoOximeterRecordsAreListedAndOneIsUploaded() throws Exception {
        MainActivity main = server.login(MOBILE, "pw");
        // The preference key is the start time as a string, one key per record.
        save(main, "1796000000", oximeter(1796000000L));
        save(main, "1796100000", oximeter(1796100000L));
        HistoryDataActivity history = open(main);
        ListView list = history.findViewById(R.id.m_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Adapter items are the stored JSON strings, which is why the item is parsed below to read
        // its start time.
        String sent = (String) list.getAdapter().getItem(0);

        upload(history, 0);
        // For an oximeter record a second dialog offers a choice; the sleepdata button is taken
        // before the form opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.sleepdata).performClick();
        submitPatientForm(history);
        // The list shrinking to one row is the sign that the upload has finished.
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);

        // Uploads are looked up by the logged-in patient's uid and the device address set in
        // oximeter().
        List<JsonObject> uploads = server.server.uploadsOf(Preferences.getUserInfo().patient_uid, "00:11:22:33:44:02");
        assertEquals(1, uploads.size());
        JsonObject spo2 = uploads.get(0).getAsJsonObject("spo2");
        assertEquals(JsonUtils.fromJson(sent, NewDeviceAllData.class).spo2.start_time, spo2.get("start_time").getAsLong());
        assertEquals("Li Lei", spo2.getAsJsonObject("PatientInfo").get("UserName").getAsString());
        // The uploaded record is also gone from the preferences, leaving only the other one.
        assertEquals(1, main.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).getAll().size());
        // The remaining row is the other record, not the one just sent.
        assertNotEquals(sent, list.getAdapter().getItem(0));
    }

    /** Logs in with the FTP server running and saves an ECG-patch record as ECGTieActivity imports it. */
    private HistoryDataActivity ecgRecord(byte[] bytes) throws Exception {
        server.server.startFtp();
        MainActivity main = server.login(MOBILE, "pw");
        String name = UUID.randomUUID().toString();
        NewDeviceAllData record = new NewDeviceAllData();
        record.key = "xdt";
        record.xdt = new NewDeviceXDTData();
        record.xdt.deviceType = 14;
        record.xdt.sn_name = "MR20260001";
        record.xdt.start_time = 1796000000L;
        // Data holds the file's base name, while filename holds the full path without a suffix.
        record.xdt.Data = new ArrayList<>(List.of(name));
        record.xdt.filename = main.getExternalFilesDir("Mi-Rhythm") + "/" + name;
        // For this screen the file carries the "-ECG.dat" suffix on that path.
        Files.write(new File(record.xdt.filename + "-ECG.dat").toPath(), bytes);
        // Stored under its file name rather than under a start time.
        save(main, name, record);
        return open(main);
    }

    /** Uploads the only record and runs the FTP transfer that the screen started; returns the sent file. */
    private File uploadEcg(HistoryDataActivity history) throws InterruptedException {
        // Unlike the oximeter flow there is no sleepdata choice here: the confirm leads straight
        // to the form.
        upload(history, 0);
        submitPatientForm(history);
        // The screen only queues FTPService; the test runs it from that same intent so the
        // transfer really takes place.
        Intent ftp = shadowOf(history.getApplication()).getNextStartedService();
        Robolectric.buildService(FTPService.class, ftp).create().startCommand(0, 1);
        // The "files" extra lists the paths to send; its first entry is the ECG file written
        // above.
        return new File(ftp.getStringArrayListExtra("files").get(0));
    }

    @Test
    public void ecgRecordFileGoesOverFtpAndIsReported() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(17).nextBytes(bytes);
        HistoryDataActivity history = ecgRecord(bytes);

        File sent = uploadEcg(history);
        // The screen finishes itself once the FTP upload has succeeded.
        ServerRule.waitFor(history::isFinishing);
        assertArrayEquals(bytes, Files.readAllBytes(server.server.ftpFile(MOBILE, sent.getName())));
        List<JsonObject> records = server.server.ftpRecords(MOBILE);
        assertEquals(1, records.size());
        assertEquals(sent.getName(), records.get(0).getAsJsonArray("files").get(0).getAsString());
        // The patient name from the form reaches the FTP record, so the form's answer is attached
        // before the service starts.
        assertEquals("Li Lei", records.get(0).getAsJsonObject("record").getAsJsonObject("PatientInfo").get("UserName").getAsString());
        // Success removes the only saved record, leaving the preferences empty.
        assertTrue(history.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void wrongFtpPasswordShowsTheFailureAndTheRecordStays() throws Exception {
        HistoryDataActivity history = ecgRecord(new byte[100]);
        FtpData ftp = Preferences.getFtpData();
        ftp.pass = "wrong";
        Preferences.saveFtpData(ftp);

        uploadEcg(history);
        // The failure dialog shows the upload-failed string followed by "...".
        String failed = history.getString(R.string.device_upload_fail) + "...";
        ServerRule.waitFor(() -> failed.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // After the failure the row, the saved record and the empty server log all remain as they
        // were.
        assertEquals(1, ((ListView) history.findViewById(R.id.m_listview)).getAdapter().getCount());
        assertEquals(1, history.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).getAll().size());
        assertTrue(server.server.ftpRecords(MOBILE).isEmpty());
    }
}
