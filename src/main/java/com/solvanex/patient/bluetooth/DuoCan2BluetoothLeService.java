package com.solvanex.patient.bluetooth;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The same GATT service as DuoCanBluetoothLeService, run for the chest unit: its broadcasts carry
 * "devicetype" = "chest".
 */
public class DuoCan2BluetoothLeService extends DuoCanBluetoothLeService {

    @Override
    protected String deviceType() {
        return "chest";
    }

    /**
     * Its own binder, so getService returns the chest service; callers that bind cast to this
     * LocalBinder.
     */
    public class LocalBinder extends Binder {
        public DuoCan2BluetoothLeService getService() {
            return DuoCan2BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
