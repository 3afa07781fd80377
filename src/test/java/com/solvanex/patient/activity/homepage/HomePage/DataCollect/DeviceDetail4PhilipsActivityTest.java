/*
 * Drives the 700W detail screen under Robolectric with an FlpDevice recorder tied to a Bluetooth
 * device, checking a full read, save and upload path and a refused link. setUp logs in, enables
 * the adapter, builds the recorder and registers the SDK service's binder, so it must run before
 * open(). open() launches the screen with the extras it reads and returns its status view. The
 * success test waits on that status text and decodes the record saved in the login's
 * SharedPreferences. It then uploads that record through the history screen and checks the
 * server's copy against the saved lists.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.fenvania.app.mdcontroller.BluetoothLeService;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceFLPDetailData;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.FlpDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The 700W screen, opened as DeviceList opens it, against the recorder's stand-in and the native engine's. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetail4PhilipsActivityTest {
    /**
     * Gives each test a signed-in user and the server whose received uploads are queried at the
     * end of the success test.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice device;
    /**
     * Holds the recordings the screen reads; built around the same device object that open()
     * passes in the intent.
     */
    private FlpDevice recorder;

    @Before
    public void setUp() throws InterruptedException {
        // The mobile used here is also the name of the SharedPreferences file the saved record is
        // read back from.
        server.login("13800000025", "pw");
        // The adapter is switched on before the device is fetched from it, so the screen finds
        // Bluetooth enabled when it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7F:51:00:25:01");
        recorder = new FlpDevice(device);
        // Android binds the SDK's service; Robolectric is told which binder to hand over.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
    }

    /**
     * Must run after setUp, because it reads the device created there; the status view it returns
     * is the one both tests poll.
     */
    private TextView open() throws InterruptedException {
        Intent intent = new Intent(app, DeviceDetail4PhilipsActivity.class);
        // The address goes in under both "sn" and "DEVICE_ADDRESS", and the name under two keys,
        // so that each key the screen looks up is filled.
        intent.putExtra("sn", device.getAddress());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("EXTRA_device_name", "700W-0025");
        intent.putExtra("DEVICE_NAME", "700W-0025");
        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
        // setup() runs the whole create, start and resume sequence, so the screen starts its
        // connection before this returns.
        DeviceDetail4PhilipsActivity screen = Robolectric.buildActivity(DeviceDetail4PhilipsActivity.class, intent).setup().get();
        return screen.findViewById(R.id.flp_status);
    }

    /**
     * Builds n values that count up from base and wrap every period samples; for example series(6,
     * 90, 4) gives 90, 91, 92, 93, 90, 91.
     */
    private static int[] series(int n, int base, int period) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = base + i % period;
        }
        return v;
    }

    /**
     * The lists come back from JSON as Objects, so each element is read through Number.intValue to
     * compare with the int arrays that were sent.
     */
    private static int[] ints(List<Object> saved) {
        return saved.stream().mapToInt(v -> ((Number) v).intValue()).toArray();
    }

    @Test
    public void readsTheRecordingAndSavesIt() throws InterruptedException {
        // 47 samples per series, with different bases and periods, so a swapped or shifted list
        // fails its own assertion.
        int[] stage = series(47, 0, 4), pulse = series(47, 58, 9), spo2 = series(47, 90, 8);
        recorder.addRecording("2026-12-12 23:10:00", 30, stage, pulse, spo2);
        TextView status = open();
        // Polls until the status shows the collect-success text, which is the point after which
        // the record is expected in preferences.
        ServerRule.waitFor(() -> app.getString(R.string.device_collect_success).equals(status.getText().toString()));
        // Records are stored under their start time's StringTOLong value divided by 1000, so the
        // recording's start string rebuilds the key.
        String saved = app.getSharedPreferences("13800000025", Context.MODE_PRIVATE).getString("" + DateUtils.StringTOLong("2026-12-12 23:10:00") / 1000, null);
        NewDeviceAllData record = JsonUtils.fromJson(saved, NewDeviceAllData.class);
        assertEquals("flp", record.key);
        assertEquals(15, record.flp.deviceType);
        assertEquals("C4:7F:51:00:25:01", record.flp.did);
        assertEquals("700W-0025", record.flp.sn_name);
        assertEquals("1.0.0", record.flp.sdk);
        // The recording is the first Data entry, and its three lists must equal the arrays given
        // to addRecording, element for element.
        NewDeviceFLPDetailData data = record.flp.Data.get(0);
        assertEquals("2026-12-12 23:10:00", data.Time);
        assertArrayEquals(stage, ints(data.SleepStageList));
        assertArrayEquals(pulse, ints(data.PulseList));
        assertArrayEquals(spo2, ints(data.Spo2List));

        // Uploaded from the history screen, opened as DeviceList's history entry opens it.
        HistoryDataActivity history = Robolectric.buildActivity(HistoryDataActivity.class, new Intent(app, HistoryDataActivity.class)).setup().get();
        // Exactly one entry in the history list shows that the read produced a single saved
        // record.
        assertEquals(1, ((ListView) history.findViewById(R.id.m_listview)).getAdapter().getCount());
        HistoryDataActivityTest.upload(history, 0);
        // Picks the sleepdata option in the dialog that upload() opened, before the patient form
        // is filled in.
        ShadowDialog.getLatestDialog().findViewById(R.id.sleepdata).performClick();
        HistoryDataActivityTest.submitPatientForm(history);
        // The history screen finishing is the signal that the upload request has completed.
        ServerRule.waitFor(history::isFinishing);
        // Uploads are looked up by the patient uid and the device's Bluetooth address.
        List<JsonObject> uploads = server.server.uploadsOf(Preferences.getUserInfo().patient_uid, "C4:7F:51:00:25:01");
        assertEquals(1, uploads.size());
        // The type is sent as the string "15", while the saved record holds it as the int 15.
        assertEquals("15", uploads.get(0).get("device_type").getAsString());
        JsonObject sent = uploads.get(0).getAsJsonObject("flp");
        // Compares serialized JSON text, so both order and value of the SpO2 list must match the
        // saved record.
        assertEquals(JsonUtils.toJson(data.Spo2List), sent.getAsJsonArray("Data").get(0).getAsJsonObject().get("Spo2List").toString());
        assertEquals("Li Lei", sent.getAsJsonObject("PatientInfo").get("UserName").getAsString());
    }

    @Test
    public void aDeviceThatFailsToConnectShowsTheMessage() throws InterruptedException {
        // Makes the recorder reject the connection; the screen must then show the connect-fail
        // text instead of starting a read.
        recorder.refuseLink();
        TextView status = open();
        ServerRule.waitFor(() -> app.getString(R.string.flp_connect_fail).equals(status.getText().toString()));
    }
}
