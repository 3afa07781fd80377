/*
 * Drives either an LE scan through one LeScanCallback or classic discovery, with an optional
 * timeout that stops it from a posted Runnable. Both methods share the mScanning flag and
 * mHandler, so a running scan of either kind blocks starting the other, and a manual stop of
 * either removes every pending timeout.
 */
package com.solvanex.patient.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;

import com.orhanobut.logger.Logger;

public class BluetoothLeScanner {

    /**
     * True from the start of a scan until a manual stop or its timeout; isScanning returns it.
     */
    private boolean mScanning;
    /**
     * Bound to the constructing thread's Looper, so the timeout runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final BluetoothAdapter.LeScanCallback mLeScanCallback;
    private final BluetoothUtils mBluetoothUtils;


    public BluetoothLeScanner(BluetoothAdapter.LeScanCallback mLeScanCallback, BluetoothUtils mBluetoothUtils) {
        this.mLeScanCallback = mLeScanCallback;
        this.mBluetoothUtils = mBluetoothUtils;
    }

    public boolean isScanning() {
        return mScanning;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void scanLeDevice(final int timeout, final boolean enable) {
        if (enable) {
            // A second start while scanning is ignored, so the first scan's timeout stays in
            // effect.
            if (mScanning) { return; }
            Logger.t("BLEScan", 1).d("~ Starting Scan");
            // timeout is in milliseconds; zero or less starts a scan that runs until stopped.
            if (timeout > 0) {
                // The posted stop is cancelled by a manual stop, so an old timeout cannot end a
                // later scan early.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.t("BLEScan", 1).d("~ Stopping Scan (timeout)");
                        mScanning = false;
                        mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
                    }
                }, timeout);
            }
            mScanning = true;
            mBluetoothUtils.getBluetoothAdapter().startLeScan(mLeScanCallback);
        } else {
            Logger.t("BLEScan", 1).d("~ Stopping Scan");
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Classic discovery results arrive as system broadcasts, not through mLeScanCallback.
     */
    public void scanSspDevice(final int timeout, final boolean enable) {
        if (enable) {
            if (mScanning) { return; }
            Logger.t("BLEScan", 1).d("~ Starting SSP Scan");
            if (timeout > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.t("BLEScan", 1).d("~ Stopping SSP Scan (timeout)");
                        mScanning = false;
                        mBluetoothUtils.getBluetoothAdapter().cancelDiscovery();
                    }
                }, timeout);
            }
            mScanning = true;
            mBluetoothUtils.getBluetoothAdapter().startDiscovery();
        } else {
            Logger.t("BLEScan", 1).d("~ Stopping SSP Scan");
            // Removes every pending message on mHandler, including the timeout of an LE scan.
            mHandler.removeCallbacksAndMessages(null);
            mScanning = false;
            mBluetoothUtils.getBluetoothAdapter().cancelDiscovery();
        }
    }
}
