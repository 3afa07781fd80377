/*
 * Drives the cardiovascular risk questionnaire end to end. Each test logs in, opens the
 * questionnaire from the home page, fills its five numeric fields and choice buttons, submits, and
 * reads the result screen. One questionnaire activity takes several submissions in a single test,
 * so values typed earlier stay in the fields unless they are typed over. A missing answer must be
 * refused with a toast and no new screen. Earlier submissions are listed in a history screen, and
 * each entry opens with its stored answers.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAskQuestionTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The home entry must be clicked before startNext, which hands back the screen that click
     * launched.
     */
    private MyAskQuestion openQuestionnaire() throws InterruptedException {
        MainActivity main = server.login("13800000010", "pass123");
        main.findViewById(R.id.home_ascvd).performClick();
        return ServerRule.startNext(main);
    }

    /** Types the numbers (age, waist, total cholesterol, systolic, HDL), taps the choices and submits. */
    private AscvdResultActivity submit(MyAskQuestion ask, String[] numbers, int... choices) throws InterruptedException {
        // Field ids pair with the numbers array by index, so numbers needs at least five entries
        // in this order.
        int[] fields = {R.id.age_edit_id, R.id.yaowei_id, R.id.danguchun_value_id, R.id.shousuoya_value, R.id.gaomidu_value_id};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) ask.findViewById(fields[i])).setText(numbers[i]);
        }
        // Choices are tapped after typing and before submit, so each one is in place when the
        // answers are read.
        for (int choice : choices) {
            ask.findViewById(choice).performClick();
        }
        ask.findViewById(R.id.submit_id).performClick();
        // The result arrives asynchronously. Waiting until a launch is recorded keeps startNext
        // from running before the result screen has been started.
        ServerRule.waitFor(() -> shadowOf(ask).peekNextStartedActivity() != null);
        return ServerRule.startNext(ask);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that the risk image's drawable was created from, so tests compare
     * drawable ids instead of pixels.
     */
    private static int picture(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.fengxian_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void answersGiveTheRiskLevelAndAMissingAnswerIsRefused() throws Exception {
        MyAskQuestion ask = openQuestionnaire();
        // With no choices tapped, these answers give 0.00%, the low-risk image, and a hidden
        // warning line.
        AscvdResultActivity low = submit(ask, new String[] {"45", "70", "180", "120", "50"});
        assertEquals("0.00%", text(low, R.id.pingfeng_text));
        assertEquals(R.drawable.ascvd_diwei, picture(low));
        assertEquals(View.GONE, low.findViewById(R.id.fengxian_tishi_text).getVisibility());

        // This is a second submission on the same activity. Male, smoker and diabetic with these
        // numbers give 12.00% and the high-risk image, and both the smoking tip and the
        // blood-pressure line are shown.
        AscvdResultActivity high = submit(ask, new String[] {"60", "92", "180", "150", "50"},
                R.id.man_id, R.id.yes_smoke, R.id.yes_tangniaobing);
        assertEquals("12.00%", text(high, R.id.pingfeng_text));
        assertEquals(R.drawable.ascvd_gaowei, picture(high));
        assertEquals(View.VISIBLE, high.findViewById(R.id.smoke_tishi).getVisibility());
        assertEquals(View.VISIBLE, high.findViewById(R.id.yongyao_bpchaobiao).getVisibility());

        ((EditText) ask.findViewById(R.id.shousuoya_value)).setText("");
        ask.findViewById(R.id.submit_id).performClick();
        assertEquals("请输入收缩压", ShadowToast.getTextOfLatestToast());
        // The loading overlay stays hidden and no screen is launched, so validation stops the
        // submission before any request is made.
        assertEquals(View.GONE, ask.findViewById(R.id.rl_loading).getVisibility());
        assertNull(shadowOf(ask).peekNextStartedActivity());
    }

    @Test
    public void aWaistNeverStoredIsAskedFor() throws Exception {
        MyAskQuestion ask = openQuestionnaire();
        // The waist id is left out, so only four fields are typed on a fresh questionnaire.
        int[] fields = {R.id.age_edit_id, R.id.danguchun_value_id, R.id.shousuoya_value, R.id.gaomidu_value_id};
        String[] numbers = {"45", "180", "120", "50"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) ask.findViewById(fields[i])).setText(numbers[i]);
        }
        ask.findViewById(R.id.submit_id).performClick();
        assertEquals("请输入腰围", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ask).peekNextStartedActivity());
    }

    @Test
    public void historyListsBothAssessmentsAndOpensOneWithItsAnswers() throws Exception {
        MyAskQuestion ask = openQuestionnaire();
        submit(ask, new String[] {"45", "70", "180", "120", "50"});
        // The second assessment switches both cholesterol inputs to mmol/L, so 6.2 and 1.1 are
        // read in those units.
        submit(ask, new String[] {"60", "92", "6.2", "130", "1.1"}, R.id.man_id, R.id.mmol_l_id, R.id.gaomidu_mmol_l_id);
        ask.findViewById(R.id.tv_lookhistory).performClick();
        HistoryAsk history = ServerRule.startNext(ask);
        RecyclerView list = history.findViewById(R.id.swipe_target);
        // The newest assessment is listed first. Child 0 is the second submission (中危, 6.00%) and
        // child 1 is the first.
        ServerRule.waitFor(() -> list.getChildCount() == 2);
        assertEquals("中危", ((TextView) list.getChildAt(0).findViewById(R.id.hisname)).getText().toString());
        assertEquals("(6.00%)", ((TextView) list.getChildAt(0).findViewById(R.id.hisnum)).getText().toString());
        assertEquals("低危", ((TextView) list.getChildAt(1).findViewById(R.id.hisname)).getText().toString());

        list.getChildAt(0).performClick();
        HistoryAskDetail detail = ServerRule.startNext(history);
        // The detail loads asynchronously, and a non-empty age is taken as the sign that its
        // fields are filled.
        ServerRule.waitFor(() -> !text(detail, R.id.tv_age).isEmpty());
        assertEquals("男", text(detail, R.id.tv_sex));
        assertEquals("60", text(detail, R.id.tv_age));
        // Waist and cholesterol come back with two decimals (92 becomes 92.00 and 6.2 becomes
        // 6.20), while systolic shows as typed.
        assertEquals("92.00", text(detail, R.id.tv_yaowei));
        assertEquals("6.20", text(detail, R.id.tv_danguchun));
        assertEquals("130", text(detail, R.id.tv_shousuoya));
        assertEquals("6.00%", text(detail, R.id.pingfeng_text));
        assertEquals(R.drawable.ascvd_zhongwei, picture(detail));
    }
}
