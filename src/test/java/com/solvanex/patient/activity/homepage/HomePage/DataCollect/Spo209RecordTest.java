/*
 * Exercises BluetoothLeService against a Spo209Oximeter, with the cms50k DevicePackManager parsing
 * what comes back. A receiver records each broadcast action and each raw notification. ask()
 * writes one command, idles the main looper so the GATT callbacks and broadcasts run, and feeds
 * the captured frames to the shared parser in order. The record tests replay the screen's command
 * order and check what the parser gathered in mSpo2h or mEcgs. The last test feeds hand-built
 * frames through code() and ends with a device that stops answering until the link drops.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solvanex.patient.bluetooth.BluetoothLeService;
import com.solvanex.standin.Spo209Oximeter;
import com.valberia.jar.cms50k.DeviceCommand;
import com.valberia.jar.cms50k.DeviceDataECG;
import com.valberia.jar.cms50k.DevicePackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The SpO209 wrist oximeter's records read over the app's BLE service and cms50k parser, in the
 * command order of DeviceDetail4LeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class Spo209RecordTest {
    /**
     * Prefix of the service's broadcast actions and extras.
     */
    private static final String LE = "com.example.bluetooth.le.";
    private final Spo209Oximeter oximeter = new Spo209Oximeter("SpO209-0007", "00:11:22:33:44:55");
    /**
     * One parser per test instance; it keeps what each answer fills in, so later commands can use
     * earlier results such as the SpO2 segment.
     */
    private final DevicePackManager pm = new DevicePackManager();
    private final List<String> actions = new ArrayList<>();
    /**
     * Raw notification payloads from the last ask(), in arrival order.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private BluetoothLeService service;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(LE + "ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction(LE + "ACTION_DATA_AVAILABLE");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                if (intent.hasExtra(LE + "EXTRA_DATA_RAW")) {
                    frames.add(intent.getByteArrayExtra(LE + "EXTRA_DATA_RAW"));
                }
            }
        }, filter);
        // setupService runs the service's onCreate before initialize() and connect() are called.
        service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(oximeter.device().getAddress()));
        // Idling lets the connection and service discovery finish before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LE + "ACTION_GATT_SERVICES_DISCOVERED", actions.get(0));
    }

    /** Writes the command and parses what came back: the code of the last frame. */
    private int ask(byte[] command) {
        frames.clear();
        service.write(command);
        shadowOf(Looper.getMainLooper()).idle();
        // Stays 0 if no frame arrived, which is what a silent device gives.
        byte code = 0;
        for (byte[] frame : frames) {
            // arrangeMessage returns a byte, so codes with the high bit set come back negative,
            // e.g. -80.
            code = pm.arrangeMessage(frame, frame.length);
        }
        // Only the last frame's code is returned, though earlier frames of a multi-frame answer
        // are still parsed into pm.
        return code;
    }

    @Test
    public void readsTheStoredSpo2Recording() {
        int[] spo2 = new int[60];
        int[] pulse = new int[60];
        for (int i = 0; i < 60; i++) {
            // SpO2 steps down by one every 12 samples, from 97 for the first twelve to 93 for the
            // last; pulse cycles 150, 149, … 144 every seven samples.
            spo2[i] = 97 - i / 12;
            pulse[i] = 150 - i % 7;
        }
        // GregorianCalendar months count from 0, so 2 is March; the time reads back below as 26,
        // 3, 14, 22, 30, 5.
        oximeter.storeSpo2(new GregorianCalendar(2026, 2, 14, 22, 30, 5), spo2, pulse);

        assertEquals(16, ask(DeviceCommand.SET_TIME()));
        assertEquals(32, ask(DeviceCommand.SET_STEP_TIME(0, 24)));
        assertEquals(-80, ask(DeviceCommand.GET_FRAGMENT_SIZE(0)));
        assertEquals(-125, ask(DeviceCommand.GET_PULSE_FRAGMENT(0)));
        assertEquals(-78, ask(DeviceCommand.GET_FRAGMENT_SIZE(1)));
        assertEquals(-109, ask(DeviceCommand.GET_SPO2_FRAGMENT(0)));
        // The code command carries the SpO2 segment just parsed, so it must come after
        // GET_SPO2_FRAGMENT.
        assertEquals(-49, ask(DeviceCommand.GetCode(pm.mSpo2h.Spo2Segment)));
        assertEquals(65, ask(DeviceCommand.GET_DATA_SIZE(0)));
        assertEquals(113, ask(DeviceCommand.GET_DATA_SIZE(3)));

        assertArrayEquals(new byte[] {26, 3, 14, 22, 30, 5}, pm.mSpo2h.Spo2Time);
        assertArrayEquals(bytes(spo2), pm.mSpo2h.Spo2Segment);
        // bytes() keeps the low eight bits, so a pulse of 150 is compared as the byte -106.
        assertArrayEquals(bytes(pulse), pm.mSpo2h.PulseSegment);
        // The first code value equals the 60 samples stored.
        assertEquals(60, pm.mSpo2h.mCodedata[0]);

        assertEquals(-64, ask(DeviceCommand.DEL_CONTINUOUS_DATA(0)));
        assertEquals(-63, ask(DeviceCommand.DEL_CONTINUOUS_DATA(1)));
        // After the two deletes, the same size query answers -77 rather than the -78 it gave
        // before.
        assertEquals(-77, ask(DeviceCommand.GET_FRAGMENT_SIZE(1)));
    }

    @Test
    public void readsAStoredEcgRecording() {
        int[] samples = new int[70];
        for (int i = 0; i < samples.length; i++) {
            // The samples wander around 2048: i = 0 gives 2048, i = 6 gives 2048 + 240 − 540 =
            // 1748, and i = 9 gives 2048 + 360 − 180 = 2228.
            samples[i] = 2048 + (i % 10) * 40 - (i % 7) * 90;
        }
        oximeter.storeEcg(new GregorianCalendar(2026, 2, 15, 7, 5, 0), 300, new byte[] {3, -1}, samples);

        assertEquals(112, ask(DeviceCommand.GET_DATA_SIZE(3)));
        assertEquals(117, ask(DeviceCommand.GET_ECG_INFO(1)));
        assertEquals(114, ask(DeviceCommand.GET_ECG_DATA(0)));
        assertEquals(116, ask(DeviceCommand.GET_ECG_DATA(1)));

        DeviceDataECG ecg = pm.mEcgs.get(0);
        assertArrayEquals(new byte[] {26, 3, 15, 7, 5, 0, 2, 44, 3, -1, 0, 0, 0}, ecg.Point_data);
        int[] read = new int[ecg.ECG_Data.length / 2];
        for (int i = 0; i < read.length; i++) {
            // Each sample is two bytes, low byte first, so the bytes 0x00 and 0x08 give 2048.
            read[i] = (ecg.ECG_Data[i * 2 + 1] & 0xff) << 8 | ecg.ECG_Data[i * 2] & 0xff;
        }
        assertArrayEquals(samples, read);
    }

    @Test
    public void parserRulesAndALostLink() {
        // a frame may span notifications; a byte that starts no frame is dropped
        assertEquals(0, code(0xF3, 0x00));
        // This zero completes the frame begun by 0xF3 in the call before, since pm keeps the
        // partial frame between calls.
        assertEquals(16, code(0x00));
        // The 0x55 is dropped and the frame after it is parsed.
        assertEquals(33, code(0x55, 0xF4, 0x01, 0x00));
        // SpO2 samples need their header first; a 0xF step marks an invalid sample (0x7f)
        assertEquals(0, code(0xD3, 0, 0, 0, 0, 96, 0x1F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // The header frame that the SpO2 samples need.
        assertEquals(-78, code(0xD0, 1, 26, 1, 2, 3, 4, 5, 0, 0, 3, 0, 0, 0));
        // The same bytes that gave 0 before the header now parse.
        assertEquals(-109, code(0xD3, 0, 0, 0, 0, 96, 0x1F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertArrayEquals(new byte[] {96, 97, 0x7f}, pm.mSpo2h.Spo2Segment);
        // a group frame out of order is refused; a failed delete gives no code
        assertEquals(64, code(0xE0, 0, 1, 0));
        // After the 0xE0 frame, two 0xE1 frames that differ only in their second byte give
        // different codes; Spo2Point keeps a point holding the bytes 26 to 97 as sent.
        assertEquals(68, code(0xE1, 1, 0, 26, 1, 2, 3, 4, 5, 97, 1, 0x06));
        assertEquals(67, code(0xE1, 0x40, 0, 26, 1, 2, 3, 4, 5, 97, 1, 0x06));
        assertArrayEquals(new byte[] {26, 1, 2, 3, 4, 5, 97, (byte) 134}, pm.mSpo2h.Spo2Point.get(0));
        // This delete answer yields code 0.
        assertEquals(0, code(0xD1, 1, 1, 0));

        // a device that goes silent: the link is lost after the supervision time-out
        oximeter.stopAnswering();
        // With no answer no frame arrives, so ask() gives 0.
        assertEquals(0, ask(DeviceCommand.SET_TIME()));
        IntentFilter lost = new IntentFilter(LE + "ACTION_GATT_DISCONNECTED");
        // The disconnect receiver is registered now, before the looper is advanced past the
        // time-out.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, lost);
        // Advancing the looper's clock by the supervision time-out lets the pending link loss
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Spo209Oximeter.SUPERVISION_TIMEOUT_MS));
        assertEquals(LE + "ACTION_GATT_DISCONNECTED", actions.get(actions.size() - 1));
    }

    private int code(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // Values above 127, such as 0xF3, wrap to negative bytes.
            b[i] = (byte) frame[i];
        }
        // Unlike ask(), this returns the code of these bytes alone, 0 when they complete no frame.
        return pm.arrangeMessage(b, b.length);
    }

    private static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
