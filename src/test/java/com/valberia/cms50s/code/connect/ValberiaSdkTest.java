/*
 * Runs the SDK from scan to disconnect against a Cms50sOximeter object that keeps its own records,
 * live values, clock and probe state. Before each test Bluetooth is switched on, a scan starts and
 * the found device is connected. Every callback puts its answer into the shared answers queue,
 * which next and awaitAnswer read with an eight-second limit per item. The tests cover record
 * download and deletion, live readings, setting and reading the device time, a device that stops
 * answering, and a sync refused while a finger is in.
 */
package com.valberia.cms50s.code.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import com.solvanex.standin.Cms50sOximeter;
import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The CMS50S SDK (ValberiaSdk → Cms50sDevice → BLE link) against the oximeter's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ValberiaSdkTest {
    /**
     * All callbacks share this queue, including the connect callback from setup, so connection
     * states are queued too. awaitAnswer skips items until it finds a match, while next takes
     * whatever comes first.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private Cms50sOximeter oximeter;
    private ValberiaSdk sdk;

    @Before
    public void connect() throws InterruptedException {
        // The shadowed default adapter is switched on before the SDK is created and the scan
        // started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Created before the scan starts, so there is a device to find.
        oximeter = new Cms50sOximeter("SpO211A0001", "00:11:22:33:44:55");
        sdk = new ValberiaSdk(RuntimeEnvironment.getApplication());
        sdk.startBluetoothSearch(new BluetoothSearchCallback() {
            @Override
            public void onSearchError(int errorCode) {
            }

            @Override
            public void onValberiaDeviceFound(ScanResult res) {
                // The scan is stopped before connect is called. Connect's callback is
                // answers::add, so every connection state it reports lands in the queue.
                sdk.stopBluetoothSearch();
                sdk.connect(res, answers::add);
            }

            @Override
            public void onSearchComplete() {
            }
        }, 0);
        // Setup blocks until state 6 arrives, skipping earlier states. If no answer comes within
        // eight seconds, next fails the setup.
        awaitAnswer(6); // NOTIFY_SUCCESS
    }

    @After
    public void disconnect() {
        // Runs after every test, including failed ones, so each test starts from a fresh
        // connection.
        sdk.disconnect();
        oximeter.switchOff();
    }

    @Test
    public void readsStoredRecordsOneByOneAndDeletesEach() throws InterruptedException {
        // Each series repeats the offsets 0,1,2,3,4,5,4,3,2,1 times step. spo2 runs 97, 96 … 92
        // and back up to 96, and pulse runs 125 … 130 and back to 126, so the values 128 to 130
        // must come back unchanged.
        int[] spo2 = series(40, 97, -1), pulse = series(40, 125, 1); // pulse passes 127
        // The first communicate call returns the record added first.
        oximeter.addRecord("2026-11-30 22:15:03", spo2, pulse);
        oximeter.addRecord("2026-12-01 23:00:00", series(60, 90, 1), series(60, 70, -1));
        CommunicateCallback communicate = new CommunicateCallback() {
            @Override
            public void onSuccess(ResultData result) {
                answers.add(result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        };
        DeleteDataCallback delete = new DeleteDataCallback() {
            @Override
            public void onSuccess(int result) {
                answers.add("deleted " + result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        };

        // Each communicate call is answered with a single record, and the second record is only
        // read after the first has been deleted.
        sdk.communicate(communicate);
        ResultData first = (ResultData) next();
        assertEquals("2026-11-30 22:15:03", first.getStartTime());
        assertEquals(40, first.getLength());
        assertArrayEquals(spo2, first.getSpo2Data());
        assertArrayEquals(pulse, first.getPrData());
        // Only that a check code is delivered is checked, not its value.
        assertNotNull(first.getCheckCode());
        sdk.deleteData(delete);
        // The delete reports 0 and leaves one record, which is the one read next.
        assertEquals("deleted 0", next());
        assertEquals(1, oximeter.recordCount());

        sdk.communicate(communicate);
        ResultData second = (ResultData) next();
        assertEquals("2026-12-01 23:00:00", second.getStartTime());
        // A different length (60 against 40) and opposite directions make a stale or mixed buffer
        // show up as a mismatch.
        assertArrayEquals(series(60, 90, 1), second.getSpo2Data());
        assertArrayEquals(series(60, 70, -1), second.getPrData());
    }

    /** Puts each live reading as "spo2/pr", the end as "end" and a failure as "fail code" in answers. */
    private RealtimeCallback liveAnswers() {
        // Wave samples are ignored, so the queue receives only readings, the end marker and
        // failures.
        return new RealtimeCallback() {
            @Override
            public void onSpo2Data(int leadOff, int spo2, int pr, int pi) {
                answers.add(spo2 + "/" + pr);
            }

            @Override
            public void onRealtimeWaveData(int a, int b, int c, int d, int e) {
            }

            @Override
            public void onRealtimeEnd() {
                answers.add("end");
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        };
    }

    @Test
    public void liveSpo2AndPulseArriveAndChange() throws InterruptedException {
        // Live values are set before starting, so the first reading already carries them.
        oximeter.setLive(97, 72);
        sdk.startRealtime(liveAnswers());
        // awaitAnswer is used instead of next, so any earlier items in the queue are skipped until
        // this reading arrives.
        awaitAnswer("97/72");
        // Values changed mid-stream must reach the callback. 131 takes the pulse past 127.
        oximeter.setLive(92, 131);
        awaitAnswer("92/131");
        // Waiting for end confirms that the stream stopped before disconnect runs.
        sdk.stopRealtime();
        awaitAnswer("end");
    }

    @Test
    public void liveSpo2OfAHundredPercentIsShown() throws InterruptedException {
        oximeter.setLive(100, 72);
        sdk.startRealtime(liveAnswers());
        // next takes the very first reading, so a value of 100 must arrive as 100 and not be
        // skipped past.
        assertEquals("100/72", next());
        sdk.stopRealtime();
        awaitAnswer("end");
    }

    @Test
    public void setsTheDeviceTimeToThePhoneTime() throws Exception {
        // An old device clock makes a set that did nothing visible, because only a successful
        // write can bring the read-back near the phone's time.
        oximeter.setTime("2020-01-01 08:00:00");
        sdk.setDeviceTime(new SetDeviceTimeCallback() {
            @Override
            public void onSuccess(int result) {
                answers.add("set " + result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        assertEquals("set 0", next());
        sdk.getDeviceTime(new GetDeviceTimeCallback() {
            @Override
            public void onSuccess(String time) {
                answers.add(time);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        // The returned text is parsed in the default time zone, the same one Calendar.getInstance
        // uses below.
        long read = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) next()).getTime();
        // Five seconds of slack covers the round trips between setting the time, reading it and
        // this check.
        assertTrue(Math.abs(read - Calendar.getInstance().getTimeInMillis()) < 5000);
    }

    @Test
    public void aDeviceThatStopsAnsweringTimesOut() throws InterruptedException {
        oximeter.addRecord("2026-11-30 22:15:03", series(30, 96, 0), series(30, 60, 0));
        // A record exists but the oximeter gives no replies, so the SDK's own wait has to run out
        // and report a failure within next's eight seconds.
        oximeter.stopAnswering();
        sdk.communicate(new CommunicateCallback() {
            @Override
            public void onSuccess(ResultData result) {
                answers.add(result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        assertEquals("fail 10", next()); // 10: the step of the state query, the first one
    }

    @Test
    public void noSyncWithAFingerInAndNoRecordsIsReported() throws InterruptedException {
        oximeter.addRecord("2026-11-30 22:15:03", series(30, 96, 0), series(30, 60, 0));
        // probeState is set directly on the oximeter. With the value 1, communicate fails with 16
        // instead of returning the record.
        oximeter.probeState = 1; // a finger in the probe
        sdk.communicate(new CommunicateCallback() {
            @Override
            public void onSuccess(ResultData result) {
                answers.add(result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        assertEquals("fail 16", next());

        sdk.deleteData(new DeleteDataCallback() {
            @Override
            public void onSuccess(int result) {
                answers.add("deleted " + result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        // The delete still reports 0, and the status query below then finds nothing stored.
        assertEquals("deleted 0", next());
        sdk.queryDataStatus(new QueryDataStatusCallback() {
            @Override
            public void onSuccess(int result) {
                answers.add("status " + result);
            }

            @Override
            public void onFail(int errorCode) {
                answers.add("fail " + errorCode);
            }
        });
        assertEquals("status 1", next()); // 1: nothing stored
    }

    /** n samples from start, one step each sample, turning back every 5 samples. */
    private static int[] series(int n, int start, int step) {
        int[] s = new int[n];
        for (int i = 0; i < n; i++) {
            // Example with start 90 and step 1: i = 0 to 4 give 90 to 94, then i % 10 ≥ 5 switches
            // to 5 - i % 5, so i = 5 to 9 give 95, 94, 93, 92, 91, and i = 10 starts again at 90.
            s[i] = start + step * (i % 10 < 5 ? i % 5 : 5 - i % 5);
        }
        return s;
    }

    private Object next() throws InterruptedException {
        // poll returns null after eight seconds with nothing queued, and the assertion turns that
        // into a failure instead of a hang.
        Object answer = answers.poll(8, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    private void awaitAnswer(Object expected) throws InterruptedException {
        // Each pass of the empty loop discards one answer that does not match. The loop ends on an
        // equal answer, or fails inside next after eight seconds with none.
        while (!expected.equals(next())) {
        }
    }
}
