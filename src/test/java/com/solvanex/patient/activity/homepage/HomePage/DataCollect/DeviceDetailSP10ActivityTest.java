/*
 * Tests the SP10 spirometer screen with an Sp10Spirometer that holds blow tests and can refuse
 * deletes or drop its link. logIn stores birthday, height and weight in the saved user, because
 * the uploaded PatientInfo takes its height from there. Each blow() adds a test timed at the first
 * of this month, with caseId as the minute, and returns its time in seconds for looking up the
 * report later. syncAndUpload opens the screen, submits the patient form it starts, and waits for
 * the expected total number of uploads. The shown, text and submitPatientForm helpers come from
 * DeviceDetail4LeActivityTest.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4LeActivityTest.shown;
import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4LeActivityTest.submitPatientForm;
import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4LeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.myreport.P10DashboardActivity;
import com.solvanex.patient.activity.myreport.Uploads;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.widget.MyGridView;
import com.solvanex.standin.Sp10Spirometer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

/** The SP10 spirometer's screen, opened as DeviceList opens it, reading the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailSP10ActivityTest {
    private static final String MOBILE = "13800000010";
    private static final String ADDRESS = "00:11:22:33:44:66";
    @Rule
    public ServerRule server = new ServerRule();
    private Sp10Spirometer spirometer;
    /**
     * Kept from the login so that the report dashboard can be opened from it after the upload.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        main = server.login(MOBILE, "pw");
        NewUser user = Preferences.getUser();
        user.real_info.birthday = "1980/06/01";
        user.real_info.height = "172";
        user.real_info.weight = "68";
        // Saving the user puts the 172 height into the PatientInfo of the upload.
        Preferences.saveUser(user);
        spirometer = new Sp10Spirometer("PULM-0010", ADDRESS);
    }

    /**
     * Passes the spirometer's own device and its name, and returns the controller so that a test
     * can close the screen before opening another.
     */
    private ActivityController<DeviceDetailSP10Activity> open() {
        BluetoothDevice device = spirometer.device();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailSP10Activity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra("EXTRA_device_name", device.getName());
        return Robolectric.buildActivity(DeviceDetailSP10Activity.class, intent).setup();
    }

    /** A test of the first of this month at 0:caseId; its time (s). */
    private long blow(int caseId, double fvc, double fev1, double pef) {
        Calendar time = Calendar.getInstance();
        // caseId is used as the minute, so tests 1 and 2 get distinct times one minute apart.
        time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), 1, 0, caseId, 0);
        spirometer.addTest(caseId, time, false, false, 2,
                new double[] {fvc, fev1, pef, 5.2, 1.8, 3.1, 3.6, 6.3, 0.1, 0.03, 0.1}, new double[] {2.5, pef, 4.8, 1.2});
        // The time is returned in seconds, the unit that Uploads.open is given to find the report.
        return time.getTimeInMillis() / 1000;
    }

    /** Runs the test's sync on the screen: results shown, patient form submitted, upload kept. */
    private DeviceDetailSP10Activity syncAndUpload(int uploads) throws Exception {
        DeviceDetailSP10Activity screen = open().get();
        // The screen has finished reading once it starts the next activity, the patient form.
        ServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        submitPatientForm(screen);
        // uploads is the expected total on the server, so the second sync waits for 2; a non-empty
        // upload time marks the screen's own finish.
        ServerRule.waitFor(() -> uploads().size() == uploads && !text(screen, R.id.uploadtime).isEmpty());
        return screen;
    }

    private List<JsonObject> uploads() {
        return server.server.uploadsOf(Preferences.getUserInfo().patient_uid, ADDRESS);
    }

    /**
     * Reads the FVC of one Data entry in the "plum" part of an upload, as the server received it.
     */
    private static String fvcOf(JsonObject upload, int blow) {
        return upload.getAsJsonObject("plum").getAsJsonArray("Data").get(blow).getAsJsonObject()
                .getAsJsonObject("Paraminfo").get("FVC").getAsString();
    }

    @Test
    public void runsATestAndUploadsItsResultsWhichTheReportShows() throws Exception {
        long time = blow(1, 3.45, 2.87, 6.12);
        DeviceDetailSP10Activity screen = syncAndUpload(1);

        assertEquals("3.45", text(screen, R.id.device_FVC));
        assertEquals("2.87", text(screen, R.id.device_FEV1));
        assertEquals("6.12", text(screen, R.id.device_PEF));
        JsonObject plum = uploads().get(0).getAsJsonObject("plum");
        assertEquals("172", plum.getAsJsonObject("PatientInfo").get("Height").getAsString());
        // FVC 3.45 on the device is uploaded as "3450.0", a factor of 1000.
        assertEquals("3450.0", fvcOf(uploads().get(0), 0));
        // No tests are left on the device after the upload, so the screen deleted what it read.
        assertEquals(0, spirometer.storedTests());

        // Opens the report for this test's time and waits until its style label is filled in.
        P10DashboardActivity dashboard = Uploads.open(main, time, "肺功能", 0, a -> !text(a, R.id.tv_stytle).isEmpty());
        MyGridView grid = dashboard.findViewById(R.id.m_gridview);
        TextView ratio = grid.getAdapter().getView(0, null, grid).findViewById(R.id.value);
        // The first grid cell is FEV1 over FVC: 2.87 / 3.45 = 0.8319, shown as 83.2.
        assertEquals("83.2", ratio.getText().toString());
        assertEquals("49", text(dashboard, R.id.tv_feiage));
    }

    @Test
    public void twoTestsInARowEachGiveTheirOwnResults() throws Exception {
        blow(1, 3.45, 2.87, 6.12);
        ActivityController<DeviceDetailSP10Activity> first = open();
        ServerRule.waitFor(() -> shadowOf(first.get()).peekNextStartedActivity() != null);
        submitPatientForm(first.get());
        ServerRule.waitFor(() -> uploads().size() == 1);
        // The first screen is destroyed before the second blow is added, so the next sync sees
        // only the new test.
        first.pause().stop().destroy();

        blow(2, 3.12, 2.41, 5.5);
        DeviceDetailSP10Activity second = syncAndUpload(2);

        assertEquals("3.12", text(second, R.id.device_FVC));
        assertEquals("2.41", text(second, R.id.device_FEV1));
        // The second upload has one Data entry, which shows that the first test was not sent
        // again.
        assertEquals(1, uploads().get(1).getAsJsonObject("plum").getAsJsonArray("Data").size());
        assertEquals("3120.0", fvcOf(uploads().get(1), 0));
        assertEquals("3450.0", fvcOf(uploads().get(0), 0));
    }

    @Test
    public void aLostConnectionShowsOfflineAndTheRetryLabel() throws Exception {
        blow(1, 3.45, 2.87, 6.12);
        // The device refuses the next four deletes, which makes the screen ask whether to keep
        // deleting.
        spirometer.refuseDeletes(4);
        DeviceDetailSP10Activity screen = open().get();
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "是否继续删除".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // The link is dropped while the delete prompt is still open, so the screen must leave it
        // for the offline state.
        spirometer.dropLink();

        ServerRule.waitFor(() -> shown(screen, R.id.device_sync_retry));
        assertEquals(screen.getString(R.string.device_off_line), text(screen, R.id.device_status));
        // Nothing reaches the server, because the sync never finished.
        assertTrue(uploads().isEmpty());
    }
}
