/*
 * Checks the BLE SpO202 detail screen against a Spo202BleOximeter that holds timed pieces of SpO2
 * and pulse data. setUp signs in, saves a birthday through the profile screen, enables Bluetooth
 * and marks the device as LE with a name, and then builds the oximeter. open() keeps the activity
 * controller so that tearDown can pause, stop and destroy the screen after each test. One test
 * reads two pieces, checks how they are saved, and uploads one through the patient form. The other
 * silences the device and checks that the wait ends after at least four seconds with nothing
 * saved.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.gson.JsonObject;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.Spo202BleOximeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The SpO202 BLE screen, opened as DeviceList opens an LE SpO202, against the oximeter's stand-in.
 * The screen has no live values (it never starts them) and asks for no delete (it leaves the
 * SDK's isDelete off), so the device keeps its pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail4SSPPlusBLEActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;
    private Spo202BleOximeter oximeter;
    /**
     * Kept so tearDown can close the screen that open() started; every test calls open(), so it is
     * set by the time tearDown runs.
     */
    private ActivityController<DeviceDetail4SSPPlusBLEActivity> controller;

    @Before
    public void setUp() throws InterruptedException {
        // The birthday is saved first because the uploaded patient information draws the age from
        // the profile.
        DeviceDetail50SActivityTest.saveBirthday(server.login("13800000202", "pw"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:02:02");
        shadowOf(device).setName("SpO202BLE");
        // Marks the shadowed device as Bluetooth LE, the kind of SpO202 that this screen is opened
        // for.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        oximeter = new Spo202BleOximeter(device);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private DeviceDetail4SSPPlusBLEActivity open() {
        Intent intent = new Intent(app, DeviceDetail4SSPPlusBLEActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("EXTRA_device_name", "SpO202BLE");
        controller = Robolectric.buildActivity(DeviceDetail4SSPPlusBLEActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Same wrapping counter as in the other screens' tests; wave(30, 95, 4) gives 95, 96, 97, 98,
     * 95, and so on for 30 samples.
     */
    private static int[] wave(int n, int base, int period) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = base + i % period;
        }
        return v;
    }

    /**
     * Returns the record stored under the start time's StringTOLong value divided by 1000 in the
     * login's preference file, or null once it has been uploaded or was never read.
     */
    private String saved(String start) {
        return app.getSharedPreferences("13800000202", Context.MODE_PRIVATE).getString("" + DateUtils.StringTOLong(start) / 1000, null);
    }

    @Test
    public void readsThePiecesAndUploadsWithThePatientForm() throws InterruptedException {
        oximeter.addPiece("2026-12-10 22:30:05", wave(30, 95, 4), wave(30, 70, 7));
        oximeter.addPiece("2026-12-11 06:15:00", wave(40, 93, 5), wave(40, 120, 6));
        DeviceDetail4SSPPlusBLEActivity screen = open();
        TextView status = screen.findViewById(R.id.device_status);
        // The three waits follow the screen's order: online first, then the first piece saved,
        // then the sync-done indicator shown.
        ServerRule.waitFor(() -> app.getString(R.string.device_on_line).equals(status.getText().toString()));
        ServerRule.waitFor(() -> saved("2026-12-10 22:30:05") != null);
        ServerRule.waitFor(() -> screen.findViewById(R.id.device_sync_status).getVisibility() == View.VISIBLE);
        // Saved Data interleaves the two series sample by sample: SpO2 95, pulse 70, then 96 and
        // 71, then 97 and 72.
        assertTrue(saved("2026-12-10 22:30:05").contains("\"Data\":[95,70,96,71,97,72"));
        // The second piece interleaves 93 with 120, then 94 with 121.
        assertTrue(saved("2026-12-11 06:15:00").contains("\"Data\":[93,120,94,121"));

        // The patient form is the next activity the screen starts; the test fills in height and
        // weight and submits it.
        MyInfoSubmit form = ServerRule.startNext(screen);
        ((EditText) form.findViewById(R.id.height_edit)).setText("160");
        ((EditText) form.findViewById(R.id.weight_edit)).setText("55");
        form.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(form::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so the form's
        // result intent is handed to the screen here.
        shadowOf(screen).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The init-time row becomes visible once the upload has finished.
        ServerRule.waitFor(() -> screen.findViewById(R.id.ll_inittime).getVisibility() == View.VISIBLE);

        List<JsonObject> uploads = server.server.uploadsOf(Preferences.getUserInfo().patient_uid, device.getAddress());
        assertEquals(1, uploads.size());
        JsonObject spo2 = uploads.get(0).getAsJsonObject("spo2");
        assertEquals(DateUtils.StringTOLong("2026-12-11 06:15:00") / 1000, spo2.get("start_time").getAsLong());
        // The later piece is the one uploaded: 40 SpO2 and 40 pulse samples, interleaved, give 80
        // entries.
        assertEquals(80, spo2.getAsJsonArray("Data").size());
        assertEquals("160", spo2.getAsJsonObject("PatientInfo").get("Height").getAsString());
        // Only the uploaded piece is removed from the phone; the device still keeps both pieces
        // because no delete is asked for.
        assertNull(saved("2026-12-11 06:15:00"));
        assertEquals(2, oximeter.storedPieces());
    }

    @Test
    public void aDeviceThatStopsAnsweringEndsTheWait() throws InterruptedException {
        oximeter.addPiece("2026-12-10 22:30:05", wave(30, 95, 4), wave(30, 70, 7));
        // The oximeter now stops answering, so the screen's wait for data has to end by itself.
        oximeter.silence();
        DeviceDetail4SSPPlusBLEActivity screen = open();
        ServerRule.waitFor(() -> SVProgressHUD.isShowing(screen));
        // Timing starts once the progress HUD is showing, which marks the start of the screen's
        // wait.
        long asked = System.currentTimeMillis();
        ServerRule.waitFor(() -> !SVProgressHUD.isShowing(screen));
        // The HUD must stay up for at least 4000 ms, so a wait that gave up at once would fail
        // here.
        assertTrue(System.currentTimeMillis() - asked >= 4000);
        assertNull(saved("2026-12-10 22:30:05"));
        // After the wait ends, the sync-done view stays hidden and the progress view stays
        // visible.
        assertEquals(View.GONE, screen.findViewById(R.id.device_sync_status).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device_sync_process).getVisibility());
    }
}
