package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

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
    public void wrongPasswordShowsServerMessage() throws Exception {
        server.server.addAccount("13800000002", "pass123", "李四");
        LoginActivity activity = login("13800000002", "wrong");
        ServerRule.waitFor(() -> "用户名或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity activity = login(" ", "pass123");
        assertEquals(activity.getString(R.string.username_error), ShadowToast.getTextOfLatestToast());
        login("13800000002", "");
        assertEquals(activity.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
    }
}
