/*
 * Drives the me tab of MainActivity against the ServerRule's server. One test logs in, checks the
 * profile fields, then taps every menu row in turn and checks which activity each one starts. The
 * other test re-registers the account so the tab's next load ends the session, which passes
 * through SplashActivity and its dialog to LoginActivity. Both tests go through openTab first,
 * after server.login.
 */
package com.solvanex.patient.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.SplashActivity;
import com.solvanex.patient.activity.mcenter.AboutActivity;
import com.solvanex.patient.activity.mcenter.LoginActivity;
import com.solvanex.patient.activity.mcenter.MyFamilyMainActivity;
import com.solvanex.patient.activity.mcenter.MyHealthFileActivity;
import com.solvanex.patient.activity.mcenter.MyInfoActivity;
import com.solvanex.patient.activity.mcenter.MyMedcineActivity;
import com.solvanex.patient.activity.mcenter.SeetingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The me tab: the profile at its top, its menu's screens, and a login elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterFragmentTest {
    /**
     * A new rule for each test. Its server field is what the account is re-registered on, and its
     * login, waitFor and startNext helpers drive the activities.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** Taps the me tab and waits for the profile, which shows the menu. */
    private static ListView openTab(MainActivity main) throws InterruptedException {
        // The tap is made the way a user makes it. The menu list only becomes visible after the
        // tab has loaded, so the wait below is what tells a loaded tab from an idle one.
        main.findViewById(R.id.tab_me).performClick();
        ListView menu = main.findViewById(R.id.m_listview);
        ServerRule.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        return menu;
    }

    @Test
    public void profileShowsAndEachItemOpensItsScreen() throws Exception {
        // The user-name field below is expected to show this same number.
        MainActivity main = server.login("13800000091", "pw");
        ListView menu = openTab(main);
        assertEquals("13800000091", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("男", ((TextView) main.findViewById(R.id.user_sex)).getText().toString());
        // The adapter's row order must match this array, since row i is expected to open
        // screens[i]. Adding or moving a menu row means editing this list.
        Class<?>[] screens = {MyInfoActivity.class, MyHealthFileActivity.class, MyMedcineActivity.class,
                MyFamilyMainActivity.class, SeetingActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // performItemClick needs a row view, so getView with a null convertView builds one.
            // Position and id are both passed as i.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            // The started activity is read right after each click, so each row is matched to its
            // own screen before the next row is tapped.
            assertEquals(screens[i], ServerRule.startNext(main).getClass());
        }
    }

    @Test
    public void aLoginElsewhereLogsOutToTheLoginScreen() throws Exception {
        // The first login stores the session that the next MainActivity starts with. The returned
        // activity only opens the tab once.
        openTab(server.login("13800000092", "pw"));
        // The account is registered anew: the token of this app's login is no longer known.
        server.server.addAccount("13800000092", "pw", "13800000092");
        // A second MainActivity is built from scratch, so the me tab loads again with a token the
        // server no longer knows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        // Waiting on isFinishing keeps the toast and next-activity checks from running before the
        // app has reacted to the stale token.
        ServerRule.waitFor(main::isFinishing);
        assertEquals("账号异地登录，请确认是本人操作", ShadowToast.getTextOfLatestToast());
        // Finishing leads to SplashActivity, and tapping its dialog's OK button is what moves on
        // to LoginActivity.
        SplashActivity splash = ServerRule.startNext(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals(LoginActivity.class, ServerRule.startNext(splash).getClass());
    }
}
