/*
 * Drives the DuoCan temperature screen from start to finish. Each test logs in against the rule's
 * server, opens the screen from the unit detail page and feeds readings through the head unit.
 * Alarm limits are set through the setting and chooser screens. choose and scroll act for a user
 * on the chooser's two number pickers and hand the chooser's result back by hand. The tests cover
 * the alarm dialog and its sound, the refusal of a high limit below the low one, and the release
 * of bound services when the screen closes.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DuoCanTempDataActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Opens the chooser from the setting screen's row, picks whole.tenth as a user scrolls the
     * pickers, taps OK, and hands the chooser's result back to the setting screen.
     */
    private static DuoCanTempSettingChooseActivity choose(DuoCanTempSettingActivity setting, int row, int whole, int tenth) {
        setting.findViewById(row).performClick();
        // Peeked rather than taken, so the started-activity queue is left as it was. The intent is
        // kept so the result can be paired with this request below.
        Intent asked = shadowOf(setting).peekNextStartedActivity();
        DuoCanTempSettingChooseActivity chooser = ServerRule.startNext(setting);
        scroll(chooser.findViewById(R.id.np_zhengshu), whole);
        scroll(chooser.findViewById(R.id.np_xiaoshu), tenth);
        chooser.findViewById(R.id.bt_tempsure).performClick();
        // The chooser finishes only on an accepted value. A refused one, as in
        // highLimitMustStayAboveLowLimit, leaves it open and sends no result to the setting
        // screen.
        if (chooser.isFinishing()) {
            shadowOf(setting).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        }
        return chooser;
    }

    /** A finished scroll of the wheel lands here, which tells the value listener. */
    private static void scroll(NumberPicker picker, int value) {
        // setValueInternal is private. Its true flag makes it call the OnValueChangeListener,
        // which the public setValue does not, so the chooser sees the value as it would after a
        // real scroll.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void readingPastTheSetLimitRaisesTheAlarm() throws Exception {
        // Registers the default ring with a 500 ms duration and no preparation delay, so the
        // shadow player can prepare and play it when the alarm sounds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solvanex.patient/" + R.raw.ring_default),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates goes into this list, and the test expects the alarm's
        // player to be the first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DuoCanUnits units = new DuoCanUnits(server.login("13800000242", "pass123"));
        units.detail.findViewById(R.id.rl_temp).performClick();
        // The screen is built from the intent the detail page started, so it gets the same extras.
        ActivityController<DuoCanTempDataActivity> controller = Robolectric.buildActivity(DuoCanTempDataActivity.class,
                shadowOf(units.detail).getNextStartedActivity()).setup();
        DuoCanTempDataActivity screen = controller.get();

        screen.findViewById(R.id.bar_right_image).performClick();
        DuoCanTempSettingActivity setting = ServerRule.startNext(screen);
        // Sets 37.5 as the high limit: 37 on the whole-number picker and 5 on the other.
        choose(setting, R.id.rl_temphigh, 37, 5);
        assertEquals("37.5", ((TextView) setting.findViewById(R.id.tv_temphighvalue)).getText().toString());
        setting.findViewById(R.id.bar_left_image).performClick();
        // Pausing and resuming runs the screen through onResume after the setting screen closes,
        // as coming back to it would.
        controller.pause().resume();

        // 37.3 is under the 37.5 limit, so the state text reads normal and no dialog opens.
        units.head.sendHead(97, 72, 600, 4, 5, 37.3, 30);
        ShadowLooper.idleMainLooper();
        TextView state = screen.findViewById(R.id.tv_tempstautes);
        assertEquals("当前体温正常", state.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // 37.8 is over 37.5. The reading shows, the state turns to high, and the alarm dialog
        // opens with its sound playing.
        units.head.sendHead(97, 72, 600, 4, 5, 37.8, 30);
        ShadowLooper.idleMainLooper();
        assertEquals("37.8", ((TextView) screen.findViewById(R.id.tv_temp)).getText().toString());
        assertEquals("当前体温偏高", state.getText().toString());
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        assertEquals("当前测量温度偏高", ((TextView) alarm.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(players.get(0).isPlaying());

        // Tapping OK both closes the dialog and stops the ring.
        alarm.findViewById(R.id.tv_ok).performClick();
        assertFalse(alarm.isShowing());
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void highLimitMustStayAboveLowLimit() {
        // Started directly with limits 37 and 36 as float extras, skipping the data screen.
        DuoCanTempSettingActivity setting = Robolectric.buildActivity(DuoCanTempSettingActivity.class, new Intent()
                .putExtra("highvalue", 37f).putExtra("lowvalue", 36f)).setup().get();
        // 35.0 for the high limit is below the 36 low limit, so the chooser shows a toast and
        // stays open.
        DuoCanTempSettingChooseActivity chooser = choose(setting, R.id.rl_temphigh, 35, 0);
        assertEquals("高温报警值不能低于低温报警值", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void closedScreenLetsGoOfItsServices() throws Exception {
        DuoCanUnits units = new DuoCanUnits(server.login("13800000246", "pass123"));
        // Counted before opening, so the detail screen's own bindings are in both counts. Only the
        // temperature screen's bindings can make a difference.
        int bound = shadowOf(units.detail.getApplication()).getBoundServiceConnections().size();
        units.detail.findViewById(R.id.rl_temp).performClick();
        // The screen is taken through its whole lifecycle to destroy, after which the count must
        // be back where it was.
        Robolectric.buildActivity(DuoCanTempDataActivity.class, shadowOf(units.detail).getNextStartedActivity()).setup().pause().stop().destroy();
        assertEquals(bound, shadowOf(units.detail.getApplication()).getBoundServiceConnections().size());
    }
}
