/*
 * Runs the settings screen under Robolectric against the ServerRule test server, each test logging
 * in with its own account before opening it. Every tap that starts another screen is followed by
 * ServerRule.startNext on the activity that started it. That walks the chains settings to password
 * chooser to change screen, and settings to splash to login, one activity at a time. The checks
 * cover effects on the server and beyond the screen: the new password works at the next login, and
 * a published build is offered, downloaded and handed to the installer. Submitted feedback is
 * stored trimmed.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.SplashActivity;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.download.DownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The settings screen as the "me" tab opens it: password change and log out, update check, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Sets the text of the EditText with the given id; an id for any other view type throws
     * ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in and opens the settings screen as MyCenterFragment does (no extras). */
    private SeetingActivity settings(String mobile, String password) throws Exception {
        server.login(mobile, password);
        // buildActivity supplies the component itself, so an intent without extras is enough here.
        return Robolectric.buildActivity(SeetingActivity.class, new Intent()).setup().get();
    }

    @Test
    public void changePasswordWithTheOldOneThenLogOutAndLogInWithTheNewOne() throws Exception {
        SeetingActivity settings = settings("13900000031", "old-pass");
        settings.findViewById(R.id.seeting_password).performClick();
        ResetLoginPassword chooser = ServerRule.startNext(settings);
        // The chooser shows the logged-in mobile number with its middle four digits masked.
        assertEquals("139****0031", ((TextView) chooser.findViewById(R.id.mobile_id)).getText().toString());
        chooser.findViewById(R.id.remember_password).performClick();
        ResetRememberLoginPwd change = ServerRule.startNext(chooser);
        // A wrong old password is tried first; the refusal arrives as a toast and the screen stays
        // open, and the same screen is then reused with the right one.
        type(change, R.id.old_password_edit, "wrong-pass");
        type(change, R.id.new_password_edit, "new-pass");
        type(change, R.id.ok_new_password_edit, "new-pass");
        change.findViewById(R.id.complete_btn).performClick();
        // Polls for the toast text instead of reading it at once, because the refusal comes back
        // from the server.
        ServerRule.waitFor(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        type(change, R.id.old_password_edit, "old-pass");
        change.findViewById(R.id.complete_btn).performClick();
        ServerRule.waitFor(change::isFinishing);

        // Logging out clears the stored password right away and starts the splash screen, whose
        // dialog must be accepted before the login screen is started.
        settings.findViewById(R.id.seeting_logout).performClick();
        assertEquals("", Preferences.getUserInfo().password);
        SplashActivity splash = ServerRule.startNext(settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        LoginActivity login = ServerRule.startNext(splash);
        type(login, R.id.account_edit, "13900000031");
        type(login, R.id.password_edit, "new-pass");
        ((CheckBox) login.findViewById(R.id.i_agree)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        ServerRule.waitFor(login::isFinishing);
        // A successful login finishes the login screen and starts MainActivity, which proves the
        // server accepted the new password.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstallTheSameVersionIsCurrent() throws Exception {
        // Marks external storage as mounted and registers StatFs figures for its path, so code
        // that reads the storage state or free space gets values.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        SeetingActivity settings = settings("13900000032", "pw");
        // Reads a packaged build from the build output directory, so the test needs that file to
        // exist.
        byte[] apk = Files.readAllBytes(Paths.get("target/app.ap_"));
        // With version 1 published, the check reports the app as current; version 2, published
        // next, is offered as newer.
        server.server.publishApp(1, "1.0", "the installed one", apk);
        settings.findViewById(R.id.seeting_upgrade).performClick();
        CheckUpgradeActivity same = ServerRule.startNext(settings);

        server.server.publishApp(2, "2.0", "a newer one", apk);
        settings.findViewById(R.id.seeting_upgrade).performClick();
        CheckUpgradeActivity newer = ServerRule.startNext(settings);
        // Only the newer screen is polled; the first screen's results are asserted afterwards, by
        // which time it has had at least as long to load.
        ServerRule.waitFor(() -> newer.findViewById(R.id.version_layout).getVisibility() == View.VISIBLE);
        assertEquals(same.getString(R.string.already_upgrade), ((TextView) same.findViewById(R.id.upgrade_desc_title)).getText().toString());
        assertEquals(View.GONE, same.findViewById(R.id.version_layout).getVisibility());
        assertEquals("a newer one", ((TextView) newer.findViewById(R.id.upgrade_desc)).getText().toString());

        TextView button = newer.findViewById(R.id.download_btn);
        button.performClick();
        // On mobile data the app asks before downloading; the button shows the progress, then offers the install.
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Collects every button text seen while polling, so a percentage shown mid-download can be
        // checked afterwards; polls may miss some values, but at least one must end in %.
        Set<String> shown = new HashSet<>();
        ServerRule.waitFor(() -> {
            shown.add(button.getText().toString());
            return newer.getString(R.string.install).equals(button.getText().toString());
        });
        assertTrue(shown.stream().anyMatch(text -> text.endsWith("%")));
        // The file name is built from the published version code, 2, giving patient-2.apk in the
        // download folder, and its bytes must equal the served build exactly.
        File file = new File(DownloadManager.getDownloadPath(), "patient-2.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The second tap, with the button now reading install, starts an ACTION_VIEW intent
        // carrying the Android package archive MIME type.
        button.performClick();
        Intent install = shadowOf(newer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void feedbackIsKeptByTheServerAndAnEmptyTextIsRefused() throws Exception {
        SeetingActivity settings = settings("13900000033", "pw");
        settings.findViewById(R.id.seeting_feedback).performClick();
        IdeaFeedBackActivity feedback = ServerRule.startNext(settings);
        // An empty text is refused with a toast before anything reaches the server.
        feedback.findViewById(R.id.submit_id).performClick();
        assertEquals("请输入意见", ShadowToast.getTextOfLatestToast());
        // Leading and trailing spaces are dropped, so the server stores the text trimmed.
        type(feedback, R.id.idea_edit, "  字太小了 ");
        feedback.findViewById(R.id.submit_id).performClick();
        ServerRule.waitFor(feedback::isFinishing);
        assertEquals(Collections.singletonList("字太小了"), server.server.feedbackOf("13900000033"));
    }
}
