/*
 * Robolectric tests that drive the micms BLE connection and the USB import against an EcgPatch
 * object. switchOn enables the Bluetooth adapter, creates the patch and sets up a plain Activity,
 * and switchOff turns the patch off after each test. The BLE tests call connect(), which binds a
 * built BluetoothLeService, sets up the BLEConnection singleton with callbacks that write the
 * receiving state, diagnosis codes and heart rate into fields, and then polls them through
 * ServerRule.waitFor. The import tests show CustomProgressDialog and check its result and the
 * files it writes.
 */
package com.cynenix.micms.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.cynenix.micms.connection.services.BluetoothLeService;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.greendao.DBManager;
import com.cynenix.micms.interfaces.ConnectCallBack;
import com.cynenix.micms.interfaces.IBLEConnection;
import com.cynenix.micms.utils.FileUtil;
import com.cynenix.micms.view.CustomProgressDialog;
import com.cynenix.mirhythm.algthm.EArrhymiaType;
import com.cynenix.mirhythm.algthm.SArrhymiaResult;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.ECGTieActivityTest;
import com.solvanex.standin.EcgPatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.solvanex.patient.ServerRule.waitFor;

/** The ECG patch through the micms classes: live frames over BLE, abnormal pieces, USB import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ECGTieActivityTest.PaintedSurface.class)
public class EcgPatchConnectionTest {
    private static final String ADDRESS = "C4:7F:51:00:12:34";
    /**
     * Diagnosis codes, kept in the order they arrive.
     */
    private final List<Short> codes = new ArrayList<>();
    /**
     * Volatile so the waitFor polling loop sees writes from whichever thread runs the callbacks.
     */
    private volatile boolean receiving;
    private volatile int heartRate;
    private EcgPatch patch;
    private Activity activity;
    private IBLEConnection ble;

    @Before
    public void switchOn() {
        // The adapter is switched on before anything asks whether Bluetooth is enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        patch = new EcgPatch("Mi0001", "MR20260001", ADDRESS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void switchOff() {
        // Runs after every test so that a connected or plugged patch does not carry over into the
        // next one.
        patch.switchOff();
    }

    /** Connects as the ECG screen does, with its wave view, and waits for the ECG stream. */
    private void connect() throws InterruptedException {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Makes bindService for this component hand back the built service's binder, which
        // Robolectric would not do by itself.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLeService.class), service.onBind(null));
        SurfaceView wave = new SurfaceView(activity);
        activity.setContentView(wave);
        // Gives the wave view a non-zero 480 by 240 size, since a view that is never laid out
        // stays at 0 by 0.
        wave.layout(0, 0, 480, 240);
        ble = BLEConnection.getInstance().init(activity, new ConnectCallBack() {
            @Override
            public void connectResult(String result) {
                // Reads successResult.receivingData from the JSON string that the connection
                // reports.
                receiving = JSON.parseObject(result).getJSONObject("successResult").getBooleanValue("receivingData");
            }

            @Override
            public void diagnoseResult(SArrhymiaResult result) {
                codes.add(result.geteArrhymiaCode());
            }

            @Override
            public void recordTime(long time) {
            }
        }).addWatcher((sample, code, leadOff, rate) -> heartRate = rate).setSurfaceView(wave);
        ble.connect(ADDRESS);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(wave).getFakeSurfaceHolder();
        // Robolectric's fake holder makes no real surface, so each registered callback gets
        // surfaceCreated by hand, the way the ECG screen would once its view appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Waits up to 30 seconds for the connection to report that data is arriving.
        waitFor(() -> receiving);
    }

    @Test
    public void liveFramesGiveTheHeartRate() throws InterruptedException {
        // Set before connecting, so the first frames already carry 80.
        patch.heartRate = 80;
        connect();
        waitFor(() -> heartRate == 80);
        // Changed while connected, which checks that later frames update the rate and not just the
        // first one.
        patch.heartRate = 60;
        waitFor(() -> heartRate == 60);
        patch.dropLink();
        // After the link drops, connectResult must report receivingData as false.
        waitFor(() -> !receiving);
    }

    @Test
    public void abnormalStretchIsStoredAndReadBack() throws InterruptedException {
        // A rate of 120 is expected to be classed as E_ARR_TAC in the checks below.
        patch.heartRate = 120;
        connect();
        ble.enableAbnormalShow("user1");
        ble.startSampling();
        DBManager db = DBManager.getInstance(activity);
        // Pieces are stored per user name and device address, so the lookup uses the same pair
        // passed to enableAbnormalShow.
        waitFor(() -> !db.loadAllPieces("user1", ADDRESS).isEmpty());
        AbNormalECGPiece piece = db.loadAllPieces("user1", ADDRESS).get(0);
        assertEquals(EArrhymiaType.E_ARR_TAC.getValue(), piece.getMCode());
        assertEquals(Short.valueOf((short) EArrhymiaType.E_ARR_TAC.getValue()), codes.get(0));
        String[] samples = piece.getMDataSrc().split(",");
        // A stored piece holds 512 comma-separated samples.
        assertEquals(512, samples.length);
        assertTrue(piece.getMDataSrc().contains("1000"));
        ble.clearAbNormalEcg("user1", ADDRESS);
        // Clearing through the connection must also empty the database rows.
        assertTrue(db.loadAllPieces("user1", ADDRESS).isEmpty());
        patch.dropLink();
        waitFor(() -> !receiving);
    }

    @Test
    public void storedRecordIsImportedOverUsb() throws Exception {
        short[] ecg = new short[256];
        List<Short> expected = new ArrayList<>();
        for (int i = 0; i < ecg.length; i++) {
            // The values run from -2000 to 1999; for example, i = 100 gives 3700 - 2000 = 1700.
            ecg[i] = (short) (i * 37 % 4000 - 2000);
            expected.add(ecg[i]);
        }
        // Stores a record with a start time and 256 samples in the patch; plug() then makes it
        // reachable over USB.
        patch.storeRecord("2026-12-01 08:00:00", ecg, new int[]{120, 45});
        patch.plug();
        File dir = activity.getExternalFilesDir("Mi-Rhythm");
        CustomProgressDialog dialog = CustomProgressDialog.createDialog(activity, dir.getPath(), "rec1");
        dialog.show();
        // The dialog closes itself when the import ends, whether it succeeded or not.
        waitFor(() -> !dialog.isShowing());
        assertTrue(dialog.importResult());
        String inf = new String(Files.readAllBytes(new File(dir, "rec1-INF.inf").toPath()), StandardCharsets.US_ASCII);
        // The stop time must be two seconds after the start time.
        assertTrue(inf.contains("Record Date=2026-12-01\r\nRecord Time=08:00:00\r\nStop time=2026-12-01 08:00:02"));
        assertTrue(inf.contains("SERIAL NUMBER=MR20260001"));
        // The samples read back must equal the stored ones in order, including the negative
        // values.
        assertEquals(expected, FileUtil.readECGData(new File(dir, "rec1-ECG.dat").getPath()));
        // Checks the SC file's exact size in bytes.
        assertEquals(8, new File(dir, "rec1-SC.dat").length());
    }

    @Test
    public void importWithoutThePatchPluggedInFails() throws InterruptedException {
        CustomProgressDialog dialog = CustomProgressDialog.createDialog(activity,
                activity.getExternalFilesDir("Mi-Rhythm").getPath(), "rec2");
        dialog.show();
        waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.importResult());
        // The failure must also show the serial-port connect-failure string as a toast.
        assertEquals(activity.getString(com.cynenix.micms.R.string.device_serial_port_connect_fail),
                ShadowToast.getTextOfLatestToast());
    }
}
