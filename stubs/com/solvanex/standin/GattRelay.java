/*
 * Part of the plain device stand-ins written for this project: the air between an LE device
 * stand-in and the app under Robolectric's ShadowBluetoothGatt. Every GATT callback that the shadow
 * gives reaches the app's own callback; a device overrides the ones it listens to and passes each
 * on with super.
 */
package com.solvanex.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Only the six callbacks below are passed on. Any other falls to BluetoothGattCallback's empty
 * default and never reaches the app.
 */
class GattRelay extends BluetoothGattCallback {
    private final BluetoothGattCallback app;

    GattRelay(BluetoothGattCallback app) {
        this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, mtu, status);
    }
}
