/*
 * Runs the my-service dashboard from the home page in one long flow. Sleep reports are uploaded
 * first, then the dashboard's counts and ODI chart are checked. Next, an oximeter is added through
 * the Bluetooth LE device search, and the personal info screen is edited and reopened. Each step
 * depends on the one before: the dashboard activity stays open throughout, the device search
 * returns to it, and the info edit is confirmed by a second info screen opened from it.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4LeActivity;
import com.solvanex.patient.activity.myreport.Uploads;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.activity.homepage.HomePage.adapter.MyServiceBindAdapter;
import com.solvanex.standin.Spo209Oximeter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** My service from the home page: the dashboard's statistics, chart and devices, and my info. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsMyStatisticsAndDevicesAndMyInfo() throws Exception {
        Activity main = server.login("13800002711", "pass123");
        long now = System.currentTimeMillis() / 1000;
        // The three reports are timed one day before now, at now, and one hour after, which gives
        // the chart its order.
        Uploads.send("sleep", "2", Uploads.spo2(now - 86400, 40));
        Uploads.send("sleep", "2", Uploads.spo2(now, 40, 88));
        Uploads.send("sleep", "2", Uploads.spo2(now + 3600, 40, 88, 88));
        main.findViewById(R.id.home_service).performClick();
        MyServiceActivity service = ServerRule.startNext(main);
        // The counts arrive asynchronously, so the total is waited on before the others are read.
        ServerRule.waitFor(() -> text(service, R.id.tv_count).length() > 0);
        // ODI 0 and 6 are normal, 12 light, as the report's dial grades them
        assertEquals("总共3份", text(service, R.id.tv_count));
        assertEquals("2", text(service, R.id.tv_normalcount));
        assertEquals("1", text(service, R.id.tv_lightcount));
        assertEquals("1", text(service, R.id.tv_positivecount));
        // the ODI chart comes from a request of its own
        LineChart chart = service.findViewById(R.id.linechart);
        // The chart loads separately, so the test waits until the first data set holds all three
        // points.
        ServerRule.waitFor(() -> chart.getData() != null && ((LineDataSet) chart.getData().getDataSets().get(0)).getValues().size() == 3);
        LineDataSet odi = (LineDataSet) chart.getData().getDataSets().get(0);
        // Index 1 is the middle report in time, the one graded with ODI 6.
        assertEquals(6f, odi.getValues().get(1).getY(), 0.01f);

        // add a device through the search, as a user does, and see it on the dashboard
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        service.findViewById(R.id.tv_adddevice).performClick();
        Activity search = ServerRule.startNext(service);
        // Feeds the same found device to every scan callback the search screen registered, with a
        // signal of -60 and an empty scan record.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(new Spo209Oximeter("SpO209-2711", "C4:7F:51:27:11:01").device(), -60, new byte[0]);
        }
        ((ListView) search.findViewById(R.id.lv_unsearchlist)).performItemClick(null, 0, 0);
        // Switching to the tips tab and back to health, then idling, is what this test relies on
        // to show the newly added device.
        service.findViewById(R.id.rb_tips).performClick();
        service.findViewById(R.id.rb_health).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView devices = service.findViewById(R.id.swipe_target);
        assertEquals(1, devices.getAdapter().getItemCount());
        assertEquals("SpO209-2711", ((DeviceSearchData) ((MyServiceBindAdapter) devices.getAdapter()).getItem(0)).name);
        // A RecyclerView creates its child views only during layout, so it is measured and laid
        // out by hand before child 0 can be clicked.
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 200);
        devices.getChildAt(0).performClick();
        assertEquals(DeviceDetail4LeActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

        // my info, edited and shown again
        service.findViewById(R.id.rl_personinfo).performClick();
        Activity person = ServerRule.startNext(service);
        ServerRule.waitFor(() -> text(person, R.id.tv_mobile).length() > 0);
        person.findViewById(R.id.rl_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.modify_edit)).setText("张三");
        dialog.findViewById(R.id.confirm).performClick();
        // The screen is saved and then waited on until it finishes, so the new name is stored
        // before the info screen opens again.
        person.findViewById(R.id.bar_right_text).performClick();
        ServerRule.waitFor(person::isFinishing);
        service.findViewById(R.id.rl_personinfo).performClick();
        // The second info screen loads afresh, so seeing the new name there shows that the edit
        // was saved.
        Activity again = ServerRule.startNext(service);
        ServerRule.waitFor(() -> text(again, R.id.tv_name).length() > 0);
        assertEquals("张三", text(again, R.id.tv_name));
    }
}
