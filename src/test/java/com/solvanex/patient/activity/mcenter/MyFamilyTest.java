/*
 * Exercises the family list end to end. Members are added through the add screen, one is renamed
 * from its row's dialog and another is unbound by a long press. A member's report calendar is
 * opened, and blank fields and wrong accounts are refused. The helpers chain the real screens:
 * family opens the list, add fills and submits the add screen, and added also waits for it to
 * finish and hands its result back to the list. call sends one BaseVolley request directly, to
 * read server codes the UI does not show. Each change is checked both on the list and in
 * server.server's familyOf map.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.andexert.calendarlistview.library.DayPickerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.myreport.Uploads;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.fragment.MyReportActivity;
import com.solvanex.patient.net.BaseVolley;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Family members: added, renamed and unbound on the family list, and a member's reports opened from it. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyTest {
    /**
     * The owner account whose family the tests change. familyOf is always read for this number.
     */
    private static final String MOBILE = "13800000020";
    @Rule
    public ServerRule server = new ServerRule();

    /** Opens the family list as the me tab does and waits for its first answer. */
    private static MyFamilyMainActivity family(MainActivity main) throws InterruptedException {
        MyFamilyMainActivity family = Robolectric.buildActivity(MyFamilyMainActivity.class,
                new Intent(main, MyFamilyMainActivity.class)).setup().get();
        // The right bar text turning visible is taken as the sign that the first answer arrived.
        ServerRule.waitFor(() -> family.findViewById(R.id.bar_right_text).getVisibility() == View.VISIBLE);
        return family;
    }

    /** Taps 添加家人 on the family list, fills in the add screen and taps 添加. */
    private static MyFamilyAddActivity add(MyFamilyMainActivity family, String nickname, String username, String password) {
        family.findViewById(R.id.tv_add).performClick();
        // The tap only queues the add screen's intent, and startNext returns the screen built from
        // it.
        MyFamilyAddActivity add = ServerRule.startNext(family);
        ((EditText) add.findViewById(R.id.et_nickname)).setText(nickname);
        ((EditText) add.findViewById(R.id.et_username)).setText(username);
        ((EditText) add.findViewById(R.id.et_password)).setText(password);
        add.findViewById(R.id.tv_add).performClick();
        return add;
    }

    /** Adds a member through the add screen and hands its result back to the list, as Android does. */
    private static void added(MyFamilyMainActivity family, String nickname, String username, String password) throws InterruptedException {
        MyFamilyAddActivity add = add(family, nickname, username, password);
        ServerRule.waitFor(add::isFinishing);
        // The list's result is delivered by hand, with the add screen's own intent as the request
        // and null data. Only the result code is passed back.
        shadowOf(family).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
    }

    /** The row of the member at position, as the list draws it. */
    private static View row(ListView list, int position) {
        // getView with a null convertView builds a new row on every call, so a row built before a
        // change does not show it. That is why the waits call row again each time.
        return list.getAdapter().getView(position, null, list);
    }

    /** Sends one request of the app's BaseVolley and returns the server's answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Result<T> call(Consumer<BaseVolley.ResponseListener> request) throws Exception {
        // A one-element array lets the anonymous listener store the answer that the waiting lambda
        // reads.
        final Result<?>[] answer = new Result[1];
        request.accept(new BaseVolley.ResponseListener() {
            @Override
            public void onResponse(Result result) {
                answer[0] = result;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error fails the test instead of leaving the wait to run out.
                throw new AssertionError(error);
            }
        });
        ServerRule.waitFor(() -> answer[0] != null);
        return (Result<T>) answer[0];
    }

    @Test
    public void addTwoMembersRenameOneUnbindTheOther() throws Exception {
        // Both members exist as accounts before being added, each with its own mobile as the third
        // argument.
        server.server.addAccount("13800000021", "pw21", "13800000021");
        server.server.addAccount("13800000022", "pw22", "13800000022");
        MyFamilyMainActivity family = family(server.login(MOBILE, "pw"));
        added(family, "爸爸", "13800000021", "pw21");
        added(family, "妈妈", "13800000022", "pw22");
        ListView list = family.findViewById(R.id.datalist);
        // The adapter is polled because the list refreshes only after the second result is handed
        // back.
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 2);
        // The server stores a family as member mobile mapped to nickname.
        assertEquals(Map.of("13800000021", "爸爸", "13800000022", "妈妈"), server.server.familyOf(MOBILE));

        // The tap goes to the row's name area on a freshly built row 0, which must open the rename
        // dialog.
        row(list, 0).findViewById(R.id.rl_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("父亲");
        rename.findViewById(R.id.tv_ok).performClick();
        // contentEquals compares with the CharSequence directly, and each poll builds row 0 again
        // to see the new name.
        ServerRule.waitFor(() -> "父亲".contentEquals(((TextView) row(list, 0).findViewById(R.id.tv_nickname)).getText()));
        // The long-press listener is called directly with position 1 and id 1, which is 妈妈.
        // Afterwards only 13800000021 is left.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        // The positive button of the confirm dialog does the unbind.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Map.of("13800000021", "父亲"), server.server.familyOf(MOBILE));
    }

    @Test
    public void aMembersReportsOpenUnderTheirName() throws Exception {
        server.login("13800000023", "pw23");
        // Seconds since the epoch. The date check below multiplies by 1000 again.
        long now = System.currentTimeMillis() / 1000;
        // The report is sent while 13800000023 is the logged-in account, before the owner logs in.
        // The arguments are passed as they stand.
        Uploads.send("sleep", "11", Uploads.lung(now, "4.2,2.7,7"));
        MyFamilyMainActivity family = family(server.login(MOBILE, "pw"));
        added(family, "爸爸", "13800000023", "pw23");
        ListView list = family.findViewById(R.id.datalist);
        ServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.tv_checkrepot).performClick();
        MyReportActivity calendar = ServerRule.startNext(family);
        DayPickerView picker = calendar.findViewById(R.id.pickerView);
        // Days are marked only after the calendar's answer arrives, so the test waits for a
        // non-empty map.
        ServerRule.waitFor(() -> !picker.getSpecifiedDays().isEmpty());
        assertEquals("爸爸的报告", ((TextView) calendar.findViewById(R.id.bar_title)).getText().toString());
        // now is turned back into milliseconds and formatted as yyyy-MM-dd in the default time
        // zone. That single day must be the only one marked.
        assertEquals(Set.of(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now * 1000))), picker.getSpecifiedDays().keySet());
    }

    @Test
    public void anEmptyFieldOrAWrongAccountIsRefused() throws Exception {
        server.server.addAccount("13800000031", "pw31", "13800000031");
        MainActivity main = server.login(MOBILE, "pw");
        MyFamilyMainActivity family = family(main);
        // Each form gives nickname, username, password and the expected toast. The first uses a
        // single space as the nickname, which is refused like an empty one.
        String[][] forms = {{" ", "13800000031", "pw31", "请填写名称"}, {"爸爸", "", "pw31", "请填写账号"}, {"爸爸", "13800000031", "", "请填写密码"}};
        for (String[] form : forms) {
            // Every pass taps 添加家人 again and gets a new add screen. A refused form must leave that
            // screen open.
            assertFalse(add(family, form[0], form[1], form[2]).isFinishing());
            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
        }
        // 13800000039 was never registered, so this add screen must stay open too.
        MyFamilyAddActivity unknown = add(family, "爸爸", "13800000039", "pw31");
        // The requests below go straight through a BaseVolley built on the main screen, so the
        // server codes can be read.
        BaseVolley volley = new BaseVolley(main);
        // The unknown mobile gets code 411 and the wrong password gets 412.
        assertEquals(411, call(l -> volley.AddMyFamily("13800000039", "pw31", "爸爸", l)).serverCode);
        assertEquals(412, call(l -> volley.AddMyFamily("13800000031", "wrong", "爸爸", l)).serverCode);
        assertFalse(unknown.isFinishing());
        // None of the refused attempts, through the UI or direct, may have added anyone.
        assertTrue(server.server.familyOf(MOBILE).isEmpty());
        assertTrue(call(l -> volley.AddMyFamily("13800000031", "pw31", "爸爸", l)).isSuccess());
        // Adding the same member a second time is answered with 418 after the first add succeeds.
        assertEquals(418, call(l -> volley.AddMyFamily("13800000031", "pw31", "爸爸", l)).serverCode);
    }
}
