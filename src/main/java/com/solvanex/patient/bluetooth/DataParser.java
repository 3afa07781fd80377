package com.solvanex.patient.bluetooth;

import com.solvanex.patient.utils.Utils;

import java.util.Arrays;

/**
 * Cuts the DuoCan notification stream into packets "55 AA LEN CMD payload CS": LEN counts the
 * bytes from LEN through CS (a packet is LEN + 2 bytes) and CS = ~sum(LEN .. last payload byte).
 * Each track (0 head, 1 chest) keeps its own buffer, so a packet split over notifications is
 * joined before it is handed on; bytes that do not start a valid packet are skipped.
 */
public class DataParser {

    public interface onPackageReceivedListener {
        void OnRecvivedPackage(byte[] pkg, int track);
    }

    private final onPackageReceivedListener mListener;
    /**
     * Pending bytes per track; a track other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    private final byte[][] mBuffers = {new byte[0], new byte[0]};

    public DataParser(onPackageReceivedListener listener) {
        mListener = listener;
    }

    public void ProcessData(byte[] data, int track) {
        byte[] old = mBuffers[track];
        byte[] buf = Arrays.copyOf(old, old.length + data.length);
        System.arraycopy(data, 0, buf, old.length, data.length);
        int i = 0;
        while (buf.length - i >= 3) {
            // A LEN below 3 cannot hold LEN, CMD and CS, so that byte is skipped.
            if (buf[i] != (byte) 0x55 || buf[i + 1] != (byte) 0xAA || (buf[i + 2] & 0xFF) < 3) {
                i++;
                continue;
            }
            // LEN 0x05 gives 7 bytes: 55 AA 05 CMD p1 p2 CS.
            int total = (buf[i + 2] & 0xFF) + 2;
            if (buf.length - i < total) {
                break;
            }
            byte[] pkg = Arrays.copyOfRange(buf, i, i + total);
            // A bad checksum skips one byte only, so a header inside the bad packet is still
            // found.
            if ((byte) ~Utils.CalcSum(Arrays.copyOfRange(pkg, 2, total - 1)) != pkg[total - 1]) {
                i++;
                continue;
            }
            i += total;
            mListener.OnRecvivedPackage(pkg, track);
        }
        // Keeps an incomplete packet, or up to two trailing bytes, for the next call.
        mBuffers[track] = Arrays.copyOfRange(buf, i, buf.length);
    }
}
