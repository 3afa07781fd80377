/*
 * Builds byte command frames for a device and decodes some of its replies. Every builder passes a
 * payload to BaseCMD, which prepends the shared Basecmd header. SetDeviceTime is the only builder
 * that fills its payload; it encodes the current local time with a trailing checksum byte.
 * StartTime, ReadSYStime and ReadDeciveName work the other way, turning a reply buffer into text
 * by reading from byte index 4 onward.
 */
package com.solvanex.patient.data;

import com.solvanex.patient.utils.Utils;

public class DuoCanBaseDeviceCommond {


    /**
     * Public and mutable. BaseCMD copies its contents at call time, so changing this array changes
     * the header of every frame built afterwards.
     */
    public static byte[] Basecmd = {85, -86};

    public static byte[] GetStartRecordtime() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetEndRecordtime() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetECGOn() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetECGOff() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetBreathOn() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetBreathOff() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetSPOOn() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetSPOOff() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetEEGOn() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetEEGOff() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetJianHuCanShuOn() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetJianHuCanShuOff() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;

    }

    public static byte[] GetRecord() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetBattery() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetDeviceTime() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetRecordStatues() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetRecordAllCount() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetDeviceName() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] StartRecord() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] FinishRecord() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] SetDeviceTime() {
        // Calendar.getInstance uses the JVM's default time zone and locale, so the time sent is
        // the phone's local wall-clock time.
        java.util.Calendar c = java.util.Calendar.getInstance();//得到当然时间
        int year = c.get(java.util.Calendar.YEAR);
        int month = c.get(java.util.Calendar.MONTH) + 1;	//系统得到月份为0-11
        int day = c.get(java.util.Calendar.DAY_OF_MONTH);

        int hour = c.get(java.util.Calendar.HOUR_OF_DAY);//得到24小时进制的小时
        int minute = c.get(java.util.Calendar.MINUTE);
        int second = c.get(java.util.Calendar.SECOND);

        // Keeps characters 2 and 3 of the decimal year, which are its last two digits only for a
        // four-digit year. A shorter year string makes substring(2, 4) throw.
        int yearTemp = Integer.parseInt(year + "");
        String end = yearTemp + "";
        end = end.substring(2, 4);
        // The payload is 0x09, 0x22 and then six one-byte time fields. Each field stays below 100
        // once the year is shortened, so every field fits in a byte.
        byte[] cmd = {0x09, 0x22, (byte) Integer.parseInt(end), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
        // The checksum is the bitwise complement of whatever Utils.CalcSum returns for these eight
        // bytes, cast to a byte. The array is then rebuilt with that checksum as a ninth byte, so
        // the frame is eleven bytes long with the header.
        byte sum = (byte) ~Utils.CalcSum(cmd);
        cmd = new byte[]{0x09, 0x22, (byte) Integer.parseInt(end), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, sum};

        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] DeleteRecordData() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetSoftVersion() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetHardVersion() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetMemorySize() {
        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    public static byte[] GetDeviceType() {

        byte[] cmd = {};
        byte[] r = BaseCMD(Basecmd, cmd);
        return r;
    }

    /**
     * Creates a new array with the header first and the payload after it; for example, a 2-byte
     * header and a 9-byte payload give 11 bytes. Neither input array is modified.
     */
    public static byte[] BaseCMD(byte[] Basecmd, byte[] cmd) {
        byte[] result = new byte[Basecmd.length + cmd.length];
        System.arraycopy(Basecmd, 0, result, 0, Basecmd.length);
        System.arraycopy(cmd, 0, result, Basecmd.length, cmd.length);
        return result;
    }
    /**
     * Reads bytes 4 to 9 as year, month, day, hour, minute and second, zero-pads month through
     * second to two digits and appends the year to "20". For example, bytes 30,1,2,3,4,5 give
     * "2030/01/02 03:04:05". The buffer needs at least ten bytes.
     */
    public static String StartTime(byte[] b) {
        String Str = "20" + b[4];
        Str += "/" + String.format("%02d", b[5]);
        Str += "/" + String.format("%02d", b[6]);
        Str += " " + String.format("%02d", b[7]);
        Str += ":" + String.format("%02d", b[8]);
        Str += ":" + String.format("%02d", b[9]);
        return Str;
    }
    /**
     * Uses the same layout and produces the same output as StartTime.
     */
    public static String ReadSYStime(byte[] b) {
        String Str = "20" + b[4];
        Str += "/" + String.format("%02d", b[5]);
        Str += "/" + String.format("%02d", b[6]);
        Str += " " + String.format("%02d", b[7]);
        Str += ":" + String.format("%02d", b[8]);
        Str += ":" + String.format("%02d", b[9]);
        return Str;
    }
    /**
     * Turns each byte from index 4 to the end into one char, so it suits single-byte text. A
     * buffer of four bytes or fewer yields an empty string.
     */
    public static String ReadDeciveName(byte[] b) {
        String Str = "";
        for (int i = 4; i < b.length; i++) {
            Str = Str + new StringBuffer().append((char) b[i]).toString();
        }
        return Str;
    }

}
