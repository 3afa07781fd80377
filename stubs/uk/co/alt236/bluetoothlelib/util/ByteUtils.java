/*
 * Plain stand-in, written for this project, for the byte helpers of the bluetoothlelib library
 * (no registry serves it). Only the members that the project's built code calls.
 */
package uk.co.alt236.bluetoothlelib.util;

public class ByteUtils {

    /** "[01, A2, ...]": for logs. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.append(']').toString();
    }

    /** "01a2...": lower-case hex digits, two a byte, nothing between. */
    public static String byteArrayToSimpleHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
