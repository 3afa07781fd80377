package com.solvanex.patient.bluetooth;

/**
 * The blood-pressure watch's GATT link: the same bound service as BluetoothLeService (write and
 * notify characteristics, broadcasts under "com.example.bluetooth.le."), under the type that
 * DeviceDetail4BPWActivity and BPWColockActivity hold.
 */
public class BPWBluetoothLeService extends BluetoothLeService {
}
