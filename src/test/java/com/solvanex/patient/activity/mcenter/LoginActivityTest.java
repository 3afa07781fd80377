/*
 * Tests the login screen through the ServerRule server. A known account lands on the main screen
 * with the home tab selected, and a wrong password shows the server's message and starts nothing.
 * Blank fields are refused with local messages. The login helper builds a fresh screen for each
 * attempt, fills both fields, ticks the agreement box and taps the button. One test recreates the
 * main screen to check how its tab fragments come back.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Returns right after the tap without waiting, so callers either poll for the result or read a
     * toast raised synchronously.
     */
    private LoginActivity login(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_edit)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((CheckBox) activity.findViewById(R.id.i_agree)).setChecked(true);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void registeredAccountOpensMainScreen() throws Exception {
        MainActivity main = server.login("13800000002", "pass123");
        assertTrue(main.findViewById(R.id.tab_home).isSelected());
    }

    @Test
    public void mainScreenTurnedShowsOnlyTheSelectedTab() throws Exception {
        server.login("13800000002", "pass123");
        // The main screen is built here rather than taken from login, so that its controller can
        // recreate it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View menu = controller.get().findViewById(R.id.m_listview);
        // Recreation waits until the menu list is visible, so the first load has already run.
        ServerRule.waitFor(() -> menu.getVisibility() == View.VISIBLE);
        // recreate destroys and rebuilds the activity as a configuration change does, so the
        // fragment manager restores the tabs added before.
        controller.recreate();
        int shown = 0;
        for (Fragment tab : controller.get().getSupportFragmentManager().getFragments()) {
            shown += tab.isHidden() ? 0 : 1;
        }
        // Exactly three fragments must come back, not a duplicate set, and only one of them may be
        // unhidden.
        assertEquals(3, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, shown);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        // The account exists, so the refusal can only come from the password.
        server.server.addAccount("13800000002", "pass123", "李四");
        LoginActivity activity = login("13800000002", "wrong");
        ServerRule.waitFor(() -> "用户名或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // A single space in the account counts as empty, and the toast is read at once because no
        // request is made.
        LoginActivity activity = login(" ", "pass123");
        assertEquals(activity.getString(R.string.username_error), ShadowToast.getTextOfLatestToast());
        // A second fresh screen is built, so the latest toast now comes from this attempt.
        login("13800000002", "");
        assertEquals(activity.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
    }
}
