package com.solvanex.patient.tcp;

/**
 * The check code that the live-data server sends after each frame's payload.
 */
public class CheckSum {

    /** The sum of the bytes, each taken unsigned. */
    public static int checkSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            // Masking keeps high bytes positive, so byte -1 adds 255, not -1; empty data sums to
            // 0.
            sum += b & 0xFF;
        }
        return sum;
    }
}
