package com.solvanex.patient.tcp;

/**
 * Numbers in the live-data frames, high byte first.
 */
public class DataUtil {

    /** Four bytes as an int. */
    public static int byteArrayToInt(byte[] b) {
        // Reads only the first four bytes, e.g. {0, 0, 1, 2} gives 258.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    /** A high and a low byte joined as an unsigned 16-bit number. */
    public static int pinJie2ByteToInt(byte high, byte low) {
        // High 0x01 and low 0xFF give 511, never negative.
        return (high & 0xFF) << 8 | low & 0xFF;
    }
}
