/*
 * Stand-in, written for this project, for the SP10 spirometer maker's library (not in the tree and
 * served by no registry): the commands to the spirometer, in the frames that DevicePackManager
 * describes. Only the members that DeviceDetailSP10Activity calls.
 */
package com.example.sp10value;

import cn.com.valberia.jar.cases.Sp10DataJar;

import java.util.Calendar;
import java.util.List;

public class DeviceCommand {

    /** Sets the spirometer's date to today's: year (two digits), month (1 to 12), day. */
    public static byte[] command_Date() {
        Calendar now = Calendar.getInstance();
        return DevicePackManager.frame(DevicePackManager.DATE, now.get(Calendar.YEAR) - 2000,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Sets the spirometer's clock to now: hour, minute, second. */
    public static byte[] command_Time() {
        Calendar now = Calendar.getInstance();
        return DevicePackManager.frame(DevicePackManager.TIME, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    /** Asks for the stored tests: the count, then each test. */
    public static byte[] command_requestData() {
        return DevicePackManager.frame(DevicePackManager.REQUEST_DATA);
    }

    /**
     * Tells the spirometer what was read, so that it can check it before it lets them be deleted:
     * the count of tests and the low 16 bits of the sum of their numbers and flow samples.
     */
    public static byte[] command_Code(List<Sp10DataJar> tests) {
        int sum = 0;
        for (Sp10DataJar test : tests) {
            sum += test.mPatientInfo.mCaseID;
            for (int flow : test.mData) {
                sum += flow;
            }
        }
        return DevicePackManager.frame(DevicePackManager.CODE, tests.size(), sum & 0xFF, (sum >> 8) & 0xFF);
    }

    /** Deletes the tests that the check code confirmed. */
    public static byte[] command_delData() {
        return DevicePackManager.frame(DevicePackManager.DELETE_DATA);
    }
}
