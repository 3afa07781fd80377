/*
 * Fills in the health file screen and saves it: a sleep tag and an accompanying tag, the blood
 * pressure and blood sugar choices, two lab values, and one medicine with two doses. A fresh visit
 * must then show every value back. Helpers drive the app's dialogs as a user would. choose picks
 * an item in a list AlertDialog, pickNumber sets a NumberPicker and calls its change listener, and
 * fillDose sets one dose row's amount and time. The medicine screen's result is handed back to the
 * file screen by hand, as in the family tests.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyHealthFileActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static MyHealthFileActivity open(Activity from) throws InterruptedException {
        MyHealthFileActivity file = Robolectric.buildActivity(MyHealthFileActivity.class, new Intent(from, MyHealthFileActivity.class)).setup().get();
        // Tags appear in ft_sleep only after the screen's data loads, so a non-empty layout marks
        // it ready.
        ServerRule.waitFor(() -> ((FlowTagLayout) file.findViewById(R.id.ft_sleep)).getChildCount() > 0);
        return file;
    }

    private static void choose(Activity activity, int id, int item) {
        activity.findViewById(id).performClick();
        // The dialog opened by the tap must be an AlertDialog with a list, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is passed, with the item as both position and id, which is enough to fire
        // the list's click listener.
        dialog.getListView().performItemClick(null, item, item);
        // The positive button applies the picked item.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Turns the number picker that the view opens to the value, as a user's swipe does. */
    static void pickNumber(Activity activity, int id, int value) {
        activity.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker must be the first child of the dialog's content view.
        NumberPicker picker = (NumberPicker) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not call the change listener, so the private mOnValueChangeListener field
        // is read by reflection and called with the old and new value, as a swipe would.
        ReflectionHelpers.<NumberPicker.OnValueChangeListener>getField(picker, "mOnValueChangeListener").onValueChange(picker, old, value);
    }

    /** Sets the dose and the time of one row of the new medicine's dose list. */
    static void fillDose(Activity activity, int row, String dose, int hour, int minute) {
        ListView rows = activity.findViewById(R.id.lv_data);
        // A freshly built row is used. Taps on it reach the same listeners the adapter sets on the
        // rows shown.
        View view = rows.getAdapter().getView(row, null, rows);
        view.findViewById(R.id.tv_take_dosage).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.et_count)).setText(dose);
        count.findViewById(R.id.tv_ok).performClick();
        view.findViewById(R.id.tv_usetime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime alone does not report the time, and the positive button then hands it to the
        // app.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filledHealthFileIsThereOnNextVisit() throws Exception {
        MainActivity main = server.login("13800000013", "pass123");
        MyHealthFileActivity file = open(main);
        ((FlowTagLayout) file.findViewById(R.id.ft_sleep)).getChildAt(0).performClick();
        ((FlowTagLayout) file.findViewById(R.id.ft_bansui)).getChildAt(1).performClick();
        // Blood pressure item 0 is read back as 高血压在用药, and blood sugar item 1 as 无糖尿病.
        choose(file, R.id.rl_tv_bloodpressuredialog, 0);
        choose(file, R.id.rl_bloodsugardialog, 1);
        ((EditText) file.findViewById(R.id.et_kongfuxuetang)).setText("5.6");
        ((EditText) file.findViewById(R.id.et_alldanguchun)).setText("4.2");

        file.findViewById(R.id.iv_addmedcine).performClick();
        // The request intent is peeked before startNext, so it can be handed back with the result.
        Intent add = shadowOf(file).peekNextStartedActivityForResult().intent;
        MYHealthAddMedcineActivity medicine = ServerRule.startNext(file);
        ((EditText) medicine.findViewById(R.id.et_medcinename)).setText("硝苯地平");
        // Choosing 2 times is what gives the dose list rows 0 and 1, which are filled next.
        pickNumber(medicine, R.id.tv_times, 2);
        fillDose(medicine, 0, "10", 8, 0);
        // The second dose, 20:30, is the one read back as item 1 on the next visit.
        fillDose(medicine, 1, "10", 20, 30);
        medicine.findViewById(R.id.tv_add).performClick();
        ServerRule.waitFor(medicine::isFinishing);
        // The medicine screen's result code is passed to the file screen with the peeked request
        // intent and no data.
        shadowOf(file).receiveResult(add, shadowOf(medicine).getResultCode(), null);
        ListView medicines = file.findViewById(R.id.lv_medcinelist);
        ServerRule.waitFor(() -> medicines.getAdapter().getCount() == 2);

        // The right bar text saves the file, and the screen then finishes.
        file.findViewById(R.id.bar_right_text).performClick();
        ServerRule.waitFor(file::isFinishing);

        // A new screen is opened, so every value below comes from a fresh load.
        MyHealthFileActivity again = open(main);
        assertTrue(((FlowTagLayout) again.findViewById(R.id.ft_sleep)).getChildAt(0).isSelected());
        assertFalse(((FlowTagLayout) again.findViewById(R.id.ft_sleep)).getChildAt(1).isSelected());
        assertTrue(((FlowTagLayout) again.findViewById(R.id.ft_bansui)).getChildAt(1).isSelected());
        assertEquals("高血压在用药", ((TextView) again.findViewById(R.id.tv_bloodpressure)).getText().toString());
        assertEquals("无糖尿病", ((TextView) again.findViewById(R.id.tv_bloodsugar)).getText().toString());
        assertEquals("5.6", ((EditText) again.findViewById(R.id.et_kongfuxuetang)).getText().toString());
        assertEquals("4.2", ((EditText) again.findViewById(R.id.et_alldanguchun)).getText().toString());
        ListView list = again.findViewById(R.id.lv_medcinelist);
        MyMedcineData second = (MyMedcineData) list.getAdapter().getItem(1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("硝苯地平", second.medicine_name);
        assertEquals("20:30", second.take_time);
        // Dose and unit are joined because the item keeps the number and the unit in separate
        // fields.
        assertEquals("10mg", second.take_dosage + second.unit);
    }
}
