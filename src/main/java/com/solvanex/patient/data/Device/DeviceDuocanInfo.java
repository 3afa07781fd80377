/*
 * Keeps status for two devices, a head one and a chest one, in mirrored field sets. Each setter
 * takes a type selector: 0 writes the head field, 1 writes the chest field, and any other value is
 * ignored. The two getters fold both sides into one code each. getDevicesCount also leaves a text
 * in datacountmessage. ClearHeadInfo and ClearChestInfo reset one side without touching the other.
 */
package com.solvanex.patient.data.Device;

public class DeviceDuocanInfo {
    public String headHardVersion;
    public String headbattery;
    public String headdevicetime;
    public String headdatastartime;
    public int headrecordstautes;
    public int headconnectstautes;
    public int HDCount;

    public String chestHardVersion;
    public String chestbattery;
    public String chestdevicetime;
    public String chestdatastartime;
    public int chestrecordstautes;
    public int chestconnectstautes;
    public int CDCount;

    public String datacountmessage;

    public void setDeviceBattery(String headbattery, int type) {
        if (type == 0) {
            this.headbattery = headbattery;
        }
        if (type == 1) {
            this.chestbattery = headbattery;
        }
    }

    public void setDeviceTime(String headdevicetime, int type) {
        if (type == 0) {
            this.headdevicetime = headdevicetime;
        }
        if (type == 1) {
            this.chestdevicetime = headdevicetime;
        }
    }

    /**
     * The string passed in is stored as the chosen side's hardware version.
     */
    public void setDeviceHadrVersion(String headdevicetime, int type) {
        if (type == 0) {
            this.headHardVersion = headdevicetime;
        }
        if (type == 1) {
            this.chestHardVersion = headdevicetime;
        }
    }

    public void setDeviceDataCount(int count, int type) {
        if (type == 0) {
            HDCount = count;
        }
        if (type == 1) {
            CDCount = count;
        }
    }

    public void setDeviceRecordStautes(int recordstautes, int type) {
        if (type == 0) {
            this.headrecordstautes = recordstautes;
        }
        if (type == 1) {
            this.chestrecordstautes = recordstautes;
        }
    }

    public void setDataStratTime(String datastarttime, int type) {
        if (type == 0) {
            this.headdatastartime = datastarttime;
        }
        if (type == 1) {
            this.chestdatastartime = datastarttime;
        }
    }


    /**
     * A record status counts as recording only when it is exactly 1. The four tests cover every
     * combination, so the starting 0 is always replaced. The result is 0 when both are recording,
     * 1 when only the chest is, 2 when only the head is and 3 when neither is; for example, head 0
     * and chest 1 gives 1.
     */
    public int getDevicesRecordTypes() {
        int resultflag = 0;
        if (headrecordstautes == 1 && chestrecordstautes == 1) {
            resultflag = 0;
        }
        if (headrecordstautes != 1 && chestrecordstautes == 1) {
            resultflag = 1;
        }
        if (headrecordstautes == 1 && chestrecordstautes != 1) {
            resultflag = 2;
        }

        if (headrecordstautes != 1 && chestrecordstautes != 1) {
            resultflag = 3;
        }

        return resultflag;
    }

    /**
     * The tests run in order and a later match overrides an earlier one, so two zero counts pass
     * the first test but end at 3. The result is 1 only for head > 0 with chest == 0, 2 only for
     * head == 0 with chest > 0, and 3 for both zero. Anything else, such as both positive or one
     * negative, returns 0.
     */
    public int getDevicesCount() {
        int resultflag = 0;
        if (HDCount <= 0 && CDCount <= 0) {
            resultflag = 0;
        }

        if (HDCount > 0 && CDCount == 0) {
            resultflag = 1;
            // Only results 1 to 3 write datacountmessage; a 0 result leaves the previous message
            // in place. For example, HDCount 12 with CDCount 0 returns 1 with the chest-side
            // message.
            datacountmessage = "胸贴中没有保存的历史数据";
        }

        if (HDCount == 0 && CDCount > 0) {
            resultflag = 2;
            datacountmessage = "头贴中没有保存的历史数据";
        }

        if (HDCount == 0 && CDCount == 0) {
            resultflag = 3;
            datacountmessage = "无数据";
        }

        return resultflag;
    }


    /**
     * Strings become empty rather than null. Status 0 makes getDevicesRecordTypes treat this side
     * as not recording. datacountmessage is left as it was.
     */
    public void ClearHeadInfo() {
        headdevicetime = "";
        headbattery = "";
        headHardVersion = "";
        headdatastartime = "";
        headrecordstautes = 0;
        HDCount = 0;
        headconnectstautes = 0;
    }

    public void ClearChestInfo() {
        chestdevicetime = "";
        chestbattery = "";
        chestHardVersion = "";
        chestdatastartime = "";
        chestrecordstautes = 0;
        CDCount = 0;
        chestconnectstautes = 0;
    }

}
