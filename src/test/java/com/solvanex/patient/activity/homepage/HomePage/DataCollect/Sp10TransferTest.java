/*
 * Runs the SP10 library's DevicePackManager and DeviceCommand over BluetoothSPP against an
 * Sp10Spirometer, with stored tests queued through blow(). The data listener feeds each packet to
 * the pack manager and answers by the returned code. One command_Date from sync() therefore sets
 * off the whole exchange: 7 brings the time, 3 a data request, 1 the code for the parsed tests, 70
 * a delete, and 6 a repeated delete, at most three times. sync() ends on code 5 or 2 and returns
 * the parsed tests; the tests check the code sequence, the parsed values and what the spirometer
 * still stores.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.valberia.jar.cases.Sp10DataJar;
import cn.com.valberia.jar.cases.Sp10ParamInfo;
import cn.com.valberia.jar.cases.Sp10PatientInfo;

import com.example.sp10value.DeviceCommand;
import com.example.sp10value.DevicePackManager;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.bluetooth.BluetoothSPP;
import com.solvanex.standin.Sp10Spirometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The SP10 library over the app's SPP link, driven in the order of DeviceDetailSP10Activity. */
@RunWith(RobolectricTestRunner.class)
public class Sp10TransferTest {
    /**
     * Every nonzero code the pack manager returned during the current sync, in order; sync()
     * clears it.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Sp10Spirometer spirometer;
    private DevicePackManager pack;
    private BluetoothSPP spp;
    /**
     * Set once the SPP link reports state 3; connect() waits on it.
     */
    private boolean connected;
    /**
     * Counts refused deletes over the whole test, which caps the resends at three.
     */
    private int refused;

    @Before
    public void connect() throws Exception {
        spirometer = new Sp10Spirometer("PULM-0001", "00:11:22:33:44:66");
        spp = new BluetoothSPP(RuntimeEnvironment.getApplication());
        // The |= keeps connected true even if a later state change comes in.
        spp.setBluetoothStateListener(state -> connected |= state == 3);
        spp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
            }

            public void onDataReceived(byte[] data, int length) {
                // pack is read at each packet, so the manager that sync() created last is the one
                // that parses.
                int code = pack.arrangeMessage(data, length);
                if (code != 0) {
                    codes.add(code);
                }
                switch (code) {
                    case 7: spp.send(DeviceCommand.command_Time(), false); break;
                    case 3: spp.send(DeviceCommand.command_requestData(), false); break;
                    case 1: spp.send(DeviceCommand.command_Code(pack.mDeviceDataJarsList), false); break;
                    case 70: spp.send(DeviceCommand.command_delData(), false); break;
                    // refused++ < 3 answers the first three refusals with another delete; a fourth
                    // refusal gets none.
                    case 6: if (refused++ < 3) spp.send(DeviceCommand.command_delData(), false); break;
                }
            }
        });
        spp.setupService();
        spp.startService(false);
        spp.connect(spirometer.device().getAddress());
        ServerRule.waitFor(() -> connected);
    }

    /** A fresh pack manager, as each opening of the screen has, reads what the spirometer holds. */
    private List<Sp10DataJar> sync() throws Exception {
        // A new manager starts with an empty test list, so only the tests read in this sync are
        // returned.
        pack = new DevicePackManager();
        codes.clear();
        spp.send(DeviceCommand.command_Date(), false);
        // Code 5 follows the deletion and code 2 comes when nothing is stored, as the tests below
        // assert; either one ends the wait.
        ServerRule.waitFor(() -> codes.contains(5) || codes.contains(2));
        return pack.mDeviceDataJarsList;
    }

    private void blow(int caseId, double fvc, double fev1, double pef, double[] flow) {
        Calendar time = Calendar.getInstance();
        // Each test is stamped 12 December 2026 at 09:<caseId>:15, so the minute read back tells
        // the tests apart.
        time.set(2026, Calendar.DECEMBER, 12, 9, caseId, 15);
        // The 11 values are FVC, FEV1 and PEF from the arguments followed by fixed values, in the
        // order checked by the first test.
        spirometer.addTest(caseId, time, true, false, 2,
                new double[] {fvc, fev1, pef, 5.24, 1.83, 3.06, 3.61, 6.25, 0.12, 0.03, 0.11}, flow);
    }

    private static double[] results(Sp10DataJar test) {
        Sp10ParamInfo r = test.mParamInfo;
        return new double[] {test.mPatientInfo.mCaseID, r.mFVC, r.mFEV1, r.mPEF};
    }

    @Test
    public void readsTheResultsAndCurveOfATest() throws Exception {
        blow(7, 3.45, 2.87, 6.12, new double[] {-0.4, 0, 2.5, 6.12, 4.8, 1.2});

        List<Sp10DataJar> tests = sync();

        assertEquals("[7, 3, 1, 70, 5]", codes.toString());
        assertEquals(1, tests.size());
        Sp10DataJar test = tests.get(0);
        Sp10PatientInfo p = test.mPatientInfo;
        // The date comes back with a two-digit year and a month counted from 1: December, held by
        // Calendar as 11, reads as 12, and the minute is the case id 7.
        assertArrayEquals(new int[] {26, 12, 12, 9, 7, 15, 2, 1, 0},
                new int[] {p.mYear, p.mMonth, p.mDay, p.mHour, p.mMin, p.mSecond, p.mStandard,
                        p.mMedication ? 1 : 0, p.mSmoke ? 1 : 0});
        Sp10ParamInfo r = test.mParamInfo;
        assertArrayEquals(new double[] {3.45, 2.87, 6.12, 5.24, 1.83, 3.06, 3.61, 6.25, 0.12, 0.03, 0.11, 6},
                new double[] {r.mFVC, r.mFEV1, r.mPEF, r.mFEF25, r.mFEF75, r.mFEF2575, r.mFEF50, r.mFET, r.mEV,
                        r.mEOTV, r.mPEFT, r.mLength}, 0);
        // the points the screen uploads: volume:time:rate of each sample breathed out
        List<String> points = new ArrayList<>();
        // mData, mPtVolume, mPtTime and mPtRate run in parallel, one entry per sample; mLength
        // above counts the six samples given.
        for (int j = 0; j < test.mData.length; j++) {
            if (test.mData[j] > 0) {
                points.add(test.mPtVolume[j] + ":" + test.mPtTime[j] + ":" + test.mPtRate[j]);
            }
        }
        // Time is the sample index × 0.01, and volume is a running sum of rate × 0.01 over every
        // sample: −0.004 + 0 + 0.025 = 0.021, then + 0.0612 = 0.0822.
        assertEquals("[0.021:0.02:2.5, 0.0822:0.03:6.12, 0.1302:0.04:4.8, 0.1422:0.05:1.2]", points.toString());
        // The acknowledged delete left the spirometer empty.
        assertEquals(0, spirometer.storedTests());
    }

    @Test
    public void twoTestsInARowEachGiveTheirOwnResults() throws Exception {
        blow(1, 3.45, 2.87, 6.12, new double[] {2.5, 6.12});
        double[] curve = new double[700]; // a test longer than one chunk of the link
        Arrays.fill(curve, 1.5);
        blow(2, 3.52, 2.91, 6.3, curve);

        List<Sp10DataJar> tests = sync();

        assertEquals(2, tests.size());
        assertArrayEquals(new double[] {1, 3.45, 2.87, 6.12}, results(tests.get(0)), 0);
        assertArrayEquals(new double[] {2, 3.52, 2.91, 6.3}, results(tests.get(1)), 0);
        // All 700 samples arrive as one test, even though the curve exceeds one chunk of the link.
        assertEquals(700, tests.get(1).mData.length);

        blow(3, 3.38, 2.8, 5.9, new double[] {2.2});
        // The first two tests were deleted in the last sync, so this sync finds only test 3.
        tests = sync();

        assertEquals(1, tests.size());
        assertArrayEquals(new double[] {3, 3.38, 2.8, 5.9}, results(tests.get(0)), 0);
    }

    @Test
    public void noTestsEndTheSyncAndARefusedDeleteIsSentAgain() throws Exception {
        sync();
        // With nothing stored the exchange stops at code 2, with no request for tests and no
        // delete.
        assertEquals("[7, 3, 2]", codes.toString());

        blow(4, 3.45, 2.87, 6.12, new double[] {2.5});
        // The next two deletes are refused; both come back as code 6 and are resent, and the third
        // attempt succeeds with code 5.
        spirometer.refuseDeletes(2);
        sync();

        assertEquals("[7, 3, 1, 70, 6, 6, 5]", codes.toString());
        assertEquals(0, spirometer.storedTests());
    }
}
