/*
 * Declares the handlers an app implements to receive device replies, mostly as strings or ints,
 * plus batched readings in Vectors.
 */
package com.fenvania.app.mdcontroller;

import java.util.Vector;

public interface MDToolCallback {
    public void SDKversion(String s);

    public void getDeviceID(String s);

    public void getFirmwareVer(String s);

    public void getDateTime(String s);

    /**
     * Raw, HR and Spo2 are raw Vectors, so element types are unchecked.
     */
    public void getDataSeq(int dataCount, Vector Raw, Vector HR, Vector Spo2, int yyyy, int mm);

    public void getBattery(int value);

    public void getHeader(int index, Vector HeaderData);

    public void startRecord(int value);

    public void getDeleteData(int value);

    public void realtimeSpo2(int spo2, int pulse);

    public void chkSynchronizationTime(int value);
}
