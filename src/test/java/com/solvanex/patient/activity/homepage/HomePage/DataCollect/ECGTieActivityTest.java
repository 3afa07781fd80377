/*
 * Opens ECGTieActivity through the real my-devices flow and tests it. For the live trace, it binds
 * a BluetoothLeService by hand and reads pixels from a SurfaceView whose holder paints into a
 * bitmap. For the abnormal-piece check, it samples until a piece is stored in DBManager, then
 * opens the list and the popup. For the USB import, it exercises the import, the patient form and
 * FTPService in success and failure. Each test gets a new patch in switchOn, which switchOff turns
 * off. Tests that connect drop the link before ending. Waiting uses ServerRule.waitFor while
 * advancing the main looper.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynenix.micms.connection.services.BluetoothLeService;
import com.cynenix.micms.draw.AbNormalECGPop;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.greendao.DBManager;
import com.cynenix.micms.utils.WindowUtil;
import com.google.gson.JsonObject;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.FtpData;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.standin.EcgPatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The ECG patch's screen as DeviceList opens it: live ECG, abnormal pieces, a record imported over USB and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ECGTieActivityTest.PaintedSurface.class)
public class ECGTieActivityTest {
    /**
     * Used as the login and as the prefs file the upload tests read; ADDRESS is the patch's
     * Bluetooth address.
     */
    private static final String MOBILE = "13800000022";
    private static final String ADDRESS = "C4:7F:51:00:22:01";

    /**
     * A surface whose canvas paints a bitmap, as the phone's screen shows it. EcgPatchConnectionTest
     * runs with it too: the native stand-in loads in one Robolectric sandbox only.
     */
    @Implements(SurfaceView.class)
    public static class PaintedSurface extends ShadowSurfaceView {
        /**
         * The bitmap is created on the first lock at the view's size at that moment. It is then
         * reused, so frames drawn earlier stay on it.
         */
        Bitmap screen;
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Both lockCanvas overloads share one path, so the bitmap is created in only one
                // place.
                return lockCanvas(null);
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                if (screen == null) {
                    // The view must already be laid out: Bitmap.createBitmap throws on zero width
                    // or height.
                    screen = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Each lock gets a new Canvas over the same bitmap. A dirty rectangle limits
                // drawing to that area, leaving the rest of the earlier frame in place.
                Canvas canvas = new Canvas(screen);
                if (dirty != null) {
                    canvas.clipRect(dirty);
                }
                return canvas;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            // The app registers its surface callbacks on this holder, which connect() later calls
            // directly.
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    @Rule
    public ServerRule server = new ServerRule();
    private EcgPatch patch;
    private ECGTieActivity screen;

    @Before
    public void switchOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        patch = new EcgPatch("Mi0001", "MR20260001", ADDRESS);
    }

    @After
    public void switchOff() {
        patch.switchOff();
    }

    /** Logs in, chooses the patch in the search and opens it from my devices. */
    private void open() throws InterruptedException {
        MainActivity main = server.login(MOBILE, "pw");
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceListTest.choose(main, "Mi0001", ADDRESS);
        DeviceList list = DeviceListTest.myDevices(main).get();
        DeviceListTest.rows(list).getChildAt(0).performClick();
        screen = ServerRule.startNext(list);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps connect, with the wave's surface ready, and waits for the ECG stream. */
    private PaintedSurface connect() throws InterruptedException {
        // The service is created outside the activity, and its binder is registered so the
        // screen's bindService receives it.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(screen.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(screen, BluetoothLeService.class), service.onBind(null));
        PaintedSurface surface = Shadow.extract(screen.findViewById(R.id.wave_draw_sv));
        // No real surface is ever created, so surfaceCreated is sent by hand to let the screen
        // start drawing on the bitmap.
        for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
            callback.surfaceCreated(surface.holder);
        }
        screen.findViewById(R.id.init_connect_btn).performClick();
        // Both the link status and the transfer status must show before the stream counts as
        // running.
        await(() -> "已连接".equals(text(R.id.status)) && "传输中".equals(text(R.id.chuanshu)));
        return surface;
    }

    /** How many columns of the picture, from row top down, hold a pixel of the wave's colour (at any opacity). */
    private int waveColumns(Bitmap picture, int top) {
        // Alpha is masked off, so a pixel of the wave's colour matches at any opacity. A fully
        // zero pixel is skipped.
        int wave = screen.getColor(com.cynenix.micms.R.color.wave_color) & 0xFFFFFF;
        int columns = 0;
        // The break after the first hit means each column is counted at most once.
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = top; y < picture.getHeight(); y++) {
                if (picture.getPixel(x, y) != 0 && (picture.getPixel(x, y) & 0xFFFFFF) == wave) {
                    columns++;
                    break;
                }
            }
        }
        return columns;
    }

    /** The first column of each spike that crosses row y in the wave's colour, lines less than a cell apart being one spike. */
    private List<Integer> spikes(Bitmap picture, int y, int cell) {
        int wave = screen.getColor(com.cynenix.micms.R.color.wave_color) & 0xFFFFFF;
        List<Integer> starts = new ArrayList<>();
        // last starts at -cell-1 so that a hit at x=0 counts as a start. For example, with cell 10
        // and hits at 3, 4, 5 and 40, the starts are 3 and 40.
        for (int x = 0, last = -cell - 1; x < picture.getWidth(); x++) {
            if (picture.getPixel(x, y) != 0 && (picture.getPixel(x, y) & 0xFFFFFF) == wave) {
                if (x - last > cell) {
                    starts.add(x);
                }
                // last moves on every hit, so a line wider than a cell still counts as one spike
                // as long as its pixels touch.
                last = x;
            }
        }
        return starts;
    }

    /** Waits as ServerRule does, with the main looper's clock running (delayed posts, frames). */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        ServerRule.waitFor(() -> {
            // Each poll moves the main looper's clock 50 ms, which runs delayed posts and frames
            // before the check.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Lets the patch drop the link, so that the screen can close (see EcgPatchConnectionTest). */
    private void dropLink() throws InterruptedException {
        patch.dropLink();
        // Returns once the screen shows the disconnected status.
        await(() -> "未连接".equals(text(R.id.status)));
    }

    @Test
    public void liveEcgIsDrawnAndTheHeartRateShows() throws Exception {
        // Set before open(), so the patch sends this rate from the start of the connection.
        patch.heartRate = 88;
        open();
        PaintedSurface surface = connect();
        await(() -> "心率：88".equals(text(R.id.hr_btn)));
        // The row 15 cells above the baseline (mid-height) crosses the R waves alone; they are 87
        // samples (60/88 s) apart, 17 cells at 25 mm/s, wherever the sweep has got to
        int cell = surface.screen.getWidth() / new WindowUtil(screen).getSmallGridNum(screen);
        List<Integer> gaps = new ArrayList<>();
        await(() -> {
            // The beats are recomputed from the whole bitmap on every poll. Three gaps, meaning
            // four beats, are needed before the check.
            List<Integer> beats = spikes(surface.screen, surface.screen.getHeight() / 2 - 15 * cell, cell);
            gaps.clear();
            for (int i = 1; i < beats.size(); i++) {
                gaps.add(beats.get(i) - beats.get(i - 1));
            }
            return gaps.size() >= 3;
        });
        // The median is used so that one odd gap, such as one across the sweep's restart point,
        // does not decide the result. The tolerance is one cell around 17.
        Collections.sort(gaps);
        assertEquals(17, gaps.get(gaps.size() / 2) / (float) cell, 1);
        dropLink();
    }

    @Test
    public void abnormalPieceIsStoredListedAndShown() throws Exception {
        // Set before open(), so the patch sends this rate once connected.
        patch.heartRate = 130;
        // The database stays open across tests in this JVM: start from no stored pieces.
        DBManager.getInstance(RuntimeEnvironment.getApplication()).clearAbNormalECGPiece("user_flag1", ADDRESS);
        open();
        connect();
        // Sampling is what stores abnormal pieces; the wait below ends when at least one exists.
        screen.findViewById(R.id.start_sampling_btn).performClick();
        DBManager db = DBManager.getInstance(screen);
        await(() -> !db.loadAllPieces("user_flag1", ADDRESS).isEmpty());
        // The link is dropped before the report is opened, so the list is read from stored pieces
        // only.
        dropLink();

        screen.findViewById(R.id.report_analysis).performClick();
        ShadowLooper.idleMainLooper();
        // The warning list fragment is found by its tag once the looper has run the transaction.
        View list = screen.getFragmentManager().findFragmentByTag("warn_list_fragment").getView();
        RecyclerView rows = list.findViewById(com.cynenix.micms.R.id.warn_list_recyclerview);
        // The wait lasts until the adapter holds every stored piece and at least one row is laid
        // out.
        await(() -> rows.getAdapter().getItemCount() == db.loadAllPieces("user_flag1", ADDRESS).size() && rows.getChildCount() > 0);
        List<AbNormalECGPiece> pieces = db.loadAllPieces("user_flag1", ADDRESS);
        TextView first = rows.getChildAt(0).findViewById(com.cynenix.micms.R.id.warn_item_name);
        // The piece's code indexes the abnormal-rhythm name array, and the first row must show
        // that name.
        assertEquals(screen.getResources().getStringArray(com.cynenix.micms.R.array.abnormal_rhythm_names)[pieces.get(0).getMCode()], first.getText().toString());

        rows.getChildAt(0).performClick();
        // Tapping a row opens an AbNormalECGPop; the test waits until it is the latest popup.
        await(() -> shadowOf(screen.getApplication()).getLatestPopupWindow() instanceof AbNormalECGPop);
        View wave = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.cynenix.micms.R.id.piece_ecg_wave);
        // The popup's content is never laid out here, so the wave view is measured and laid out at
        // the exact size in its layout params before being drawn.
        wave.measure(View.MeasureSpec.makeMeasureSpec(wave.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(wave.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        wave.layout(0, 0, wave.getMeasuredWidth(), wave.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(picture));
        // More than an eighth of the columns must hold the wave's colour for the piece to count as
        // drawn.
        assertTrue(waveColumns(picture, 0) > wave.getWidth() / 8);
    }

    /** Imports the patch's stored record over USB, submits the patient form and runs the upload; returns the file sent. */
    private File importAndUpload(boolean wrongFtpPassword) throws Exception {
        // The record holds 256 zero samples, and the FTP server is started before the screen
        // opens.
        patch.storeRecord("2026-12-01 08:00:00", new short[256], new int[]{120, 45});
        server.server.startFtp();
        open();
        // The stored FTP password is changed only after login has saved the FTP data, so the
        // upload is the step that fails.
        if (wrongFtpPassword) {
            FtpData ftp = Preferences.getFtpData();
            ftp.pass = "wrong";
            Preferences.saveFtpData(ftp);
        }
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        patch.plug();
        // Plugging the patch in and then broadcasting an attach event with a blank UsbDevice lets
        // the screen see the USB connection.
        screen.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice.class)));
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.serial_port_import_button).performClick();
        // The import ends by starting the patient form, which the next helper fills in and
        // submits.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        HistoryDataActivityTest.submitPatientForm(screen);
        // Submitting the form starts FTPService. Robolectric does not run started services, so it
        // is built here and a command is run with the same intent.
        Intent ftp = shadowOf(screen.getApplication()).getNextStartedService();
        Robolectric.buildService(FTPService.class, ftp).create().startCommand(0, 1);
        // The file sent is the first path in the intent's "files" list.
        return new File(ftp.getStringArrayListExtra("files").get(0));
    }

    private void awaitMessage(int message) throws InterruptedException {
        // The dialog shows the message resource followed by three dots.
        String text = screen.getString(message) + "...";
        await(() -> text.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void storedRecordIsImportedOverUsbSubmittedAndUploaded() throws Exception {
        File sent = importAndUpload(false);
        awaitMessage(R.string.device_upload_success);
        // The sent file is expected to be 13 * 32 = 416 bytes.
        assertEquals(13 * 32, sent.length());
        // The server's copy matches the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(server.server.ftpFile(MOBILE, sent.getName())));
        JsonObject record = server.server.ftpRecords(MOBILE).get(0).getAsJsonObject("record");
        assertEquals(ADDRESS, record.get("sn_name").getAsString());
        // The device name sent is the patch's two identifiers joined together.
        assertEquals("Mi0001MR20260001", record.get("devicename").getAsString());
        assertEquals("Li Lei", record.getAsJsonObject("PatientInfo").get("UserName").getAsString());
        // After a successful upload, nothing is left in the prefs file named after the login.
        assertTrue(screen.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void failedFtpLoginShowsTheStatus() throws Exception {
        importAndUpload(true);
        awaitMessage(R.string.device_upload_fail);
        // A failed FTP login sends no record, and one entry is left in the prefs file.
        assertTrue(server.server.ftpRecords(MOBILE).isEmpty());
        assertEquals(1, screen.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).getAll().size());
    }
}
