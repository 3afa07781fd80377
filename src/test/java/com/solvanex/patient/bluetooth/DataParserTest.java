/*
 * Feeds DataParser bytes on two tracks and records each frame it hands back as "track:bytes". It
 * checks that a frame split across calls on one track is joined, that bytes before the 55 AA
 * header are skipped, and that a frame with a wrong checksum is dropped.
 */
package com.solvanex.patient.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataParserTest {
    private final List<String> got = new ArrayList<>();
    private final DataParser parser = new DataParser((pkg, track) -> got.add(track + ":" + Arrays.toString(pkg)));

    /**
     * Truncates each int to a byte, so ~(0x05 + 0x0D + 0x10 + 0x20) = ~0x42 becomes 0xBD.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** 55 AA 05 0D 10 20 CS with CS = ~(05+0D+10+20) */
    private static final byte[] WAVE = b(0x55, 0xAA, 0x05, 0x0D, 0x10, 0x20, ~(0x05 + 0x0D + 0x10 + 0x20));

    @Test
    public void framesAreJoinedPerTrackAndBadBytesSkipped() {
        parser.ProcessData(b(0x01, 0x55, 0xAA, 0x05), 0);
        // The whole frame on track 1 comes out at once, and the partial frame waiting on track 0
        // does not mix into it.
        parser.ProcessData(WAVE, 1);
        assertEquals(Arrays.asList("1:" + Arrays.toString(WAVE)), got);

        parser.ProcessData(Arrays.copyOfRange(WAVE, 3, 7), 0);
        assertEquals("0:" + Arrays.toString(WAVE), got.get(1));

        byte[] bad = WAVE.clone();
        bad[6]++;
        parser.ProcessData(bad, 0);
        parser.ProcessData(WAVE, 0);
        // The frame with the raised checksum produced nothing, so only the good one after it
        // counts.
        assertEquals(3, got.size());
        assertEquals("0:" + Arrays.toString(WAVE), got.get(2));
    }
}
