/*
 * Runs the family-monitoring screen against a LiveDataServer whose address goes into the TCPClient
 * system property before each test and is cleared after it. Readings sent for a uid are expected
 * on the screen opened with that uid. The tests advance the main looper's clock to reach the
 * 30-second silence dialog and the 3-second connection time-out. Every dialog is checked through
 * the my_dialog_title view of the latest dialog.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.tcp.TCPClient;
import com.solvanex.standin.LiveDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Remote monitoring of a family member: the live-data server's readings, the offline and time-out dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyJianHuTest {
    /**
     * A new server per test, started in startLive and stopped in stopLive.
     */
    private LiveDataServer live;

    @Before
    public void startLive() throws Exception {
        live = LiveDataServer.start();
        // Set before any screen is opened, so every screen built in the test is pointed at this
        // server.
        System.setProperty(TCPClient.SERVER_PROPERTY, live.address());
    }

    @After
    public void stopLive() throws Exception {
        live.stop();
        // Cleared so that a later test does not see the address of a stopped server.
        System.clearProperty(TCPClient.SERVER_PROPERTY);
    }

    /** Opens the screen with the extra that the family list passes. */
    private static ActivityController<MyFamilyJianHuActivity> open(String familyUid) {
        // setup takes the screen through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(MyFamilyJianHuActivity.class, new Intent().putExtra("uid", familyUid)).setup();
    }

    private static String text(MyFamilyJianHuActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.my_dialog_title)).getText().toString();
    }

    @Test
    public void readingsShowAndChangeUntilNoneComeFor30Seconds() throws Exception {
        // This head reading is sent before the screen opens and is still expected on it once it
        // connects. Its fifth value, 0, is expected to show as 仰卧.
        live.sendHead("1001", 97, 72, 300, 4, 0, 36.5, 3);
        ActivityController<MyFamilyJianHuActivity> controller = open("1001");
        MyFamilyJianHuActivity screen = controller.get();
        // The spo2 field is polled first, and the other head fields are asserted only once it
        // shows 97.
        ServerRule.waitFor(() -> "97".equals(text(screen, R.id.tv_spo2)));
        assertEquals("72", text(screen, R.id.tv_pluse));
        assertEquals("36.5摄氏度", text(screen, R.id.tv_TEMP));
        assertEquals("3", text(screen, R.id.tv_SD));
        assertEquals("仰卧", text(screen, R.id.tv_headsleep));

        // This second head reading changes the position value to 1, expected as 左侧卧.
        live.sendHead("1001", 93, 80, 300, 3, 1, 37.2, 0);
        // This chest reading's last value, 5, is expected as 右侧卧.
        live.sendChest("1001", 66, 18, 250, 5);
        // Only the heart field is polled for, so the test relies on the head update being shown by
        // the time it appears.
        ServerRule.waitFor(() -> "66".equals(text(screen, R.id.tv_heart)));
        assertEquals("93", text(screen, R.id.tv_spo2));
        assertEquals("37.2摄氏度", text(screen, R.id.tv_TEMP));
        assertEquals("左侧卧", text(screen, R.id.tv_headsleep));
        assertEquals("18", text(screen, R.id.tv_breath));
        assertEquals("右侧卧", text(screen, R.id.tv_chestsleep));

        // The clock is advanced 30 seconds with no new readings, which must raise the drop-off
        // dialog.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("该用户设备异常掉线", dialogTitle());
        controller.destroy();
    }

    @Test
    public void aMemberWithNoReadingsIsOfflineAndAnUnreachableServerTimesOut() throws Exception {
        // No reading was ever sent for uid 1002, so the offline dialog appears and spo2 keeps its
        // -- placeholder.
        ActivityController<MyFamilyJianHuActivity> offline = open("1002");
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("该用户设备不在线", dialogTitle());
        assertEquals("--", text(offline.get(), R.id.tv_spo2));
        offline.destroy();

        // With the server stopped, the next screen cannot connect, and advancing 3 seconds must
        // bring up the time-out dialog.
        live.stop();
        ActivityController<MyFamilyJianHuActivity> controller = open("1001");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Dialog timeOut = ShadowDialog.getLatestDialog();
        assertEquals("服务器连接异常", dialogTitle());
        // The dialog's negative button must finish the screen.
        timeOut.findViewById(R.id.my_dialog_negative).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
