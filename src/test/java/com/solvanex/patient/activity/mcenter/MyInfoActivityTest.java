/*
 * Drives the profile screen under Robolectric against the test server held by the ServerRule
 * field. Each test logs in, opens the screen through open, and works its dialogs through choose
 * and modify. Both helpers act on whichever dialog was shown last, so each call must come right
 * after the click that opens its dialog. The first test edits every field and the avatar, saves,
 * and opens a fresh screen to check that the server kept the values. The second checks that a
 * one-character name and a future birthday are refused in the UI.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.MycenterPaientInfo;
import com.solvanex.patient.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Starts the screen with an explicit intent from the logged-in activity, then blocks until the
     * measurement list has an adapter; the tests read profile views only after this point, so they
     * never see the empty layout.
     */
    private static MyInfoActivity open(Activity from) throws InterruptedException {
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, new Intent(from, MyInfoActivity.class)).setup().get();
        ServerRule.waitFor(() -> ((ListView) info.findViewById(R.id.m_listview)).getAdapter() != null);
        return info;
    }

    /**
     * Returns a view's shown text as a String; an id that is not a TextView throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an item of the single-choice dialog that the view opens and confirms it. */
    private static void choose(Activity activity, int id, int item) {
        // The dialog is fetched only after the click, so it is the one this click opened; item
        // serves as both the position and the id of the simulated list click.
        activity.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills the text-entry dialog shown last and taps its confirm button, so callers must first
     * click the view that opens that dialog.
     */
    private static void modify(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.modify_edit)).setText(text);
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void editedProfileAndAvatarShowOnNextVisit() throws Exception {
        MainActivity main = server.login("13800000012", "pass123");
        MyInfoActivity info = open(main);
        // The phone field already shows the login account before any edit is made.
        assertEquals("13800000012", text(info, R.id.phone_text));

        info.findViewById(R.id.user_name_set).performClick();
        modify("张三");
        choose(info, R.id.user_sex_set, 1);
        info.findViewById(R.id.title_birthday_set).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1990, 4, 3) is 3 May 1990, which the reopened
        // screen shows as 1990/05/03.
        date.updateDate(1990, 4, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(info, R.id.tv_cityvalue, 0);
        choose(info, R.id.tv_smokevalue, 0);
        ((EditText) info.findViewById(R.id.et_smokecount)).setText("10");
        ListView measures = info.findViewById(R.id.m_listview);
        // Rows 0 and 1 of the measurement list are the two values that the saved profile later
        // reports as height 170 and weight 65.
        measures.performItemClick(null, 0, 0);
        modify("170");
        measures.performItemClick(null, 1, 1);
        modify("65");

        // Camera and storage permissions are granted to the application before the header tap that
        // opens the picture-source dialog.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.findViewById(R.id.header_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_camera).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        // Hands a 64-by-48 bitmap back as the camera result under the extra key data, as if the
        // camera had returned a thumbnail.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        ServerRule.waitFor(() -> Preferences.getUserInfo().avatar.endsWith(".jpg"));
        // The source bitmap is 64 wide and 48 tall, yet the stored image decodes 48 wide, so the
        // test expects the saved avatar's width to equal the source's height.
        assertEquals(48, ImageIO.read(new ByteArrayInputStream(server.server.avatarOf("13800000012"))).getWidth());

        // The bar's right text saves the whole profile; the screen finishing marks the end of the
        // save, and only after that does reopening read the values back.
        info.findViewById(R.id.bar_right_text).performClick();
        ServerRule.waitFor(info::isFinishing);

        MyInfoActivity again = open(main);
        assertEquals("张三", text(again, R.id.name_id));
        // Item 1 of the sex dialog comes back as female, and item 0 of the city and smoking
        // dialogs comes back as the first option of each.
        assertEquals("女", text(again, R.id.sex_id));
        assertEquals("1990/05/03", text(again, R.id.birthday_id));
        assertEquals("南方", text(again, R.id.tv_cityvalue));
        assertEquals("吸烟", text(again, R.id.tv_smokevalue));
        assertEquals("10", text(again, R.id.et_smokecount));
        // Height, weight and avatar are checked on the activity's private profile field, read by
        // reflection, rather than through views.
        MycenterPaientInfo saved = (MycenterPaientInfo) getField(again, "mycenterPaientInfo");
        assertEquals("170", saved.height);
        assertEquals("65", saved.weight);
        assertEquals(Preferences.getUserInfo().avatar, saved.avatar);
        assertTrue(saved.avatar.endsWith(".jpg"));
    }

    @Test
    public void badNameAndFutureBirthdayAreRefused() throws Exception {
        MyInfoActivity info = open(server.login("13800000015", "pass123"));
        info.findViewById(R.id.user_name_set).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.modify_edit)).setText("张");
        assertFalse(dialog.findViewById(R.id.confirm).isEnabled());
        assertEquals(info.getString(R.string.name_error), ((EditText) dialog.findViewById(R.id.modify_edit)).getError().toString());

        info.findViewById(R.id.title_birthday_set).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1 of next year is in the future whatever the current date is, so this case never
        // depends on when the test runs.
        date.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper tasks so the refusal has taken effect before the birthday text
        // and the toast are read.
        ShadowLooper.idleMainLooper();
        assertEquals("", text(info, R.id.birthday_id));
        assertEquals("请选择正确的日期", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a private field by name through Robolectric's reflection helper; renaming the field
     * breaks the test at run time, not at compile time.
     */
    private static Object getField(Object target, String name) {
        return org.robolectric.util.ReflectionHelpers.getField(target, name);
    }
}
