/*
 * Robolectric tests of SplashActivity's start-up paths, each run against ServerRule's local
 * server. The first test walks through the consent dialog: declining finishes the splash, agreeing
 * opens LoginActivity, and a later launch shows no dialog. The other two tests store a user with
 * the first-use flag cleared, then check the re-login that goes online and the path taken without
 * a network.
 */
package com.solvanex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvanex.patient.activity.mcenter.LoginActivity;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * setup goes through create, start and resume, and idling lets a posted dialog show. The
     * method returns null when no dialog was shown.
     */
    private static Dialog startAndGetDialog(ActivityController<SplashActivity> controller) {
        controller.setup();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void declineClosesAndAsksAgainThenAgreeOpensLogin() {
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class);
        Dialog dialog = startAndGetDialog(first);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dialog_no).performClick();
        assertTrue(first.get().isFinishing());

        // Clears the remembered dialog so the next lookup only sees what the second launch shows.
        ShadowDialog.reset();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class);
        dialog = startAndGetDialog(second);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        Intent next = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        ShadowDialog.reset();
        startAndGetDialog(Robolectric.buildActivity(SplashActivity.class));
        // After the user agrees, a third launch must show no dialog, so the agreement has to be
        // stored.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void saveUser(String mobile, String password) {
        // Clearing isFirstUse lets the splash skip the consent dialog and go straight to the saved
        // user.
        RuntimeEnvironment.getApplication().getSharedPreferences("isFirstUse", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstUse", false).commit();
        User user = new User();
        user.uid = "1000";
        // An old token that the online path must replace.
        user.oauthToken = "token-of-the-last-login";
        user.username = mobile;
        user.password = password;
        Preferences.saveUserInfo(user);
    }

    @Test
    public void savedUserLogsInAgainAndOpensMainScreen() throws Exception {
        // The account must exist on the server, or the automatic re-login would fail.
        server.server.addAccount("13800000001", "secret", "张三");
        saveUser("13800000001", "secret");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls because the re-login answers on another thread.
        ServerRule.waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = Preferences.getUserInfo();
        // A new token from the server replaces the saved one, while the saved password is kept.
        assertNotEquals("token-of-the-last-login", user.oauthToken);
        assertEquals("secret", user.password);
    }

    @Test
    public void savedUserWithoutNetworkOpensMainScreenFromSavedData() {
        saveUser("13800000001", "secret");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Read right after setup without polling, so this path must start MainActivity during
        // setup itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000001", Preferences.getUserInfo().username);
    }
}
