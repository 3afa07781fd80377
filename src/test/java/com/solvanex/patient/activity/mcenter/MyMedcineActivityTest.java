/*
 * Tests the medication list and its add and edit screens under Robolectric. openList logs in and
 * builds the list; start taps a view and takes the screen the list started for a result; finish
 * hands that screen's result code back to the list and waits for the expected row count. Rows are
 * read by reflection from the list's private data field, and dose rows on the add screen are
 * filled through helpers shared with MyHealthFileActivityTest. The tests add, edit and delete
 * rows, add a custom tag that must persist, and check that incomplete input is refused.
 */
package com.solvanex.patient.activity.mcenter;

import static com.solvanex.patient.activity.mcenter.MyHealthFileActivityTest.fillDose;
import static com.solvanex.patient.activity.mcenter.MyHealthFileActivityTest.pickNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyMedcineActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by openList, and every helper works on this instance, so each test must call openList
     * first.
     */
    private MyMedcineActivity list;

    private void openList() throws InterruptedException {
        MainActivity main = server.login("13800000014", "pass123");
        list = Robolectric.buildActivity(MyMedcineActivity.class, new Intent(main, MyMedcineActivity.class)).setup().get();
    }

    /** Opens the screen that the view of the list starts for a result. */
    private <T extends Activity> T start(View view) {
        view.performClick();
        // startNext is given the list, so the screen returned must be the one that the list itself
        // started.
        return ServerRule.startNext(list);
    }

    /**
     * Waits until the tag layout has at least one child; the callers then click children by index.
     */
    private static FlowTagLayout tagsOf(Activity screen) throws InterruptedException {
        FlowTagLayout tags = screen.findViewById(R.id.id_tag);
        ServerRule.waitFor(() -> tags.getChildCount() > 0);
        return tags;
    }

    /** Hands the finished screen's result back to the list and waits until it shows rows rows. */
    private List<MyMedcineData> finish(Activity screen, int rows) throws InterruptedException {
        // The result is delivered by hand, using the screen's own start intent, its result code
        // and no data. Robolectric does not pass one activity's result to another by itself.
        ServerRule.waitFor(screen::isFinishing);
        shadowOf(list).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        // Waits for an exact count rather than for any change, so a reload still showing the old
        // rows cannot satisfy the wait.
        ServerRule.waitFor(() -> rows().size() == rows);
        return rows();
    }

    @SuppressWarnings("unchecked")
    private List<MyMedcineData> rows() {
        // Copies the private list so that a later reload cannot change the rows the caller is
        // asserting on.
        return new ArrayList<>((List<MyMedcineData>) org.robolectric.util.ReflectionHelpers.getField(list, "data"));
    }

    private View row(int position) {
        // Measures and lays out the recycler at 1080x1920 by hand so that view holders exist;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        RecyclerView recycler = list.findViewById(R.id.swipe_target);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addTwoEditOneDeleteTheOther() throws Exception {
        openList();
        MYMecdineAddActivity add = start(list.findViewById(R.id.bar_right_image));
        // Tag child 1 is picked; the row check below expects label_id 2 for this medicine.
        tagsOf(add).getChildAt(1).performClick();
        ((EditText) add.findViewById(R.id.et_medcinename)).setText("二甲双胍");
        // Choosing two doses a day gives two dose rows, indexes 0 and 1, each filled with an
        // amount and an hour and minute.
        pickNumber(add, R.id.tv_times, 2);
        fillDose(add, 0, "500", 7, 30);
        fillDose(add, 1, "500", 18, 0);
        add.findViewById(R.id.tv_add).performClick();
        // One medicine with two dose times becomes two list rows, one per dose.
        finish(add, 2);

        add = start(list.findViewById(R.id.bar_right_image));
        tagsOf(add);
        ((EditText) add.findViewById(R.id.et_medcinename)).setText("阿司匹林");
        pickNumber(add, R.id.tv_times, 1);
        fillDose(add, 0, "100", 8, 0);
        add.findViewById(R.id.tv_add).performClick();
        List<MyMedcineData> rows = finish(add, 3);
        // Joins name, time, dosage with its unit, and label id; row 0 is still the first
        // medicine's 07:30 dose after the second medicine is added.
        assertEquals("二甲双胍 07:30 500mg 2", rows.get(0).medicine_name + " " + rows.get(0).take_time + " "
                + rows.get(0).take_dosage + rows.get(0).unit + " " + rows.get(0).label_id);

        // Tapping row 0 opens the edit screen for that single dose row.
        MYMecdineEditActivity edit = start(row(0));
        tagsOf(edit);
        edit.findViewById(R.id.tv_take_dosage).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.et_count)).setText("850");
        count.findViewById(R.id.tv_ok).performClick();
        edit.findViewById(R.id.tv_take_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour, so (6, 30) is shown as 06:30.
        time.updateTime(6, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.tv_save).performClick();
        ServerRule.waitFor(edit::isFinishing);
        // The result is handed back as in finish, but the wait is on the changed time, because the
        // row count stays at 3.
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        ServerRule.waitFor(() -> "06:30".equals(rows().get(0).take_time));
        assertEquals("850mg", rows().get(0).take_dosage + rows().get(0).unit);

        // Row 2 is the second medicine's only dose. Long-press asks for confirmation and the
        // positive button deletes, leaving the first medicine's two doses, with its 18:00 dose at
        // index 1.
        row(2).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> rows().size() == 2);
        assertEquals("二甲双胍", rows().get(1).medicine_name);
        assertEquals("18:00", rows().get(1).take_time);
    }

    @Test
    public void newTagIsAddedAndAnEmptyNameRefused() throws Exception {
        openList();
        MYMecdineAddActivity add = start(list.findViewById(R.id.bar_right_image));
        FlowTagLayout tags = tagsOf(add);
        int count = tags.getChildCount();
        // The last tag child is the add-tag entry; tapping it shows the tag editor.
        tags.getChildAt(count - 1).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_edittag).getVisibility());
        // Confirming with an empty tag name gives a toast.
        add.findViewById(R.id.tv_sure).performClick();
        assertEquals("请输入正确标签名称", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.et_tag)).setText("饭后");
        add.findViewById(R.id.tv_sure).performClick();
        // After a valid name the editor hides, and the new tag sits at index count - 1, where the
        // add entry was.
        ServerRule.waitFor(() -> add.findViewById(R.id.rl_edittag).getVisibility() == View.GONE);
        assertEquals("饭后", ((TextView) tags.getChildAt(count - 1).findViewById(R.id.tv_tag)).getText().toString());

        // A fresh add screen reloads the tags and still shows the new one at the same index, so
        // the tag was stored and not only shown.
        MYMecdineAddActivity again = start(list.findViewById(R.id.bar_right_image));
        FlowTagLayout saved = tagsOf(again);
        assertEquals("饭后", ((TextView) saved.getChildAt(count - 1).findViewById(R.id.tv_tag)).getText().toString());
    }

    @Test
    public void incompleteDoseOrMedicineIsRefused() throws Exception {
        openList();
        MYMecdineAddActivity add = start(list.findViewById(R.id.bar_right_image));
        tagsOf(add);
        ((EditText) add.findViewById(R.id.et_medcinename)).setText("阿司匹林");
        pickNumber(add, R.id.tv_times, 1);
        android.widget.ListView rows = add.findViewById(R.id.lv_data);
        // Builds the first dose row's view straight from the adapter, so it can be clicked without
        // a layout pass.
        TextView dose = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_take_dosage);
        dose.performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.et_count)).setText("0");
        count.findViewById(R.id.tv_ok).performClick();
        assertEquals("请完善填写信息", ShadowToast.getTextOfLatestToast());
        ((EditText) count.findViewById(R.id.et_count)).setText("0.5");
        count.findViewById(R.id.tv_ok).performClick();
        assertEquals("0.5mg", dose.getText().toString());
        count.findViewById(R.id.tv_cancel).performClick();

        // With the dose row only partly filled, add is refused with a toast and the screen stays
        // open.
        add.findViewById(R.id.tv_add).performClick();
        assertEquals("请完善用药信息", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }
}
