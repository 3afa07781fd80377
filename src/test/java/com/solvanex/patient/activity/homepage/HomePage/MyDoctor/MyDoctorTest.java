package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Finding doctors by city, hospital and name from the home page, adding one and removing one. */
@RunWith(RobolectricTestRunner.class)
public class MyDoctorTest {
    private static final String MOBILE = "13800000009";

    @Rule
    public ServerRule server = new ServerRule();

    /** Logs in and taps the home page's entry: with no doctor yet, MyDocotr gives way to the city finder. */
    private MyDocotr openMyDoctors(MainActivity main) throws Exception {
        main.findViewById(R.id.home_doctors).performClick();
        return ServerRule.startNext(main);
    }

    private MyDocotrCity openCityFinder() throws Exception {
        MyDocotr mine = openMyDoctors(server.login(MOBILE, "pw123"));
        ServerRule.waitFor(mine::isFinishing);
        MyDocotrCity city = ServerRule.startNext(mine);
        ServerRule.waitFor(() -> ((ListView) city.findViewById(R.id.hospital_list)).getChildCount() > 0);
        return city;
    }

    /** Taps the row whose name is text, as a user taps it (rows are laid out once the looper has run). */
    private static void tapRow(Activity activity, int listId, String text) {
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_mydoctor_name);
            if (name != null && text.contentEquals(name.getText())) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                }
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void search(MyDocotrCity city, int type, String keyword) {
        ((Spinner) city.findViewById(R.id.sp_doctor)).setSelection(type);
        ShadowLooper.idleMainLooper();
        EditText word = city.findViewById(R.id.et_doctor);
        word.setText(keyword);
        word.requestFocus();
        shadowOf(city).setCurrentFocus(word);
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for rows between the list's refresh header and load-more footer. */
    private static <T extends Activity> T waitForRows(T activity) throws Exception {
        ListView list = activity.findViewById(R.id.lv_mydoctor_list);
        ServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return activity;
    }

    @Test
    public void findByCityOpenAndAddShowsUnderMyDoctorsAndReturnsToMain() throws Exception {
        MyDocotrCity city = openCityFinder();
        tapRow(city, R.id.city_list, "上海");
        ServerRule.waitFor(() -> ((ListView) city.findViewById(R.id.hospital_list)).getChildCount() > 0);
        tapRow(city, R.id.hospital_list, "上海第六人民医院");
        MyDocotrList doctors = waitForRows(ServerRule.startNext(city));
        tapRow(doctors, R.id.lv_mydoctor_list, "赵强");
        MyDocotrDetail detail = ServerRule.startNext(doctors);
        detail.findViewById(R.id.tv_bind).performClick();
        ServerRule.waitFor(detail::isFinishing);
        MainActivity main = ServerRule.startNext(detail);
        assertEquals("[2004]", server.server.myDoctorUids(MOBILE).toString());
        MyDocotr mine = openMyDoctors(main);
        ServerRule.waitFor(() -> ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getAdapter().getCount() == 1);
        tapRow(mine, R.id.lv_mydoctor_list, "赵强");
    }

    @Test
    public void findByHospitalListsItsDoctors() throws Exception {
        MyDocotrCity city = openCityFinder();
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
        server.server.addMyDoctor(MOBILE, "2001");
        MyDocotr mine = openMyDoctors(main);
        ServerRule.waitFor(() -> ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getChildCount() == 1);
        TextView remove = ((ListView) mine.findViewById(R.id.lv_mydoctor_list)).getChildAt(0).findViewById(R.id.remove_bind);
        assertEquals("解除绑定", remove.getText().toString());
        remove.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(mine::isFinishing);
        assertEquals(MyDocotrCity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.server.myDoctorUids(MOBILE).isEmpty());
    }

    @Test
    public void emptySearchWordIsRefused() throws Exception {
        MyDocotrCity city = openCityFinder();
        search(city, 1, "  ");
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(city).getNextStartedActivity());
    }

    @Test
    public void aDoctorAlreadyMineOffersUnbindInsteadOfAdd() throws Exception {
        MyDocotrCity city = openCityFinder();
        server.server.addMyDoctor(MOBILE, "2001");
        search(city, 0, "张明");
        MyDocotrSearchList found = waitForRows(ServerRule.startNext(city));
        tapRow(found, R.id.lv_mydoctor_list, "张明");
        MyDocotrDetail detail = ServerRule.startNext(found);
        assertEquals("解绑", ((TextView) detail.findViewById(R.id.tv_bind)).getText().toString());
    }
}
