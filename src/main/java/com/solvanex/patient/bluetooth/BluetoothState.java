package com.solvanex.patient.bluetooth;

/**
 * States that BluetoothSPP reports to BluetoothSPP.BluetoothStateListener, and the extra that
 * names a device to BluetoothSPP.connect(Intent).
 */
public class BluetoothState {
    public static final int STATE_NONE = 0;
    /**
     * Reported by startService; BluetoothSPP accepts no incoming link in this state.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
