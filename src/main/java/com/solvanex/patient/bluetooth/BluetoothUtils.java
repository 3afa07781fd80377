/*
 * Wraps the activity's Bluetooth adapter to tell whether Bluetooth is on and whether LE is
 * present, and to ask the system to turn Bluetooth on.
 */
package com.solvanex.patient.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The phone's Bluetooth adapter as a screen sees it: on or off, LE or not, and the system's
 * request to turn it on.
 */
public class BluetoothUtils {
    /**
     * Request code for the enable dialog; the activity's onActivityResult receives the user's
     * answer under it.
     */
    public static final int REQUEST_ENABLE_BT = 2001;
    private final Activity mActivity;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothUtils(Activity activity) {
        mActivity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service, and isBluetoothOn() then reports false.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isBluetoothLeSupported() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void askUserToEnableBluetoothIfNeeded() {
        // Phones that lack the LE feature are never asked, even when Bluetooth is off.
        if (isBluetoothLeSupported() && !isBluetoothOn()) {
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }
}
