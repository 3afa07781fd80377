package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.bluetooth.DuoCan2BluetoothLeService;
import com.solvanex.patient.bluetooth.DuoCanBluetoothLeService;
import com.solvanex.standin.DuoCanUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The two units switched on; the user logged in on main finds them in the search from my devices,
 * chooses the row they make, and opens it from my devices: the DuoCan detail screen, its links made.
 */
class DuoCanUnits {
    /**
     * These addresses are the ones advertised below, and both units make one row.
     */
    final DuoCanUnit head = new DuoCanUnit("DC2026A0001Head", "DC:00:00:00:00:01", 80, "H1.2");
    final DuoCanUnit chest = new DuoCanUnit("DC2026A0001Chest", "DC:00:00:00:00:02", 65, "C1.0");
    final DeviceDetail4DuoCanActivity detail;

    DuoCanUnits(MainActivity main) {
        Application app = main.getApplication();
        // The phone must have BLE, location permission and an enabled adapter for the search to
        // find the units.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both services are bound before the detail screen opens and links them.
        bind(app, DuoCanBluetoothLeService.class);
        bind(app, DuoCan2BluetoothLeService.class);

        ActivityController<DeviceList> list = DeviceListTest.myDevices(main);
        list.get().findViewById(R.id.bar_right_image).performClick();
        ActivityController<DeviceSearchActivity> search = Robolectric.buildActivity(DeviceSearchActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        DeviceSearchActivityTest.advertise(adapter.getRemoteDevice("DC:00:00:00:00:01"), adapter.getRemoteDevice("DC:00:00:00:00:02"));
        ListView found = search.get().findViewById(R.id.lv_unsearchlist);
        found.performItemClick(null, 0, 0);
        // Closing the search and resuming my devices is what returning to the list does, so the
        // new row shows.
        search.pause().stop().destroy();
        list.pause().resume();

        DeviceListTest.rows(list.get()).getChildAt(0).performClick();
        detail = ServerRule.startNext(list.get());
        // Advances the main looper's clock 3 s, so posted and delayed link work runs before the
        // tests use detail.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** Robolectric binds no service by itself: each bind of the class gets one instance's binder, as Android shares a bound service. */
    private static void bind(Application app, Class<? extends DuoCanBluetoothLeService> type) {
        // Robolectric.setupService creates the service, and its binder is handed out for every
        // bind of that class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), Robolectric.setupService(type).onBind(null));
    }
}
