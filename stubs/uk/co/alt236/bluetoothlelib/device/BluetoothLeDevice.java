/*
 * Plain stand-in, written for this project, for the Bluetooth LE device wrapper of the
 * bluetoothlelib library (no registry serves it): one scanned device with what the scan saw.
 * Only the members that the project's code calls: the scan's constructor, and the app's form
 * that also carries the serial number and name it stored.
 */
package uk.co.alt236.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;
    private final String mDeviceName;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        // The timestamp is dropped here, unlike the library's device, which keeps it for
        // getTimestamp().
        this(device, rssi, scanRecord, timestamp, null, null);
    }

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp, String sn, String name) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mDeviceName = name;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    /** The name given with the stored device, when the radio has none. */
    public String getDeviceName() {
        return mDeviceName;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
