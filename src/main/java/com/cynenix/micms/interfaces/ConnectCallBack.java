/*
 * Callbacks reporting a connected address, an SArrhymiaResult, and a recorded time value.
 */
package com.cynenix.micms.interfaces;

import com.cynenix.mirhythm.algthm.SArrhymiaResult;

public interface ConnectCallBack {
    void connectResult(String address);

    void diagnoseResult(SArrhymiaResult result);

    void recordTime(long time);
}
