/*
 * Tests DeviceSearchActivity by building it with the "device" extra DeviceList passes, then
 * calling the LE scan callbacks it registered on the shadow adapter. The tests check the found
 * rows and their count text, and that the chosen device is saved through FileUtil. They also check
 * the enable request when the adapter is off, that names outside the app's kinds are dropped, and
 * that an already saved device is marked as added. The static advertise method is shared with
 * DeviceListTest and DuoCanUnits.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.utils.FileUtil;
import com.solvanex.standin.Sp10Spirometer;
import com.solvanex.standin.Spo209Oximeter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The device search, opened as DeviceList opens it, finding the device stand-ins over the LE scan. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * These fields are set up for each test instance, after Robolectric has created the
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() throws InterruptedException {
        // Only the login's side effects are needed; the returned activity is unused.
        server.login("13800000026", "pw");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** DeviceList passes the devices saved so far under "device". */
    private DeviceSearchActivity open(ArrayList<DeviceSearchData> saved) {
        Bundle bundle = new Bundle();
        // The saved list travels as a Serializable ArrayList. It may be empty, meaning nothing has
        // been saved yet.
        bundle.putSerializable("device", saved);
        return Robolectric.buildActivity(DeviceSearchActivity.class, new Intent(app, DeviceSearchActivity.class).putExtras(bundle)).setup().get();
    }

    /** The radio: each device advertises to every LE scan that runs. */
    static void advertise(BluetoothDevice... devices) {
        // The registered callbacks are copied first, so a callback that starts or stops a scan
        // while handling a result does not change the list being looped over.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            for (BluetoothDevice device : devices) {
                // Each device goes to each callback with an RSSI of -60 and an empty scan record.
                // Two active scans would therefore each see every device once.
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate and bind a new row, so its text can be read
        // without laying out the ListView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFoundDevicesAndSavesTheChosenOne() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice oximeter = new Spo209Oximeter("SpO209-0026", "C4:7F:51:00:26:01").device();
        BluetoothDevice spirometer = new Sp10Spirometer("PULM-0026", "C4:7F:51:00:26:02").device();
        DeviceSearchActivity screen = open(new ArrayList<>());
        advertise(oximeter, spirometer);

        ListView list = screen.findViewById(R.id.lv_unsearchlist);
        // Both advertised devices are listed, in the order they were advertised.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("搜索到2个设备", ((TextView) screen.findViewById(R.id.search_empty)).getText().toString());
        assertEquals("SpO209-0026", row(list, 0, R.id.device_id));
        assertEquals("PULM-0026", row(list, 1, R.id.device_id));
        // A device that has not been saved shows the add label in its option column.
        assertEquals(app.getString(R.string.add), row(list, 1, R.id.device_option));

        // Choosing row 1 saves the spirometer and closes the screen.
        list.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        DeviceSearchData[] mine = FileUtil.getFile();
        assertEquals(1, mine.length);
        assertEquals("PULM-0026", mine[0].name);
        // The saved serial is the advertised Bluetooth address.
        assertEquals("C4:7F:51:00:26:02", mine[0].sn);
    }

    @Test
    public void asksToTurnBluetoothOnWhenItIsOff() {
        shadowOf(adapter).setEnabled(false);
        DeviceSearchActivity screen = open(new ArrayList<>());
        // Only the enable request is checked; no scan result is fed in.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    /** Only the app's kinds are listed; one already saved shows as added. */
    @Test
    public void listsOnlyTheAppsDevicesAndKeepsAnAddedOne() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice oximeter = new Spo209Oximeter("SpO209-0027", "C4:7F:51:00:27:01").device();
        // This device is built the same way as the oximeter and differs only in name, so the
        // filtering must go by the advertised name.
        BluetoothDevice other = new Spo209Oximeter("Band-0027", "C4:7F:51:00:27:02").device();
        DeviceSearchData saved = new DeviceSearchData();
        saved.name = "SpO209-0027";
        // Serial and address both hold the Bluetooth address, as for a device the search saved.
        saved.sn = saved.address = oximeter.getAddress();
        ArrayList<DeviceSearchData> mine = new ArrayList<>();
        mine.add(saved);
        DeviceSearchActivity screen = open(mine);
        // The other device is advertised first, yet it is dropped and only the saved oximeter is
        // listed.
        advertise(other, oximeter);

        ListView list = screen.findViewById(R.id.lv_unsearchlist);
        assertEquals(1, list.getAdapter().getCount());
        // A device already in the saved list shows the added label instead of the add label.
        assertEquals("已添加", row(list, 0, R.id.device_option));
    }
}
