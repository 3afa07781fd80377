/*
 * Tests the blood-pressure watch from deposit to report. Setup stocks the watch under its address
 * without colons, logs in and leaves an unpaid order for it. open repeats the device list's gate:
 * it asks DeviceApi for the device status and builds the detail screen only when status_id is 1;
 * otherwise it shows the not-activated toast and returns null. BpwWatch is built with the device
 * name and address and given readings through store. The tests then drive the clock screen's alarm
 * windows, read the readings into shared preferences, upload them through the history and
 * patient-form screens, and open a report, idling the main looper by hand wherever work is posted
 * to it.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.myreport.BPWReportActivity;
import com.solvanex.patient.bluetooth.BPWBluetoothLeService;
import com.solvanex.patient.data.Device.DeviceStatus;
import com.solvanex.patient.data.BPWColockData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.CustomTimePickerDialog;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.standin.BpwWatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.Map;

/** The blood-pressure watch: activation by its paid deposit, its clock and alarms, its readings. */
@RunWith(RobolectricTestRunner.class)
public class BpwWatchTest {
    private static final String MOBILE = "13800000023";
    /**
     * The server knows the watch by this address with its colons removed, which is the serial
     * stocked and ordered in setup.
     */
    private static final String ADDRESS = "A1:B2:C3:D4:E5:F6";
    @Rule
    public ServerRule server = new ServerRule();
    private final BpwWatch watch = new BpwWatch("BPW-01", ADDRESS);
    private MainActivity main;

    @Before
    public void orderTheWatch() throws Exception {
        // The watch is stocked as type 2 under its colon-free address. Its order stays unpaid, so
        // each test decides which deposit gets paid.
        server.server.stockDevice("A1B2C3D4E5F6", "2", "血压手表", "500.00");
        main = server.login(MOBILE, "pw123456");
        order(main, "1", "A1B2C3D4E5F6");
    }

    /** Orders the device in stock (its id and serial), as the deposit screen does; the order stays unpaid. */
    static void order(android.content.Context main, String id, String sn) throws Exception {
        // The callback sets this flag, and waitFor holds the test until the order request returns.
        // An error fails the test.
        final boolean[] done = new boolean[1];
        // The arguments follow the deposit screen's call: device id, serial, type 2, the stocked
        // price 500.00, and the same last argument the other tests pass.
        new CashApi(main).genorder(id, sn, "2", "500.00", "1009", new BaseVolley.ResponseListener() {
            @Override
            public void onResponse(Result result) {
                done[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        ServerRule.waitFor(() -> done[0]);
    }

    /** Opens the watch as DeviceList does: only when activated. */
    private DeviceDetail4BPWActivity open() throws Exception {
        final DeviceDetail4BPWActivity[] screen = new DeviceDetail4BPWActivity[1];
        final boolean[] done = new boolean[1];
        // The status is looked up by device name and by the address with its colons stripped, the
        // same key the server stocked.
        new DeviceApi(main).getMyDeviceStatus("BPW-01", StringUtils.GetDeleteMaoHao(ADDRESS), new BaseVolley.ResponseListener<DeviceStatus>() {
            @Override
            public void onResponse(Result<DeviceStatus> result) {
                // Only status_id 1 builds the screen. Any other value takes the toast branch, so a
                // null return means the watch is not activated.
                if (result.data.status_id == 1) {
                    // Robolectric hands a bound service's binder over only when told it
                    shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                            new ComponentName(main, BPWBluetoothLeService.class),
                            Robolectric.setupService(BPWBluetoothLeService.class).onBind(null));
                    // The same name and address go under several extra keys. The BluetoothDevice
                    // comes from the default adapter for ADDRESS.
                    Intent intent = new Intent(main, DeviceDetail4BPWActivity.class);
                    intent.putExtra("sn", ADDRESS);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, watchDevice());
                    intent.putExtra("EXTRA_device_name", "BPW-01");
                    intent.putExtra("DEVICE_NAME", "BPW-01");
                    intent.putExtra("DEVICE_ADDRESS", ADDRESS);
                    screen[0] = Robolectric.buildActivity(DeviceDetail4BPWActivity.class, intent).setup().get();
                } else {
                    Toast.makeText(main, "该设备未激活", Toast.LENGTH_SHORT).show();
                }
                // done is set on both branches, so waitFor also returns when no screen is built.
                done[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        ServerRule.waitFor(() -> done[0]);
        return screen[0];
    }

    private static BluetoothDevice watchDevice() {
        // Each call looks the device up by ADDRESS on the default adapter. The slot test reads the
        // bytes written over GATT from its shadow.
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper without moving its clock forward.
        // Delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a time in the screen's time dialog, opened by tapping row. */
    private static void pick(BPWColockActivity screen, int row, int hour, int minute) {
        // Tapping the row opens a CustomTimePickerDialog. Setting the time and pressing its
        // positive button picks that time as a user would.
        screen.findViewById(row).performClick();
        CustomTimePickerDialog dialog = (CustomTimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anUnpaidWatchIsNotActivated() throws Exception {
        // While the setup's order is still unpaid, open returns null and shows the not-activated
        // toast.
        assertNull(open());
        assertEquals("该设备未激活", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidWatchSetsItsClockAndAlarmsAndKeepsItsReadings() throws Exception {
        // Paying the only order activates the watch. Two readings are stored on the watch first,
        // so the later read finds two records.
        server.server.payOrder(server.server.ordersOf(MOBILE).get(0).id);
        watch.store(new GregorianCalendar(2026, 2, 14, 22, 30, 0), 128, 82, 70);
        watch.store(new GregorianCalendar(2026, 2, 15, 7, 0, 0), 142, 91, 76);
        DeviceDetail4BPWActivity detail = open();
        idle();
        assertEquals("已连接", text(detail, R.id.tv_bpw_state));
        assertTrue(text(detail, R.id.tv_bpw_time).startsWith("20"));

        detail.findViewById(R.id.tv_bpw_colock).performClick();
        BPWColockActivity colock = ServerRule.startNext(detail);
        // After the reset the list holds one window, 22:00 to 06:00 every 60 minutes, so the
        // window added below becomes the second entry.
        colock.findViewById(R.id.tv_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // idleFor moves the looper clock forward so that delayed posts from the watch exchange
        // run. Plain idle would leave them pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        pick(colock, R.id.rl_starttime, 8, 30);
        pick(colock, R.id.rl_endtime, 18, 0);
        // The first item of the interval list is 30 minutes, as the second entry's text shows.
        colock.findViewById(R.id.rl_jiange).performClick();
        ListView numbers = colock.chooseNumDialog.findViewById(R.id.lv_choosenum);
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        colock.findViewById(R.id.tv_addtime).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView alarms = colock.findViewById(R.id.lv_colock);
        assertEquals(2, alarms.getAdapter().getCount());
        assertEquals("22:00 - 06:00 每60分钟", ((TextView) alarms.getAdapter().getView(0, null, alarms)).getText());
        assertEquals("08:30 - 18:00 每30分钟", ((TextView) alarms.getAdapter().getView(1, null, alarms)).getText());
        // The loading overlay is hidden again once the watch has answered.
        assertEquals(View.GONE, colock.findViewById(R.id.rl_loading).getVisibility());

        // The read pulls both stored records, and the count label shows records read over the
        // total.
        detail.findViewById(R.id.tv_bpw_read).performClick();
        idle();
        assertEquals("已读取 2/2", text(detail, R.id.tv_bpw_count));
        // The readings are saved as one JSON entry in the preferences file named after the
        // account's mobile number.
        Map<String, ?> saved = main.getSharedPreferences(MOBILE, 0).getAll();
        assertEquals(1, saved.size());
        NewDeviceAllData record = JsonUtils.fromJson((String) saved.values().iterator().next(), NewDeviceAllData.class);
        assertEquals("BP", record.key);
        // Each reading is the date and time without zero padding, then the three stored values,
        // joined by *. The Calendar month index 2 is written as 3.
        assertEquals("2026/3/14 22:30:0*128*82*70", record.BP.Data.get(0));
        assertEquals("2026/3/15 7:0:0*142*91*76", record.BP.Data.get(1));

        // uploaded from the history screen, opened as DeviceList opens it
        HistoryDataActivity history = Robolectric.buildActivity(HistoryDataActivity.class).setup().get();
        // Choosing the saved entry and confirming it asks for the patient form through
        // startActivityForResult. The test builds that form itself and answers it by hand.
        ListView rows = history.findViewById(R.id.m_listview);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent ask = shadowOf(history).getNextStartedActivityForResult().intent;
        MyInfoSubmit info = Robolectric.buildActivity(MyInfoSubmit.class, ask).setup().get();
        ((TextView) info.findViewById(R.id.name_edit)).setText("王芳");
        info.findViewById(R.id.age_edit).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month.
        date.updateDate(1960, 4, 20);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ((TextView) info.findViewById(R.id.height_edit)).setText("160");
        ((TextView) info.findViewById(R.id.weight_edit)).setText("58");
        info.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(info::isFinishing);
        shadowOf(history).receiveResult(ask, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        ServerRule.waitFor(history::isFinishing);
        // A successful upload empties the preferences file, and the server records device_type 16
        // for the watch's address.
        assertTrue(main.getSharedPreferences(MOBILE, 0).getAll().isEmpty());
        assertEquals("16", server.server.uploadsOf(Preferences.getUserInfo().patient_uid, ADDRESS).get(0).get("device_type").getAsString());

        // the server's first report, opened as DayReportListActivity opens it
        Intent report = new Intent(main, BPWReportActivity.class).putExtra("report_id", "1")
                .putExtra("pdf_url", server.server.reportFile("1")).putExtra("uid", Preferences.getUserInfo().patient_uid);
        // The report screen gets the report id, the server's report file and the patient uid, and
        // its summary values come from that file.
        BPWReportActivity screen = Robolectric.buildActivity(BPWReportActivity.class, report).setup().get();
        ServerRule.waitFor(() -> !text(screen, R.id.tv_AllDaySBP).isEmpty());
        // The expected values follow the two stored readings: 142 for the day, 128 for the night,
        // and 135, their mean, for the whole day.
        assertEquals("135", text(screen, R.id.tv_AllDaySBP));
        assertEquals("142", text(screen, R.id.tv_DaySBP));
        assertEquals("128", text(screen, R.id.tv_NightSBP));
    }

    @Test
    public void eachAddedWindowIsSentWithTheSlotItTakes() throws Exception {
        server.server.payOrder(server.server.ordersOf(MOBILE).get(0).id);
        DeviceDetail4BPWActivity detail = open();
        idle();
        detail.findViewById(R.id.tv_bpw_colock).performClick();
        BPWColockActivity colock = ServerRule.startNext(detail);
        // Each pass adds a window that starts one hour later and reads the command last written on
        // the newest GATT. Byte 5 is the slot, so the first two added windows must go out with
        // 0x11 and 0x22.
        byte[] slots = new byte[2];
        for (int i = 0; i < slots.length; i++) {
            pick(colock, R.id.rl_starttime, 8 + i, 0);
            pick(colock, R.id.rl_endtime, 18, 0);
            colock.findViewById(R.id.tv_addtime).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            java.util.List<android.bluetooth.BluetoothGatt> gatts = shadowOf(watchDevice()).getBluetoothGatts();
            // the window command: 0x21, start h, m, end h, m, slot, interval, XOR
            slots[i] = shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()[5];
        }
        assertArrayEquals(new byte[] {0x11, 0x22}, slots);
    }

    @Test
    public void onlyThisWatchsPaidDepositActivatesIt() throws Exception {
        // A second watch is stocked and ordered, and only its order is paid. open still returns
        // null, so one watch's deposit does not activate another; paying the first order then
        // activates it.
        server.server.stockDevice("A1B2C3D4E5F7", "2", "血压手表", "500.00");
        order(main, "2", "A1B2C3D4E5F7");
        server.server.payOrder(server.server.ordersOf(MOBILE).get(1).id);
        assertNull(open());
        server.server.payOrder(server.server.ordersOf(MOBILE).get(0).id);
        assertTrue(open() != null);
    }

    @Test
    public void aWindowMustBeTwelveHoursAtMost() throws Exception {
        // The clock screen is built directly with an empty colocklist extra, so it needs no watch
        // and no server.
        Bundle extras = new Bundle();
        extras.putSerializable("colocklist", new java.util.ArrayList<BPWColockData>());
        BPWColockActivity colock = Robolectric.buildActivity(BPWColockActivity.class,
                new Intent(main, BPWColockActivity.class).putExtras(extras)).setup().get();
        // Adding before any time is picked is refused with a toast.
        colock.findViewById(R.id.tv_addtime).performClick();
        assertEquals("请选择正确的时间", ShadowToast.getTextOfLatestToast());
        pick(colock, R.id.rl_starttime, 8, 0);
        // 08:00 to 20:30 spans 12.5 hours, over the 12-hour limit, so the add is refused and the
        // loading overlay stays hidden.
        pick(colock, R.id.rl_endtime, 20, 30);
        colock.findViewById(R.id.tv_addtime).performClick();
        assertEquals("结束时间不得大于开始时间12小时", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, colock.findViewById(R.id.rl_loading).getVisibility());
    }
}
