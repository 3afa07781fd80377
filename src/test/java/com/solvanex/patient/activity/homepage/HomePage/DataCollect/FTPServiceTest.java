/*
 * Checks FTPService end to end against the test server's FTP endpoint. One helper logs in and
 * writes a record's .dat file of known bytes; a second starts the service with that one path and
 * the record, waits for its status broadcast and returns the status. The success test compares the
 * stored file byte for byte and checks the single record the server logged. The failure test
 * changes the saved FTP password between login and upload, and expects status 1 with nothing
 * logged.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.FtpData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceXDTData;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** A saved ECG-patch record's file sent through FTPService, as HistoryDataActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FTPServiceTest {
    /**
     * The account both helpers log in as, and also the key under which the server files the
     * uploads.
     */
    private static final String MOBILE = "13800000017";

    @Rule
    public ServerRule server = new ServerRule();

    /** Logs in with an FTP server running; returns a record saved as ECGTieActivity saves it, its .dat file holding bytes. */
    private NewDeviceAllData loginWithSavedRecord(byte[] bytes) throws Exception {
        server.server.startFtp();
        server.login(MOBILE, "pw");
        NewDeviceAllData data = new NewDeviceAllData();
        data.key = "xdt";
        data.xdt = new NewDeviceXDTData();
        data.xdt.deviceType = 14;
        data.xdt.sn_name = "Mi0001";
        // The path has no extension, and the random UUID gives each run its own file; the service
        // is handed this path plus ".dat".
        data.xdt.filename = RuntimeEnvironment.getApplication().getExternalFilesDir("Mi-Rhythm") + "/" + UUID.randomUUID();
        Files.write(new File(data.xdt.filename + ".dat").toPath(), bytes);
        return data;
    }

    /** Starts the service as HistoryDataActivity does and returns the status that it broadcasts. */
    private int upload(NewDeviceAllData data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> files = new ArrayList<>(List.of(data.xdt.filename + ".dat"));
        // create() then startCommand() runs the service's onCreate and onStartCommand; the outcome
        // arrives later as a broadcast, hence the wait below.
        Robolectric.buildService(FTPService.class, FTPService.newIntent(app, files, data)).create().startCommand(0, 1);
        ShadowApplication shadow = shadowOf(app);
        ServerRule.waitFor(() -> !shadow.getBroadcastIntents().isEmpty());
        assertEquals("android.intent.action.status", shadow.getBroadcastIntents().get(0).getAction());
        // Gives -1 if the broadcast carries no "status" extra, which neither test expects.
        return shadow.getBroadcastIntents().get(0).getIntExtra("status", -1);
    }

    @Test
    public void recordFileGoesToTheFtpServerAndTheRecordIsReported() throws Exception {
        byte[] bytes = new byte[5000];
        new Random(17).nextBytes(bytes);
        NewDeviceAllData data = loginWithSavedRecord(bytes);

        assertEquals(0, upload(data));
        // The server keeps the file under the local file's last path segment, e.g. "<uuid>.dat",
        // not under the full path.
        String name = new File(data.xdt.filename).getName() + ".dat";
        assertArrayEquals(bytes, Files.readAllBytes(server.server.ftpFile(MOBILE, name)));
        List<JsonObject> records = server.server.ftpRecords(MOBILE);
        assertEquals(1, records.size());
        // The logged record keeps the full local path without ".dat", while its files list holds
        // the bare name.
        assertEquals(data.xdt.filename, records.get(0).getAsJsonObject("record").get("filename").getAsString());
        assertEquals(name, records.get(0).getAsJsonArray("files").get(0).getAsString());
    }

    @Test
    public void wrongFtpPasswordFailsAndReportsNothing() throws Exception {
        NewDeviceAllData data = loginWithSavedRecord(new byte[100]);
        FtpData ftp = Preferences.getFtpData();
        // Only the saved FTP password differs from the success case; the upload must then report
        // status 1 and the server must log no record.
        ftp.pass = "wrong";
        Preferences.saveFtpData(ftp);

        assertEquals(1, upload(data));
        assertTrue(server.server.ftpRecords(MOBILE).isEmpty());
    }
}
