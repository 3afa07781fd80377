/*
 * Covers the my-service sub-screens: personal info with its medical history and device settings,
 * prescriptions, the tips tabs, service history, and the separation of one user's records from
 * another's. Screens are built directly with Robolectric from an intent. Helpers drive the text
 * edit dialog, the picker dialogs and the save button. Each edit is checked by saving, which
 * finishes the screen, and then opening a fresh screen that loads again. Service records are added
 * on the server with a type and the PRESCRIPTION values; type 1 records appear in the prescription
 * list and under the titration header.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyServiceScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Detail screens are expected to show these values: 14, 6, mode 2 read as APAP, and
     * temperature 3. Service history shows IPAP 14 as "14 cmH2O".
     */
    private static final String PRESCRIPTION = "{\"IPAPmax\":\"14\",\"EPAPmin\":\"6\",\"ventilation_mode\":\"2\",\"temp_control\":\"3\"}";

    /** Opens a screen as HealthFragment does, and waits until the view shows something. */
    private static <T extends Activity> T open(Activity from, Class<T> screen, int filled) throws InterruptedException {
        // setup creates, starts and resumes the activity. The given field is then waited on
        // because its data arrive asynchronously.
        T activity = Robolectric.buildActivity(screen, new Intent(from, screen)).setup().get();
        ServerRule.waitFor(() -> text(activity, filled).length() > 0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void modify(Activity activity, int row, String text) {
        // The row click opens the edit dialog, which is the latest dialog. Confirming puts the
        // text on the screen only; save is still needed to keep it.
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.modify_edit)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static void choose(Activity activity, int id, int item) {
        activity.findViewById(id).performClick();
        // The picker is an AlertDialog with a list: the item click selects and the positive button
        // confirms. Idling lets the choice reach the views. Item 1 of sex gives 女, and item 5 of
        // culture gives 大学本科.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.bar_right_text).performClick();
        // Finishing marks the save as done, so a screen opened afterwards sees the stored values.
        ServerRule.waitFor(activity::isFinishing);
    }

    @Test
    public void personalAndMedicalInfoShowOnReturn() throws Exception {
        Activity main = server.login("13800002701", "pass123");
        PersonInfoActivity person = open(main, PersonInfoActivity.class, R.id.tv_mobile);
        modify(person, R.id.rl_name, "李四");
        choose(person, R.id.rl_sex, 1);
        choose(person, R.id.rl_married, 1);
        save(person);

        // On reopening, the test waits on the name rather than the mobile number, so the edited
        // fields have loaded before they are read.
        person = open(main, PersonInfoActivity.class, R.id.tv_name);
        assertEquals("李四", text(person, R.id.tv_name));
        assertEquals("女", text(person, R.id.tv_sex));
        assertEquals("已婚", text(person, R.id.tv_hunyin));

        person.findViewById(R.id.rl_bingshi).performClick();
        BingShiActivity history = ServerRule.startNext(person);
        modify(history, R.id.rl_height, "170");
        modify(history, R.id.rl_weight, "65");
        // BMI comes from height and weight: 65 / (1.70 × 1.70) = 22.49, shown as 22.5.
        assertEquals("22.5", text(history, R.id.tv_tizhivalue));
        ((FlowTagLayout) history.findViewById(R.id.id_hebinjibingtag)).getChildAt(0).performClick();
        save(history);

        person.findViewById(R.id.rl_deviceinfo).performClick();
        DeviceInfoActivity device = ServerRule.startNext(person);
        ((EditText) device.findViewById(R.id.tv_IPAPvalue)).setText("12");
        // Picker item 3 is expected to read BiPAP once the screen is reopened.
        choose(device, R.id.tv_ventilation_mode, 3);
        save(device);

        // Opens the whole chain again (info, history, device), so each screen shows what was
        // saved.
        person = open(main, PersonInfoActivity.class, R.id.tv_name);
        person.findViewById(R.id.rl_bingshi).performClick();
        history = ServerRule.startNext(person);
        assertEquals("170", text(history, R.id.tv_heighvalue));
        assertEquals("65", text(history, R.id.tv_weightvalue));
        assertTrue(((FlowTagLayout) history.findViewById(R.id.id_hebinjibingtag)).getChildAt(0).isSelected());
        person.findViewById(R.id.rl_deviceinfo).performClick();
        device = ServerRule.startNext(person);
        assertEquals("12", text(device, R.id.tv_IPAPvalue));
        assertEquals("BiPAP", text(device, R.id.tv_ventilation_mode));
    }

    @Test
    public void aPickerConfirmedAsShownKeepsItsValue() throws Exception {
        Activity main = server.login("13800002706", "pass123");
        PersonInfoActivity person = open(main, PersonInfoActivity.class, R.id.tv_mobile);
        // A culture is chosen first so the sex check below can show that the earlier choice stays
        // as it was.
        choose(person, R.id.rl_culture, 5);
        String sex = text(person, R.id.tv_sex);
        // The sex picker is opened and confirmed without a pick, and the shown sex must stay
        // unchanged.
        person.findViewById(R.id.rl_sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("大学本科", text(person, R.id.tv_wenhua));
        assertEquals(sex, text(person, R.id.tv_sex));
    }

    @Test
    public void prescriptionsAndOneDetail() throws Exception {
        Activity main = server.login("13800002702", "pass123");
        server.server.addServiceRecord("13800002702", 1, PRESCRIPTION, "坚持佩戴", "压力上调", "");
        // Built directly and waited on by row count rather than through open, because the list has
        // no single text field to watch.
        ChuFangActivity list = Robolectric.buildActivity(ChuFangActivity.class, new Intent(main, ChuFangActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.lv_chufang);
        ServerRule.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        ChuFangDeatilActivity detail = ServerRule.startNext(list);
        ServerRule.waitFor(() -> text(detail, R.id.tv_ipapcalue).length() > 0);
        assertEquals("14", text(detail, R.id.tv_ipapcalue));
        assertEquals("6", text(detail, R.id.tv_epapvalue));
        // Ventilation mode 2 from PRESCRIPTION is expected to read APAP.
        assertEquals("APAP", text(detail, R.id.tv_tongqimoshi));
        assertEquals("3", text(detail, R.id.tv_tempvalue));
    }

    @Test
    public void threeTipsPages() {
        // A plain FragmentActivity hosts the fragment. commitNow adds it at once, so getView is
        // usable on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TipsFragment tips = new TipsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tips).commitNow();
        int[] tabs = {R.id.rb_chanpin, R.id.rb_dingshi, R.id.rb_yichang};
        Class<?>[] pages = {ChanPinFragment.class, DingShiFragment.class, YiChangFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tips.getView().findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            // After each tab tap and idle, the container holds that tab's page, and the child
            // manager holds just one fragment. The pages replace each other rather than stacking,
            // and each page is a ListView of five rows.
            Fragment shown = tips.getChildFragmentManager().findFragmentById(R.id.framelayout_ids);
            assertEquals(pages[i], shown.getClass());
            assertEquals(1, tips.getChildFragmentManager().getFragments().size());
            assertEquals(5, ((ListView) shown.getView()).getAdapter().getCount());
        }
    }

    @Test
    public void serviceHistoryListAndOneDetail() throws Exception {
        Activity main = server.login("13800002703", "pass123");
        PersonInfoActivity person = open(main, PersonInfoActivity.class, R.id.tv_mobile);
        // The name is saved first so that the service detail can show it later.
        modify(person, R.id.rl_name, "王五");
        save(person);
        // A type 2 record is added, then a type 1 record.
        server.server.addServiceRecord("13800002703", 2, PRESCRIPTION, "注意侧卧", "", "一月后复诊");
        server.server.addServiceRecord("13800002703", 1, PRESCRIPTION, "坚持佩戴", "压力上调", "");
        ServiceHistoryActivity list = Robolectric.buildActivity(ServiceHistoryActivity.class, new Intent(main, ServiceHistoryActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.lv_servicehistory);
        // Four rows: one header per type plus one record under each.
        ServerRule.waitFor(() -> rows.getAdapter().getCount() == 4);
        // a header for each type, titration first
        assertEquals("滴定数据", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_ctime)).getText().toString());
        assertEquals("回访数据", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.tv_ctime)).getText().toString());
        // Clicking a header row launches nothing.
        rows.performItemClick(null, 0, 0);
        assertNull(org.robolectric.Shadows.shadowOf(list).getNextStartedActivity());

        // Position 3 is the record under the 回访数据 header, the type 2 record with its feedback and
        // other notes.
        rows.performItemClick(null, 3, 3);
        ServiceHistoryDetailActivity detail = ServerRule.startNext(list);
        ServerRule.waitFor(() -> text(detail, R.id.tv_feedback).length() > 0);
        assertEquals("注意侧卧", text(detail, R.id.tv_feedback));
        assertEquals("一月后复诊", text(detail, R.id.tv_other));
        assertEquals("王五", text(detail, R.id.tv_name));
        assertEquals("13800002703", text(detail, R.id.tv_mobile));
        assertEquals("14 cmH2O", text(detail, R.id.tv_IPAPvalue));
    }

    @Test
    public void anotherUserSeesNoneOfMyRecords() throws Exception {
        server.login("13800002704", "pass123");
        // The record is created for the first user, and its id is read from the returned JSON.
        int mine = server.server.addServiceRecord("13800002704", 1, PRESCRIPTION, "坚持佩戴", "", "").get("id").getAsInt();
        // A second login switches the session, so every screen below loads as the other account.
        Activity main = server.login("13800002705", "pass123");
        ChuFangActivity list = Robolectric.buildActivity(ChuFangActivity.class, new Intent(main, ChuFangActivity.class)).setup().get();
        ServiceHistoryDetailActivity detail = Robolectric.buildActivity(ServiceHistoryDetailActivity.class,
                new Intent(main, ServiceHistoryDetailActivity.class).putExtra("serviceID", mine)).setup().get();
        PersonInfoActivity person = open(main, PersonInfoActivity.class, R.id.tv_mobile);
        assertEquals("13800002705", text(person, R.id.tv_mobile));
        // A shown empty view means the prescription list loaded and found nothing for this
        // account.
        ServerRule.waitFor(() -> ((ListView) list.findViewById(R.id.lv_chufang)).getEmptyView().isShown());
        // The detail's fields are read only after the waits above, and they must stay empty for a
        // record that belongs to another user.
        assertEquals("", text(detail, R.id.tv_feedback));
        assertEquals("", text(detail, R.id.tv_name));
    }
}
