/*
 * Drives BluetoothSPP against a Spo202Device built with a name, address, user, start time and
 * samples, and parses what it sends with DevicePackManager. connect wires the state, connection
 * and data listeners before setupService, startService and connect, then waits for
 * STATE_CONNECTED. The data listener turns each parsed reply into the next command, so after the
 * first test sends SET_DATE the exchange runs on by itself until the reply to DELETE_DATA sets
 * deleted. The record collected in the pack manager is then compared with what the oximeter was
 * built with. The second test cuts the link and checks that the listeners saw it.
 */
package com.solvanex.patient.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvanex.patient.ServerRule;
import com.solvanex.standin.Spo202Device;
import com.valberia.jar.cms50ew.DeviceCommand;
import com.valberia.jar.cms50ew.DeviceDataIW;
import com.valberia.jar.cms50ew.DevicePackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSPPTest {
    /**
     * Every state the state listener reports, in order; the last one is read after a dropped link.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Connection events as text, so the whole sequence can be compared as one string.
     */
    private final List<String> links = new ArrayList<>();
    /**
     * One manager for all replies, so the saved record builds up across packets.
     */
    private final DevicePackManager pack = new DevicePackManager();
    private BluetoothSPP spp;
    private boolean deleted;

    /** Connects to the oximeter and answers each parsed reply with the next command, as the SpO202 screen does. */
    private Spo202Device connect(int[] spo2, int[] pulse) throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.MARCH, 14, 22, 5, 30);
        Spo202Device oximeter = new Spo202Device("SpO202-0001", "00:11:22:33:44:55", "ZHANG", start, spo2, pulse);
        spp = new BluetoothSPP(RuntimeEnvironment.getApplication());
        spp.setBluetoothStateListener(states::add);
        spp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) { links.add("connected " + name); }
            public void onDeviceDisconnected() { links.add("disconnected"); }
            public void onDeviceConnectionFailed() { links.add("failed"); }
        });
        spp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
            }

            public void onDataReceived(byte[] data, int length) {
                // Each received chunk goes to the pack manager, and the byte it returns selects
                // the command sent back; other values send nothing.
                switch (pack.arrangeMessage(data, length)) {
                    case (byte) 0xB2: spp.send(DeviceCommand.SET_TIME(), false); break;
                    case (byte) 0xB1: spp.send(DeviceCommand.REQUEST_DATA(0, false), false); break;
                    case 0x18: spp.send(DeviceCommand.REQUEST_VERSION_INFO(), false); break;
                    // The handshake carries the SpO2 value held in the record saved so far.
                    case (byte) 0x89: spp.send(DeviceCommand.device_Handshake_old(pack.mSaveDeviceDataIW.getSpO2()), false); break;
                    case 0x20: spp.send(DeviceCommand.DELETE_DATA(0, true), false); break;
                    // This is the reply to DELETE_DATA: nothing more is sent, and the flag ends
                    // the wait in the first test.
                    case (byte) 0xAE: deleted = true; break;
                }
            }
        });
        spp.setupService();
        spp.startService(false);
        spp.connect(oximeter.device().getAddress());
        // Waiting here keeps the first command from being sent before the state listener reports a
        // connection.
        ServerRule.waitFor(() -> states.contains(BluetoothState.STATE_CONNECTED));
        return oximeter;
    }

    @Test
    public void readsTheStoredRecordingThroughThePackManager() throws Exception {
        connect(new int[] {97, 96, 95, 94, 93, 97}, new int[] {62, 63, 64, 66, 70, 71});
        // SET_DATE starts the chain, and every later command is sent by the data listener.
        spp.send(DeviceCommand.SET_DATE(), false);
        ServerRule.waitFor(() -> deleted);

        DeviceDataIW record = pack.mSaveDeviceDataIW;
        assertEquals("ZHANG", ReflectionHelpers.getField(pack, "mUserName"));
        // The month reads 3 although Calendar.MARCH is 2, so the record's months count from 1.
        assertArrayEquals(new int[] {2026, 3, 14, 22, 5, 30},
                new int[] {record._Year, record._Month, record._Day, record._Hour, record._Min, record._Sec});
        assertEquals(75, record.Version);
        int[][] samples = {{97, 62}, {96, 63}, {95, 64}, {94, 66}, {93, 70}, {97, 71}};
        // There is one stored entry per sample, each as [SpO2, pulse] in the order given to
        // connect.
        assertEquals(samples.length, record.valueList.size());
        for (int i = 0; i < samples.length; i++) {
            assertEquals(samples[i][0], record.valueList.get(i)[0]);
            assertEquals(samples[i][1], record.valueList.get(i)[1]);
        }
    }

    @Test
    public void aLostLinkReachesTheListeners() throws Exception {
        Spo202Device oximeter = connect(new int[] {97, 96, 95}, new int[] {62, 63, 64});
        oximeter.dropLink();
        ServerRule.waitFor(() -> links.contains("disconnected"));

        // There is no "failed" entry: the link connected once, then the loss reached
        // onDeviceDisconnected.
        assertEquals("[connected SpO202-0001, disconnected]", links.toString());
        // After the loss, the most recent state is STATE_NONE.
        assertEquals(BluetoothState.STATE_NONE, (int) states.get(states.size() - 1));
    }
}
