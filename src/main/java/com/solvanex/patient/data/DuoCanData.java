/*
 * Serializable holder of ten integer readings. FromByteArray and ChestRealDataFromByteArray each
 * overwrite a different subset of the fields from a byte frame, and Clear resets every field to 0.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DuoCanData implements Serializable{
   public int HR;
        public int RESP;
        public int RRH;
        public int RRL;
        public int SP;
        public int SPO2;
        public int PR;
        public int PI;
        public int TEMP;
        public int SD;
        public void Clear() {
                HR = 0;
        RESP = 0;
        RRH = 0;
        RRL = 0;
        SP = 0;
        SPO2 = 0;
        PR = 0;
        PI = 0;
        TEMP = 0;
        SD = 0;
    }
        /**
         * Skips four bytes after offset i, then reads eight unsigned bytes (each 0-255) into SPO2,
         * PR, RRH, RRL, SP, PI, TEMP and SD in that order. datas must therefore hold at least i+12
         * bytes. HR and RESP are left untouched.
         */
        public void FromByteArray(byte[] datas, int i) {
                i += 4;
                SPO2 = (datas[i++]&0xff);
                PR = (datas[i++]&0xff);
                RRH = (datas[i++]&0xff);
                RRL = (datas[i++]&0xff);
                SP = (datas[i++]&0xff);
                PI = (datas[i++]&0xff);
                TEMP = (datas[i++]&0xff);
                SD = (datas[i++]&0xff);

    }
        /**
         * Uses the same four-byte skip but reads only five bytes, into HR, RESP, RRH, RRL and SP.
         * SPO2, PR, PI, TEMP and SD keep their earlier values unless Clear is called first.
         */
        public void ChestRealDataFromByteArray(byte[] datas, int i) {
                i += 4;
                HR = (datas[i++]&0xff);
                RESP = (datas[i++]&0xff);
                RRH = (datas[i++]&0xff);
                RRL = (datas[i++]&0xff);
                SP = (datas[i++]&0xff);
    }
}
