/*
 * Drives the home page's my-devices flow under Robolectric against the rule's server. A logged-in
 * MainActivity opens MyDevice, whose search text starts DeviceList; from the list's search screen,
 * LE advertisements are pushed into the scan callbacks so a found row can be chosen and saved. The
 * static helpers myDevices, rows and choose are also called from DuoCanUnits and
 * ECGTieActivityTest. The tests cover several cases: saved devices survive a new MainActivity
 * until removed through the row's dialog; a disabled adapter raises an enable request; each device
 * name opens its own detail screen with matching extras; an oximeter record is uploaded; and the
 * history entry appears. Every test relies on setUp logging in and preparing Bluetooth first.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.adapter.MySearchBindAdapter;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.skyfishjy.library.RippleBackground;
import com.solvanex.standin.Sp10Spirometer;
import com.solvanex.standin.Spo202Device;
import com.solvanex.standin.Spo209Oximeter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** My devices from the home page: scan and choose, keep, remove, open each kind, the saved records. */
@RunWith(RobolectricTestRunner.class)
// It opens the ECG patch's screen: the same set-up as the ECG tests, so the native library loads once.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ECGTieActivityTest.PaintedSurface.class)
public class DeviceListTest {
    /**
     * Used both as the login and as the name of the SharedPreferences file that the history and
     * upload checks read.
     */
    private static final String MOBILE = "13800000261";

    /**
     * The rule's server field is the in-process backend whose stock, orders and uploads the tests
     * set up and inspect.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private MainActivity main;

    @Before
    public void setUp() throws InterruptedException {
        // The returned MainActivity is the starting point for every helper below.
        main = server.login(MOBILE, "pw");
        // These three lines set up LE support, location permission and an enabled adapter. The
        // scan needs all three. withBluetoothOffAChosenDeviceAsksToTurnItOn switches the adapter
        // off again afterwards to reach the other branch.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Home page, my devices, the search text: the device list. */
    static ActivityController<DeviceList> myDevices(MainActivity main) {
        // MyDevice is started from the home page's devices entry; startNext returns the activity
        // that was started.
        main.findViewById(R.id.home_devices).performClick();
        MyDevice search = ServerRule.startNext(main);
        search.findViewById(R.id.tv_searchnewdecive).performClick();
        // the ripple repeats for ever: stopped so that it does not run on into later tests
        ((RippleBackground) search.findViewById(R.id.scan_content)).stopRippleAnimation();
        // DeviceList is built from the intent MyDevice actually started, so it receives whatever
        // extras MyDevice puts in. setup() then runs it through create, start and resume.
        return Robolectric.buildActivity(DeviceList.class, shadowOf(search).getNextStartedActivity()).setup();
    }

    static RecyclerView rows(DeviceList list) {
        // A RecyclerView creates no child views until it has been measured and laid out. The 1080
        // by 20000 box is tall enough for every row to be bound, so getChildAt(i) reaches, for
        // example, all ten rows in eachKindOpensItsScreen. Callers re-run this after the adapter
        // changes.
        RecyclerView rows = list.findViewById(R.id.swipe_target);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 20000);
        return rows;
    }

    /** My devices, search, the device named so advertising at the address: the user chooses it. */
    static void choose(MainActivity main, String name, String address) {
        // The address is given a name here so that the search's name check sees it when the device
        // is advertised.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ActivityController<DeviceList> list = myDevices(main);
        list.get().findViewById(R.id.bar_right_image).performClick();
        // The search is built from DeviceList's own intent, so it gets the list of devices saved
        // so far.
        ActivityController<DeviceSearchActivity> search = Robolectric.buildActivity(DeviceSearchActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        // This must come after setup(): advertise only reaches scan callbacks that are already
        // registered.
        DeviceSearchActivityTest.advertise(device);
        ListView found = search.get().findViewById(R.id.lv_unsearchlist);
        // The name is used as the failure message. Exactly one row is expected, which makes
        // position 0 the advertised device.
        assertEquals(name, 1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        assertTrue(search.get().isFinishing());
        // Both screens are torn down so that the next myDevices call builds a new list and search
        // rather than reusing these ones.
        search.pause().stop().destroy();
        list.pause().stop().destroy();
    }

    private void choose(String name, String address) {
        choose(main, name, address);
    }

    @Test
    public void aChosenDeviceStaysUntilRemoved() throws Exception {
        ActivityController<DeviceList> controller = myDevices(main);
        DeviceList list = controller.get();
        // The login starts with no saved devices, so the list is empty.
        assertEquals(0, rows(list).getAdapter().getItemCount());
        list.findViewById(R.id.bar_right_image).performClick();
        ActivityController<DeviceSearchActivity> searching = Robolectric.buildActivity(DeviceSearchActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        DeviceSearchActivity search = searching.get();
        DeviceSearchActivityTest.advertise(new Spo209Oximeter("SpO209-0261", "C4:7F:51:02:61:01").device(),
                new Sp10Spirometer("PULM-0261", "C4:7F:51:02:61:02").device());
        ListView found = search.findViewById(R.id.lv_unsearchlist);
        assertEquals(2, found.getAdapter().getCount());
        // Choosing row 1 saves the spirometer and finishes the search.
        found.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        searching.pause().stop().destroy();
        // Pausing and resuming the list makes it show the newly saved device without being
        // rebuilt.
        controller.pause().resume();
        assertEquals("PULM-0261", ((TextView) rows(list).getChildAt(0).findViewById(R.id.device_id)).getText().toString());

        // A new MainActivity proves the choice outlives the activity that made it.
        list = myDevices(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
        RecyclerView rows = rows(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The row's option control opens a confirmation dialog. Its positive button removes the
        // device, and idling the looper runs the work that gets posted.
        rows.getChildAt(0).findViewById(R.id.device_option).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getItemCount());
        // With no rows left, the search area for an empty list shows again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_serachdevice).getVisibility());
        // A list opened again from the first MainActivity is also empty, so the removal was stored
        // and not only shown.
        assertEquals(0, rows(myDevices(main).get()).getAdapter().getItemCount());
    }

    @Test
    public void theSearchControlOfAnEmptyListOpensTheSearch() throws Exception {
        DeviceList list = myDevices(main).get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_serachdevice).getVisibility());
        // The empty list's own search control opens the same search screen as the bar's right
        // image.
        list.findViewById(R.id.search_device).performClick();
        DeviceSearchActivity search = ServerRule.startNext(list);
        assertEquals(search.getString(R.string.device_search), ((TextView) search.findViewById(R.id.bar_title)).getText().toString());
    }

    @Test
    public void withBluetoothOffAChosenDeviceAsksToTurnItOn() throws Exception {
        // The device is saved while the adapter is on; the adapter is switched off only
        // afterwards.
        choose("PULM-0262", "C4:7F:51:02:62:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceList list = myDevices(main).get();
        rows(list).getChildAt(0).performClick();
        // Tapping the row asks the system to enable Bluetooth instead of opening a detail screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void eachKindOpensItsScreen() throws Exception {
        // This line and the next two stock a device, order it and pay for it. The serial matches
        // the address the loop gives BPW-0267: n is 7, which gives 26:07.
        server.server.stockDevice("B00000002607", "2", "血压手表", "500.00");
        BpwWatchTest.order(main, "1", "B00000002607");
        server.server.payOrder(server.server.ordersOf(MOBILE).get(0).id);
        // Address 26:02 is SpO202-0262. Marking it as LE makes that row open the BLE variant,
        // while SpO202-0261 opens the classic one.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("B0:00:00:00:26:02")).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The LinkedHashMap keeps insertion order, so each name gets a fixed address number.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("SpO202-0261", DeviceDetail4SSPPlusActivity.class);
        screens.put("SpO202-0262", DeviceDetail4SSPPlusBLEActivity.class);
        screens.put("SpO209-0263", DeviceDetail4LeActivity.class);
        screens.put("SpO211-0264", DeviceDetail50SActivity.class);
        screens.put("PULM-0265", DeviceDetailSP10Activity.class);
        screens.put("Mi-0266", ECGTieActivity.class);
        screens.put("BPW-0267", DeviceDetail4BPWActivity.class);
        screens.put("DC0268Head", DeviceDetail4DuoCanActivity.class);
        screens.put("DC0268Chest", DeviceDetail4DuoCanActivity.class);
        screens.put("700W-0270", DeviceDetail4PhilipsActivity.class);
        int n = 1;
        for (String name : screens.keySet()) {
            // n starts at 1 and is incremented after use. The first name gets B0:00:00:00:26:01,
            // and the ten names get 01 to 10.
            choose(name, String.format("B0:00:00:00:26:%02d", n++));
        }

        DeviceList list = myDevices(main).get();
        RecyclerView rows = rows(list);
        assertEquals(screens.size(), rows.getAdapter().getItemCount());
        for (int i = 0; i < screens.size(); i++) {
            // The expected screen is taken from each row's own data, so the test does not depend
            // on the list keeping the map's order.
            DeviceSearchData device = (DeviceSearchData) ((MySearchBindAdapter) rows.getAdapter()).getItem(i);
            rows(list).getChildAt(i).performClick();
            // The start may come from posted or background work, so the test polls instead of
            // reading the intent at once.
            ServerRule.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
            Intent started = shadowOf(list).getNextStartedActivity();
            assertEquals(device.name, screens.get(device.name).getName(), started.getComponent().getClassName());
            Object extra = started.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
            // Extras differ by kind. A name starting with "Mi" carries its address under "sn".
            // Every other kind carries EXTRA_DEVICE, either as a BluetoothDevice or as the row's
            // DeviceSearchData.
            String address = device.name.startsWith("Mi") ? started.getStringExtra("sn")
                    : extra instanceof BluetoothDevice ? ((BluetoothDevice) extra).getAddress() : ((DeviceSearchData) extra).address;
            assertEquals(device.name, device.address, address);
            // The "Mi" screen is expected to get no device-name extra; all the others get the
            // row's name.
            assertEquals(device.name.startsWith("Mi") ? null : device.name, started.getStringExtra("EXTRA_device_name"));
        }
    }

    @Test
    public void anSpo202RecordIsReadAndUploadedFromMyDevices() throws Exception {
        // Stores a birthday the same way DeviceDetail50SActivityTest does before its own upload.
        DeviceDetail50SActivityTest.saveBirthday(main);
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.MARCH, 14, 22, 5, 30);
        // Only the constructor's effects are used: the device is later found by its address in
        // choose. The two arrays give six SpO2 readings and six pulse readings.
        new Spo202Device("SpO202-0263", "00:11:22:33:02:63", "ZHANG", start, new int[] {97, 96, 88, 87, 95, 97}, new int[] {62, 63, 64, 66, 70, 71});
        choose("SpO202-0263", "00:11:22:33:02:63");
        DeviceList list = myDevices(main).get();
        rows(list).getChildAt(0).performClick();
        // The detail screen is built from the intent the row tap started.
        ActivityController<DeviceDetail4SSPPlusActivity> oximeter = Robolectric.buildActivity(DeviceDetail4SSPPlusActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Spo202UploadTest.readAndSubmit(oximeter.get());
        String uid = Preferences.getUserInfo().patient_uid;
        // The upload runs off the test thread, so the test waits until the server has one upload
        // for this patient and address.
        ServerRule.waitFor(() -> !server.server.uploadsOf(uid, "00:11:22:33:02:63").isEmpty());
        // The data interleaves each SpO2 reading with its pulse, 97 then 62, 96 then 63, and so
        // on: twelve numbers from six samples.
        assertEquals("[97,62,96,63,88,64,87,66,95,70,97,71]", server.server.uploadsOf(uid, "00:11:22:33:02:63").get(0).getAsJsonObject("spo2").get("Data").toString());
        oximeter.pause().stop().destroy();
    }

    @Test
    public void theHistoryEntryShowsWithSavedRecordsAndOpensThem() throws Exception {
        // With no saved records, the history entry is hidden.
        assertEquals(View.GONE, myDevices(main).get().findViewById(R.id.submit_id).getVisibility());
        // One record is written as JSON into the prefs file named after the login, under the same
        // key that is passed to HistoryDataActivityTest.oximeter.
        main.getSharedPreferences(MOBILE, Context.MODE_PRIVATE).edit()
                .putString("1796000000", JsonUtils.toJson(HistoryDataActivityTest.oximeter(1796000000L))).commit();
        DeviceList list = myDevices(main).get();
        list.findViewById(R.id.submit_id).performClick();
        HistoryDataActivity history = ServerRule.startNext(list);
        // The history screen lists exactly that one stored record.
        assertEquals(1, ((ListView) history.findViewById(R.id.m_listview)).getAdapter().getCount());
    }
}
