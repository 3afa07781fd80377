/*
 * Plain stand-in, written for this project, for the Bluetooth LE device wrapper of the
 * bluetoothlelib library (no registry serves it): one scanned device with what the scan saw.
 * Only the members that the project's built code calls.
 */
package uk.co.alt236.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    private final BluetoothDevice mDevice;

    public BluetoothLeDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }
}
