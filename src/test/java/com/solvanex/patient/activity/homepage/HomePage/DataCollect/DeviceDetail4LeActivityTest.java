/*
 * Tests the oximeter screen end to end. Before each test, logIn logs in, fills birthday, height
 * and weight into the stored profile, creates a Spo209Oximeter at a fixed address and binds
 * BluetoothLeService for the app. open() starts the screen with the oximeter's BluetoothDevice and
 * name as extras. run() moves the main looper's clock forward so the screen's timers fire, while
 * ServerRule.waitFor only runs the work already due. submitPatientForm passes the patient form's
 * result back, and uploads() reads what the server received for this patient and address.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.bluetooth.BluetoothLeService;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.Spo209Oximeter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SpO209 wrist oximeter's screen, opened as DeviceList opens it, reading the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail4LeActivityTest {
    /**
     * The same address is used for the oximeter and for the upload lookup, so the two must match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    @Rule
    public ServerRule server = new ServerRule();
    private Spo209Oximeter oximeter;

    @Before
    public void logIn() throws InterruptedException {
        server.login("13800000209", "pw");
        NewUser user = Preferences.getUser();
        // These profile fields are filled in so the patient form can be submitted without typing.
        user.real_info.birthday = "1980/06/01";
        user.real_info.height = "172";
        user.real_info.weight = "68";
        Preferences.saveUser(user);
        oximeter = new Spo209Oximeter("SpO209-0007", ADDRESS);
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService for this intent gets the built service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
                new ComponentName(app, BluetoothLeService.class), Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    private DeviceDetail4LeActivity open() {
        BluetoothDevice device = oximeter.device();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetail4LeActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra("EXTRA_device_name", device.getName());
        return Robolectric.buildActivity(DeviceDetail4LeActivity.class, intent).setup().get();
    }

    /** Lets the screen's clock run until the condition holds. */
    static void run(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step moves the looper clock forward 100 ms, which fires the screen's delayed
            // and repeated work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets other threads make progress between steps.
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Fills nothing in: the stored profile is there; submits, and hands the form's answer back. */
    static void submitPatientForm(Activity screen) throws InterruptedException {
        // Takes the form that the screen asked to start last.
        MyInfoSubmit form = ServerRule.startNext(screen);
        form.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(form::isFinishing);
        // Robolectric does not return the form's result to the screen, so it is passed back by
        // hand as onActivityResult would receive it.
        shadowOf(screen).receiveResult(new Intent(screen, MyInfoSubmit.class), shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
    }

    private List<JsonObject> uploads() {
        // Uploads are found by the stored patient uid together with the oximeter's address.
        return server.server.uploadsOf(Preferences.getUserInfo().patient_uid, ADDRESS);
    }

    @Test
    public void readsSubmitsAndUploadsTheSpo2Recording() throws Exception {
        int[] spo2 = {97, 96, 95, 94, 95, 96, 97, 98, 97, 96};
        int[] pulse = {70, 72, 74, 76, 75, 73, 71, 70, 69, 68};
        // GregorianCalendar counts months from zero.
        oximeter.storeSpo2(new GregorianCalendar(2026, 11, 12, 23, 5, 0), spo2, pulse);
        DeviceDetail4LeActivity screen = open();

        run(() -> ShadowDialog.getLatestDialog() instanceof ChooseDataTypeDialog);
        // The screen shows the last reading, spo2[9] = 96 and pulse[9] = 68.
        assertEquals("96", text(screen, R.id.device_spo2));
        assertEquals("68", text(screen, R.id.device_pulse_rate));
        ShadowDialog.getLatestDialog().findViewById(R.id.nosleepdata).performClick();
        submitPatientForm(screen);
        ServerRule.waitFor(() -> shown(screen, R.id.ll_inittime));

        assertEquals(1, uploads().size());
        JsonObject upload = uploads().get(0).getAsJsonObject("spo2");
        JsonArray data = upload.getAsJsonArray("Data");
        // 20 values for 10 readings; the assertions below put spo2 and pulse in pairs, so the
        // tenth pair is at indexes 18 and 19.
        assertEquals(20, data.size());
        assertEquals(96, data.get(18).getAsInt());
        assertEquals(68, data.get(19).getAsInt());
        // start_time is in seconds, so the millisecond time is divided by 1000.
        assertEquals(new GregorianCalendar(2026, 11, 12, 23, 5, 0).getTimeInMillis() / 1000, upload.get("start_time").getAsLong());
        assertTrue(shown(screen, R.id.device_sync_status));
    }

    @Test
    public void readsAndUploadsAStoredEcgRecording() throws Exception {
        int[] samples = new int[70];
        for (int i = 0; i < samples.length; i++) {
            // The pattern repeats every 10 samples over 2048..2408; for example, i = 1 gives 2088,
            // which is checked below.
            samples[i] = 2048 + (i % 10) * 40;
        }
        oximeter.storeEcg(new GregorianCalendar(2026, 11, 12, 7, 5, 0), 75, new byte[] {3}, samples);
        DeviceDetail4LeActivity screen = open();

        // No choice dialog appears for an ECG record; the screen goes straight to the form.
        run(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(shown(screen, R.id.device_sync_status));
        submitPatientForm(screen);
        ServerRule.waitFor(() -> shown(screen, R.id.ll_inittime));

        assertEquals(1, uploads().size());
        JsonObject ecg = uploads().get(0).getAsJsonObject("ecg").getAsJsonArray("Data").get(0).getAsJsonObject();
        // The pulse is sent as the string "75", not as a number.
        assertEquals("75", ecg.get("Pulse").getAsString());
        assertEquals(70, ecg.getAsJsonArray("Data").size());
        assertEquals("2088", ecg.getAsJsonArray("Data").get(1).getAsString());
    }

    @Test
    public void aDeviceThatStopsAnsweringEndsOfflineWithTheRetryLabel() throws Exception {
        DeviceDetail4LeActivity screen = open();
        // Waits until the screen shows the online text before the device goes quiet.
        run(() -> text(screen, R.id.device_status).equals(screen.getString(R.string.device_on_line)));
        oximeter.stopAnswering();

        // Moves the clock forward by the oximeter's whole supervision timeout in one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Spo209Oximeter.SUPERVISION_TIMEOUT_MS));

        assertEquals(screen.getString(R.string.device_off_line), text(screen, R.id.device_status));
        assertTrue(shown(screen, R.id.device_sync_retry));
        // A session that ends offline must not upload anything.
        assertEquals(0, uploads().size());
    }
}
