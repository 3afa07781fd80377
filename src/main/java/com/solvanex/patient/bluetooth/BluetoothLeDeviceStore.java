package com.solvanex.patient.bluetooth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.easycursor.objectcursor.EasyObjectCursor;

/**
 * The devices a scan has found, one per address, in the order they were first seen.
 */
public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothLeDevice> mDeviceMap = new LinkedHashMap<>();

    /**
     * Callers pass true for the devices a scan finds and false for the bound ones; nothing in the
     * tree reads which kind a store is.
     */
    public BluetoothLeDeviceStore(boolean found) {
    }

    public boolean hasDevice(BluetoothLeDevice device) {
        return mDeviceMap.containsKey(device.getAddress());
    }

    /**
     * The first device seen for an address is kept. Later sightings of that address are dropped,
     * not merged.
     */
    public void addDevice(BluetoothLeDevice device) {
        if (!mDeviceMap.containsKey(device.getAddress())) {
            mDeviceMap.put(device.getAddress(), device);
        }
    }

    public void clear() {
        mDeviceMap.clear();
    }

    public EasyObjectCursor<BluetoothLeDevice> getDeviceCursor() {
        // Each call copies the values into a new list, so a cursor already handed out does not
        // change as the scan adds devices.
        return new EasyObjectCursor<>(BluetoothLeDevice.class, new ArrayList<>(mDeviceMap.values()), "getAddress");
    }
}
