/*
 * Plain stand-in, written for this project, for the byte helpers of the bluetoothlelib library
 * (no registry serves it): hex text of a byte array. Only the members that the project's code calls.
 */
package uk.co.alt236.bluetoothlelib.util;

public class ByteUtils {

    /**
     * "[0A, FF]"; "null" for null.
     */
    public static String byteArrayToHexString(byte[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.format("%02X", array[i] & 0xFF));
        }
        return sb.append(']').toString();
    }

    /**
     * Two lower-case hex digits a byte, nothing between: "0aff".
     */
    public static String byteArrayToSimpleHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
