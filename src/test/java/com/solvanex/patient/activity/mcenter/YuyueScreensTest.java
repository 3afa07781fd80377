/*
 * Checks the appointment and consultation lists reached from the home page under Robolectric.
 * Bookings are added to the test server at times relative to NOW, in seconds. open then walks from
 * the home page to the appointments screen to the chosen entry, and waits for the loading view to
 * hide. tab picks the list inside one page of the view pager, and row renders a single row through
 * its adapter. Each test uses its own account; the last shows that one account's bookings are not
 * listed for another.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My appointments and consultations: home entry, the two tabs of each list, a booking's details. */
@RunWith(RobolectricTestRunner.class)
public class YuyueScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Fixed once when the class loads, in seconds since the epoch; bookings are placed hours or a
     * day either side of it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /** Opens My appointments from the home page, taps the entry and waits for both tabs. */
    private static Activity open(MainActivity main, int entry) throws Exception {
        main.findViewById(R.id.home_yuyue).performClick();
        MyYuyueActivity myYuyue = ServerRule.startNext(main);
        myYuyue.findViewById(entry).performClick();
        Activity list = ServerRule.startNext(myYuyue);
        // The list screen counts as loaded once its loading view is GONE.
        ServerRule.waitFor(() -> list.findViewById(R.id.loading).getVisibility() == View.GONE);
        return list;
    }

    private static ListView tab(Activity list, int index) {
        // Takes the pager page at index from the pager's children and finds the list inside it, so
        // both pages must have been created and added by then.
        return (ListView) list.<androidx.viewpager.widget.ViewPager>findViewById(R.id.vp_view).getChildAt(index)
                .findViewById(R.id.time_chuzhen_listview);
    }

    private static String row(ListView list, int position, int id) {
        // Renders the row anew through the adapter with no convert view, so it does not depend on
        // the list having been laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void appointmentsShowInBothTabsAndOpen() throws Exception {
        MainActivity main = server.login("13800000011", "pw");
        // One booking a day ahead and one a day back, so both tabs have a row to show.
        server.server.addAppointment("13800000011", NOW + 86400, "张医生", "1");
        server.server.addAppointment("13800000011", NOW - 86400, "张医生", "1");
        Activity list = open(main, R.id.yuyue_id);
        ListView current = tab(list, 0);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.VISIBLE, tab(list, 1).getVisibility());
        current.performItemClick(null, 0, 0);
        // Tapping a row in the current tab opens a screen titled My appointments.
        assertEquals("我的预约", ((TextView) ServerRule.startNext(list).findViewById(R.id.bar_title)).getText());
    }

    @Test
    public void consultationsShowInBothTabsAndOpen() throws Exception {
        MainActivity main = server.login("13800000012", "pw");
        server.server.addConsultation("13800000012", NOW + 3600, "李医生", "1");
        // Both consultations are in the future, yet the one added with last argument 3 is listed
        // in the history tab as cancelled, while the one with 1 stays in tab 0.
        server.server.addConsultation("13800000012", NOW + 7200, "王医生", "3");
        Activity list = open(main, R.id.tuwen_id);
        assertEquals("李医生", row(tab(list, 0), 0, R.id.name_id));
        ListView history = tab(list, 1);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("已取消", row(history, 0, R.id.cancel_id));
        history.performItemClick(null, 0, 0);
        Activity details = ServerRule.startNext(list);
        assertEquals("王医生", ((TextView) details.findViewById(R.id.name_id)).getText());
        assertEquals("已取消", ((TextView) details.findViewById(R.id.status_id)).getText());
    }

    @Test
    public void anotherUsersBookingsAreNotShownButTheServerMessage() throws Exception {
        // The first account logs in only so that bookings exist for it; its main activity is
        // finished before the second account logs in.
        server.login("13800000013", "pw").finish();
        server.server.addConsultation("13800000013", NOW + 3600, "李医生", "1");
        server.server.addAppointment("13800000013", NOW + 3600, "张医生", "1");
        MainActivity main = server.login("13800000014", "pw");
        for (int entry : new int[]{R.id.tuwen_id, R.id.yuyue_id}) {
            Activity list = open(main, entry);
            assertEquals(View.GONE, tab(list, 0).getVisibility());
            // For both entries, tab 0's list is hidden and the pager's empty view shows the
            // no-appointments text.
            assertEquals("暂无预约", ((TextView) list.findViewById(R.id.vp_view).findViewById(R.id.empty_view)).getText());
        }
    }
}
