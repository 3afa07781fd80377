/*
 * Receives two sample points per call, with a source flag and a section number.
 */
package com.cynenix.micms.interfaces;

public interface IBLEWatcher {
    void update(short point1, short point2, boolean isFromDevice, int section);
}
