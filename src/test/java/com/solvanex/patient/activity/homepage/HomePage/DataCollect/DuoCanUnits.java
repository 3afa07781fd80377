package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.solvanex.patient.bluetooth.DuoCan2BluetoothLeService;
import com.solvanex.patient.bluetooth.DuoCanBluetoothLeService;
import com.solvanex.standin.DuoCanUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The two units switched on and linked through the app's services, as the DuoCan detail screen leaves them. */
class DuoCanUnits {
    final DuoCanUnit head = new DuoCanUnit("DC2026A0001Head", "DC:00:00:00:00:01", 80, "H1.2");
    final DuoCanUnit chest = new DuoCanUnit("DC2026A0001Chest", "DC:00:00:00:00:02", 65, "C1.0");

    DuoCanUnits() {
        link(DuoCanBluetoothLeService.class, "DC:00:00:00:00:01");
        link(DuoCan2BluetoothLeService.class, "DC:00:00:00:00:02");
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric binds no service by itself: each bind of the class gets this instance's binder. */
    private static void link(Class<? extends DuoCanBluetoothLeService> type, String address) {
        Application app = RuntimeEnvironment.getApplication();
        DuoCanBluetoothLeService service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        service.initialize();
        service.connect(address);
    }
}
