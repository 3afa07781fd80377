/*
 * Walks the doctor-finding flows that start from the home page. With no doctor bound, the
 * my-doctors screen finishes and hands over to a city finder. From there a doctor is found by city
 * and hospital, by hospital keyword, or by name, then opened and bound. Binding returns to the
 * main screen; the main field keeps it for the consultation checks, and the server's list of bound
 * uids is asserted directly. Other tests book and cancel a consultation slot, read the clinic
 * calendar by replaying what it drew on a canvas, unbind a doctor, and refuse a blank keyword.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding doctors by city, hospital and name from the home page, adding one and removing one; a
 * doctor's consultation slots and clinic schedule from his page.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDoctorTest {
    /**
     * Every test logs in with this one account, and the bound-uid assertions read this account's
     * list on the server.
     */
    private static final String MOBILE = "13800000009";

    @Rule
    public ServerRule server = new ServerRule();

    /** Logs in and taps the home page's entry: with no doctor yet, MyDocotr gives way to the city finder. */
    private MyDocotr openMyDoctors(MainActivity main) throws Exception {
        main.findViewById(R.id.home_doctors).performClick();
        return ServerRule.startNext(main);
    }

    private MyDocotrCity openCityFinder() throws Exception {
        // Waiting for my doctors to finish makes sure the city finder's launch is recorded before
        // startNext. The hospital list is then waited on so callers can tap its rows at once.
        MyDocotr mine = openMyDoctors(server.login(MOBILE, "pw123"));
        ServerRule.waitFor(mine::isFinishing);
        MyDocotrCity city = ServerRule.startNext(mine);
        ServerRule.waitFor(() -> ((ListView) city.findViewById(R.id.hospital_list)).getChildCount() > 0);
        return city;
    }

    /** Taps the row whose name is text, as a user taps it (rows are laid out once the looper has run). */
    private static void tapRow(Activity activity, int listId, String text) {
        // List children exist only after layout, so pending main-looper work is run before the
        // rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // City and hospital rows are plain TextViews, while doctor rows hold the name in
            // tv_mydoctor_name. A row with neither gives null and is skipped.
            TextView name = row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_mydoctor_name);
            if (name != null && text.contentEquals(name.getText())) {
                // Some rows carry their own listener and others rely on the list's item listener.
                // performItemClick needs an adapter position, so the child index is offset by the
                // first visible position; first visible 2 and child 1 give position 3.
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                }
                return;
            }
        }
        // Reached only when no visible row's name equals text, and the failure names the missing
        // row.
        throw new AssertionError("no row " + text);
    }

    private static void search(MyDocotrCity city, int type, String keyword) {
        ((Spinner) city.findViewById(R.id.sp_doctor)).setSelection(type);
        // Idling delivers the spinner's selection before the keyword is typed, so the search runs
        // with the chosen type.
        ShadowLooper.idleMainLooper();
        EditText word = city.findViewById(R.id.et_doctor);
        word.setText(keyword);
        word.requestFocus();
        // The shadow's current focus is set as well as the view's, so the activity finds the field
        // focused when Enter arrives. Only the key-down event is sent.
        shadowOf(city).setCurrentFocus(word);
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for rows between the list's refresh header and load-more footer. */
    private static <T extends Activity> T waitForRows(T activity) throws Exception {
        ListView list = activity.findViewById(R.id.lv_mydoctor_list);
        // The count includes the refresh header and the load-more footer, so a count above 2 means
        // at least one real row. The null check covers the time before the adapter is set.
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return activity;
    }

    /** The main screen that adding a doctor returns to. */
    private MainActivity main;

    /** From the start: finds 赵强 by city and hospital, adds him and opens him from my doctors. */
    private MyDocotrDetail addAndOpenFromMyDoctors() throws Exception {
        MyDocotrCity city = openCityFinder();
        tapRow(city, R.id.city_list, "上海");
        // The hospital list is waited on before a hospital is tapped, so the tap finds a laid-out
        // row.
        ServerRule.waitFor(() -> ((ListView) city.findViewById(R.id.hospital_list)).getChildCount() > 0);
        tapRow(city, R.id.hospital_list, "上海第六人民医院");
        MyDocotrList doctors = waitForRows(ServerRule.startNext(city));
        tapRow(doctors, R.id.lv_mydoctor_list, "赵强");
        MyDocotrDetail detail = ServerRule.startNext(doctors);
        detail.findViewById(R.id.tv_bind).performClick();
        // Binding finishes the detail screen and launches the main screen, which is kept in main.
        ServerRule.waitFor(detail::isFinishing);
        main = ServerRule.startNext(detail);
        // After binding, the server holds exactly one uid for the account.
        assertEquals("[2004]", server.server.myDoctorUids(MOBILE).toString());
        MyDocotr mine = openMyDoctors(main);
        // Waits until the bound doctor has loaded as the only row before tapping him.
        ServerRule.waitFor(() -> ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getAdapter().getCount() == 1);
        tapRow(mine, R.id.lv_mydoctor_list, "赵强");
        return ServerRule.startNext(mine);
    }

    @Test
    public void findByCityOpenAndAddShowsUnderMyDoctorsAndReturnsToMain() throws Exception {
        MyDocotrDetail detail = addAndOpenFromMyDoctors();
        assertEquals("解绑", ((TextView) detail.findViewById(R.id.tv_bind)).getText().toString());
    }

    /** The slot row's button once the slots have come (again) and the list is laid out. */
    private static TextView slotButton(ListView slots, int position, String text) throws Exception {
        // Booking or cancelling reloads the slot list. Waiting on both the row count and the
        // button text makes sure the row shows the new state, and the child is fetched again
        // afterwards instead of reusing a view read before the wait.
        ServerRule.waitFor(() -> slots.getChildCount() > position
                && text.contentEquals(((TextView) slots.getChildAt(position).findViewById(R.id.tv_tuwen_bind)).getText()));
        return slots.getChildAt(position).findViewById(R.id.tv_tuwen_bind);
    }

    /** My consultations from the home page (我的预约, 图文咨询): the list of the tab at position, or null when it is empty. */
    private ListView consultations(int position) throws Exception {
        // Opening from main each time gives a screen loaded from the latest server state.
        main.findViewById(R.id.home_yuyue).performClick();
        Activity myYuyue = ServerRule.startNext(main);
        myYuyue.findViewById(R.id.tuwen_id).performClick();
        Activity list = ServerRule.startNext(myYuyue);
        ServerRule.waitFor(() -> list.findViewById(R.id.loading).getVisibility() == View.GONE);
        ListView tab = (ListView) ((ViewGroup) list.findViewById(R.id.vp_view)).getChildAt(position)
                .findViewById(R.id.time_chuzhen_listview);
        // An empty tab hides its list, so null means that tab has no booking.
        return tab.getVisibility() == View.VISIBLE ? tab : null;
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds the row straight from the adapter with no recycled view, so its text can be read
        // without laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void sendMessageBooksAConsultationSlotAndCancelsIt() throws Exception {
        MyDocotrDetail detail = addAndOpenFromMyDoctors();
        detail.findViewById(R.id.tv_sendmes).performClick();
        MyDocotrTuWenYuYueList tuwen = ServerRule.startNext(detail);
        ListView slots = tuwen.findViewById(R.id.lv_mydoctor_tuwenyuyue_list);
        // 赵强's second slot is at 20:00 tomorrow
        slotButton(slots, 1, "预约").performClick();
        slotButton(slots, 1, "取消预约");
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        assertEquals("预约", slotButton(slots, 0, "预约").getText().toString());
        assertEquals("上海第六人民医院", ((TextView) tuwen.findViewById(R.id.tv_mydoctor_hospital)).getText().toString());
        // Tab 0 lists the active booking with the doctor's name and the slot time.
        ListView mine = consultations(0);
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("赵强", rowText(mine, 0, R.id.name_id));
        assertEquals("20:00", rowText(mine, 0, R.id.time_id));

        slotButton(slots, 1, "取消预约").performClick();
        slotButton(slots, 1, "预约");
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // After cancelling, tab 0 is empty and the booking appears in tab 1 with the same name and
        // time.
        assertNull(consultations(0));
        ListView history = consultations(1);
        assertEquals("赵强", rowText(history, 0, R.id.name_id));
        assertEquals("20:00", rowText(history, 0, R.id.time_id));
    }

    /** The days of the calendar's month that it rings (each ring is drawn round its day's number). */
    private static Set<Integer> ringedDays(View calendar) {
        // The bitmap takes the view's current size, so the calendar must already be laid out;
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888));
        calendar.draw(canvas);
        // The legacy canvas shadow records every circle and text drawn on this canvas, and the
        // loops below replay those records.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        Set<Integer> days = new TreeSet<>();
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            for (int j = 0; j < drawn.getTextHistoryCount(); j++) {
                ShadowCanvas.TextHistoryEvent day = drawn.getDrawnTextEvent(j);
                // A day counts as ringed when its number is drawn at exactly a circle's centre x
                // and within one radius of its centre y. A circle at (100, 50) with radius 20 and
                // text "15" at (100, 58) adds day 15. The TreeSet drops repeats and keeps the days
                // sorted.
                if (day.x == drawn.getDrawnCircle(i).centerX && Math.abs(day.y - drawn.getDrawnCircle(i).centerY) < drawn.getDrawnCircle(i).radius) {
                    // parseInt assumes any text matched inside a circle is a day number.
                    days.add(Integer.parseInt(day.text));
                }
            }
        }
        return days;
    }

    @Test
    public void clinicScheduleMarksTheDoctorsClinicDaysAndListsHisHalfDays() throws Exception {
        MyDocotrDetail detail = addAndOpenFromMyDoctors();
        detail.findViewById(R.id.tv_yuyue_jiuzhen).performClick();
        MyDocotrYuYue schedule = ServerRule.startNext(detail);
        ListView halfDays = schedule.findViewById(R.id.lv_mydoc_yuyue);
        ServerRule.waitFor(() -> halfDays.getAdapter() != null);
        // 赵强 sees patients on Monday mornings and Wednesday afternoons: from today to the month's end.
        Calendar day = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. There is no padding, so the title reads the
        // year, a dash, then 1 to 12.
        assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1),
                ((TextView) schedule.findViewById(R.id.bar_title)).getText().toString());
        Set<Integer> clinicDays = new TreeSet<>();
        // Steps one day at a time from today until the month changes and keeps the Mondays and
        // Wednesdays. If today is Monday the 28th of a 30-day month, this gives {28, 30}. Days
        // before today are not expected to be ringed.
        for (int month = day.get(Calendar.MONTH); day.get(Calendar.MONTH) == month; day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                clinicDays.add(day.get(Calendar.DAY_OF_MONTH));
            }
        }
        assertEquals(clinicDays, ringedDays(schedule.findViewById(R.id.calendarView)));
        // There are two half-day rows, morning first and afternoon second, both at the same
        // hospital.
        assertEquals(2, halfDays.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = halfDays.getAdapter().getView(i, null, halfDays);
            assertEquals(i == 0 ? "上午" : "下午", ((TextView) row.findViewById(R.id.tv_mydoctor_day)).getText().toString());
            assertEquals("上海第六人民医院", ((TextView) row.findViewById(R.id.tv_mydoctor_hospital)).getText().toString());
        }
    }

    @Test
    public void findByHospitalListsItsDoctors() throws Exception {
        MyDocotrCity city = openCityFinder();
        // A hospital search (type 1) opens a hospital list. Tapping a hospital opens its doctors,
        // titled with the hospital's name, and the final tap only has to find the doctor's row.
        search(city, 1, "胸科");
        MyHospitalSearchList hospitals = ServerRule.startNext(city);
        waitForRows(hospitals);
        tapRow(hospitals, R.id.lv_mydoctor_list, "广州市胸科医院");
        MyDocotrList doctors = waitForRows(ServerRule.startNext(hospitals));
        assertEquals("广州市胸科医院", ((TextView) doctors.findViewById(R.id.bar_title)).getText().toString());
        tapRow(doctors, R.id.lv_mydoctor_list, "陈静");
    }

    @Test
    public void findByNameOpensTheDoctor() throws Exception {
        MyDocotrCity city = openCityFinder();
        // The keyword ends in a space, and the search must still return rows; the adapter count of
        // 3 is asserted as given.
        search(city, 0, "张 ");
        MyDocotrSearchList found = waitForRows(ServerRule.startNext(city));
        assertEquals(3, ((ListView) found.findViewById(R.id.lv_mydoctor_list)).getAdapter().getCount());
        tapRow(found, R.id.lv_mydoctor_list, "张明");
        MyDocotrDetail detail = ServerRule.startNext(found);
        assertEquals("主任医师", ((TextView) detail.findViewById(R.id.tv_mydoctor_title)).getText().toString());
        assertEquals("添加", ((TextView) detail.findViewById(R.id.tv_bind)).getText().toString());
    }

    @Test
    public void removeUnbindsTheDoctorAndOpensTheFinder() throws Exception {
        MainActivity main = server.login(MOBILE, "pw123");
        // The doctor is bound on the server before my doctors opens, so the list shows him without
        // going through the finder.
        server.server.addMyDoctor(MOBILE, "2001");
        MyDocotr mine = openMyDoctors(main);
        ServerRule.waitFor(() -> ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getChildCount() == 1);
        TextView remove = ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getChildAt(0).findViewById(R.id.remove_bind);
        assertEquals("解除绑定", remove.getText().toString());
        remove.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(mine::isFinishing);
        // Removing the only doctor finishes my doctors and launches the city finder, and the
        // server's list for the account becomes empty.
        assertEquals(MyDocotrCity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.server.myDoctorUids(MOBILE).isEmpty());
    }

    @Test
    public void emptySearchWordIsRefused() throws Exception {
        MyDocotrCity city = openCityFinder();
        // A keyword of only spaces must be refused with a toast and no launched screen.
        search(city, 1, "  ");
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(city).getNextStartedActivity());
    }

    @Test
    public void aDoctorAlreadyMineOffersUnbindInsteadOfAdd() throws Exception {
        MyDocotrCity city = openCityFinder();
        // The doctor is bound on the server after the finder opens but before the search, so the
        // detail screen already reads him as bound when it loads.
        server.server.addMyDoctor(MOBILE, "2001");
        search(city, 0, "张明");
        MyDocotrSearchList found = waitForRows(ServerRule.startNext(city));
        tapRow(found, R.id.lv_mydoctor_list, "张明");
        MyDocotrDetail detail = ServerRule.startNext(found);
        assertEquals("解绑", ((TextView) detail.findViewById(R.id.tv_bind)).getText().toString());
    }
}
