/*
 * Contract for a BLE device connection. It is initialised with a context and ConnectCallBack, then
 * connects, starts and stops sampling, and reads device info, battery, RSSI, time and step count.
 * It also clears or shows stored abnormal ECG pieces. Methods returning IBLEConnection allow calls
 * to be chained.
 */
package com.cynenix.micms.interfaces;

import android.content.Context;
import android.view.SurfaceView;

import java.util.Calendar;

public interface IBLEConnection extends IConnection {
    IBLEConnection init(Context context,ConnectCallBack callBack);

    IBLEConnection setSurfaceView(SurfaceView surfaceView);

    void connect(String bleDeviceUUID);

    void queryDeviceState();

    void startSampling();

    IBLEConnection stopSampling();

    void readDeviceInfo();

    void readBattery();

    void readRSSI();

    void getDeviceTime();

    void setDeviceTime(Calendar calendar);

    void clearAbNormalEcg(String mUserFlag,String mDeviceAddress);

    void showAbNormalEcg();

    void enableAbnormalShow(String mDeviceAddress);

    int readStepCount();

    IBLEConnection addWatcher(IBLEWatcher watcher);

    void unBindService();
}
