/*
 * Runs ValberiaSdk over a Spo202BleOximeter holding two stored pieces of SpO2 and pulse-rate
 * values. Each test starts from a connection that reached status 3, and ends by disconnecting and
 * clearing the static isDelete flag. Sync collects what communicate() reports and releases latches
 * for the end of a sync, a failure or a delete, so the tests wait on the SDK's callbacks with a
 * 20-second limit. The tests cover a plain sync after the firmware version, live values, deletion
 * after reading, a device that goes silent and a corrupted piece frame.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.solvanex.standin.Spo202BleOximeter;
import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.EcgData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.callback.CommunicateCallback;
import com.valberia.spo2.code.callback.ConnectCallback;
import com.valberia.spo2.code.callback.GetFirmwareVersionCallback;
import com.valberia.spo2.code.callback.RealtimeCallback;
import com.valberia.spo2.code.connect.ValberiaSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The BLE oximeter SDK (ValberiaSdk and CmsBleDevice) against the oximeter stand-in, with the device check on. */
@RunWith(RobolectricTestRunner.class)
public class Spo2BleSdkTest {
    /**
     * wave(30, 95, 4) gives 95, 96, 97, 98, 95, … over 30 values.
     */
    private final int[] spo2A = wave(30, 95, 4), prA = wave(30, 70, 7);
    private final int[] spo2B = wave(40, 93, 5), prB = wave(40, 120, 6);
    private BluetoothDevice device;
    private Spo202BleOximeter oximeter;
    private ValberiaSdk sdk;

    /**
     * Each value is base plus i modulo period, a sawtooth that repeats every period values.
     */
    private static int[] wave(int n, int base, int period) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = base + i % period;
        }
        return v;
    }

    /** Collects what a sync reports. */
    private static class Sync implements CommunicateCallback {
        final List<PieceData> pieces = new ArrayList<>();
        /**
         * done falls at the end of the data, on an empty store or on a failure; deleted falls only
         * on a successful delete.
         */
        final CountDownLatch done = new CountDownLatch(1), deleted = new CountDownLatch(1);
        /**
         * Volatile because the SDK calls back on other threads while the test thread reads it; -1
         * means no failure was reported.
         */
        volatile int failCode = -1;

        public void onFail(int errorCode) {
            failCode = errorCode;
            done.countDown();
        }

        public void onDeleteSuccess() {
            deleted.countDown();
        }

        public void onDeleteFail() {
        }

        public void onPointSpO2DataResult(ArrayList<SpO2PointData> points) {
        }

        public void onEachPieceDataResult(PieceData pieceData) {
            pieces.add(pieceData);
        }

        public void onEachEcgDataResult(EcgData ecgData) {
        }

        public void onFiveMinStepsDataResult(ArrayList<FiveMinStepsData> list) {
        }

        public void onDayStepsDataResult(ArrayList<DayStepsData> list) {
        }

        public void onDataResultEmpty() {
            done.countDown();
        }

        public void onDataResultEnd() {
            done.countDown();
        }
    }

    @Before
    public void connect() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on and the device given its name before the oximeter and the SDK
        // use it.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("SpO202BLE");
        oximeter = new Spo202BleOximeter(device);
        // Two pieces, in time order, that the sync tests read back.
        oximeter.addPiece("2026-12-10 22:30:05", spo2A, prA);
        oximeter.addPiece("2026-12-11 06:15:00", spo2B, prB);
        sdk = new ValberiaSdk(RuntimeEnvironment.getApplication());
        sdk.init(true);
        final CountDownLatch up = new CountDownLatch(1);
        sdk.connect(device, new ConnectCallback() {
            public void onConnectStatus(int status) {
                // Only status 3 releases the latch; other statuses are ignored.
                if (status == 3) {
                    up.countDown();
                }
            }

            public void onOpenStatus(int status) {
            }
        });
        assertTrue(up.await(20, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() {
        sdk.disconnect();
        // isDelete is static, so it is reset here to keep the delete test from turning on deletion
        // in later tests.
        ValberiaSdk.isDelete = false;
    }

    /** As the screen does: the firmware version first, then the sync. */
    @Test
    public void readsTheStoredPieces() throws InterruptedException {
        final Sync sync = new Sync();
        final String[] version = new String[1];
        sdk.getFirmwareVersion(new GetFirmwareVersionCallback() {
            public void onSuccess(String v) {
                version[0] = v;
                // The sync starts inside the version callback, so it follows the version read.
                sdk.communicate(sync);
            }

            public void onFail(int errorCode) {
                // A failed version read is routed to the sync so that the wait below still ends.
                sync.onFail(errorCode);
            }
        });
        assertTrue(sync.done.await(20, TimeUnit.SECONDS));
        assertEquals("1.2.0", version[0]);
        assertEquals(-1, sync.failCode);
        assertEquals(2, sync.pieces.size());
        PieceData a = sync.pieces.get(0), b = sync.pieces.get(1);
        assertEquals("2026-12-10 22:30:05", a.getStartTime());
        assertArrayEquals(spo2A, a.getSpo2Data());
        assertArrayEquals(prA, a.getPrData());
        assertEquals("2026-12-11 06:15:00", b.getStartTime());
        assertArrayEquals(spo2B, b.getSpo2Data());
        assertArrayEquals(prB, b.getPrData());
        // isDelete is off, so both pieces remain on the oximeter.
        assertEquals(2, oximeter.storedPieces());
    }

    @Test
    public void liveValuesArriveAndChange() throws InterruptedException {
        final BlockingQueue<String> values = new LinkedBlockingQueue<>();
        final CountDownLatch ended = new CountDownLatch(1);
        // The first live value, set before realtime starts.
        oximeter.setLive(97, 72);
        sdk.startRealtime(new RealtimeCallback() {
            public void onFail(int errorCode) {
                values.add("fail " + errorCode);
            }

            public void onRealtimeWaveData(int signal, int prSound, int wave, int bar, int fingerOut) {
            }

            public void onSpo2Data(int status, int spo2, int pr, int pi) {
                values.add(spo2 + "/" + pr);
            }

            public void onRealtimeEnd() {
                ended.countDown();
            }
        });
        assertEquals("97/72", values.poll(10, TimeUnit.SECONDS));
        oximeter.setLive(94, 131);
        String next;
        do {
            next = values.poll(10, TimeUnit.SECONDS);
        } while ("97/72".equals(next));
        assertEquals("94/131", next);
        sdk.stopRealtime();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void deletesTheStoredDataAfterReadingIt() throws InterruptedException {
        // Turns on deletion after reading for this sync; disconnect() turns it off again.
        ValberiaSdk.isDelete = true;
        Sync sync = new Sync();
        sdk.communicate(sync);
        // By the time the delete succeeds, both pieces have been reported.
        assertTrue(sync.deleted.await(20, TimeUnit.SECONDS));
        assertEquals(2, sync.pieces.size());
        assertEquals(0, oximeter.storedPieces());
    }

    @Test
    public void aDeviceThatStopsAnsweringTimesOut() throws InterruptedException {
        oximeter.silence();
        Sync sync = new Sync();
        sdk.communicate(sync);
        assertTrue(sync.done.await(20, TimeUnit.SECONDS));
        // The silent device ends the sync through onFail with this code and no pieces.
        assertEquals(0x820102, sync.failCode);
        assertTrue(sync.pieces.isEmpty());
    }

    /** A piece frame whose checksum does not add up is asked for again; the values still come out right. */
    @Test
    public void aCorruptFrameIsAskedForAgain() throws InterruptedException {
        // Only the next frame is corrupted, so the repeated request brings a good one.
        oximeter.corruptNextFrame();
        Sync sync = new Sync();
        sdk.communicate(sync);
        assertTrue(sync.done.await(20, TimeUnit.SECONDS));
        assertEquals(2, sync.pieces.size());
        assertArrayEquals(spo2A, sync.pieces.get(0).getSpo2Data());
    }
}
