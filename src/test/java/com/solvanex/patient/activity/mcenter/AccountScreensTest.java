/*
 * Drives the register and reset-password screens against the ServerRule server. The captcha answer
 * and the SMS code are read back from server.server, not from the UI. Both tests use smsCode, and
 * both call it only after the mobile field is filled with the same number it looks up. Each test
 * ends by polling until the screen starts its next activity, then checks which class that is.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

/** Registering and resetting a forgotten password: captcha, SMS code, then the account change. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Replaces the whole text of the view with this id, which must be an EditText or the cast
     * fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the send-code button, answers the captcha popup, and returns the SMS code sent. */
    private String smsCode(Activity activity, int sendButton, String mobile) throws Exception {
        activity.findViewById(sendButton).performClick();
        // The popup is polled for rather than read at once, and it must be showing, not only
        // created, before its fields are used.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_answer)).setText(server.server.captchaFor(mobile));
        popup.findViewById(R.id.tv_next).performClick();
        // The server holds a code for the mobile only after the popup's answer is taken, so it is
        // polled before being returned.
        ServerRule.waitFor(() -> server.server.lastSmsCode(mobile) != null);
        return server.server.lastSmsCode(mobile);
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.input_phone_number, "13900000003");
        // The phone number is typed first, so smsCode runs while the field already holds the
        // number it asks the server about.
        type(activity, R.id.input_security_code, smsCode(activity, R.id.get_security_code, "13900000003"));
        type(activity, R.id.input_password, "abc123");
        ((CheckBox) activity.findViewById(R.id.i_agree)).setChecked(true);
        activity.findViewById(R.id.register).performClick();
        // The one-element array lets the lambda keep the intent it pops, since
        // getNextStartedActivity removes it and a second call would return null.
        final Intent[] next = new Intent[1];
        ServerRule.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void resetWithTheSmsCodeChangesThePasswordAndReturnsToLogin() throws Exception {
        // The account exists with a different password before the reset, so reaching login shows
        // the change itself was accepted.
        server.server.addAccount("13900000004", "old-pass", "王五");
        ResetFogetLoginPwd activity = Robolectric.buildActivity(ResetFogetLoginPwd.class).setup().get();
        type(activity, R.id.message_security_mobile_edit, "13900000004");
        String code = smsCode(activity, R.id.send_security_btn, "13900000004");
        type(activity, R.id.new_password_edit, "new-pass");
        type(activity, R.id.ok_new_password_edit, "new-pass");

        // The code field is filled last, after both new-password fields hold the same value.
        type(activity, R.id.message_security_code_edit, code);
        activity.findViewById(R.id.next_btn).performClick();
        final Intent[] next = new Intent[1];
        ServerRule.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
