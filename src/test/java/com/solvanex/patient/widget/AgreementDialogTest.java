/*
 * Shows an AgreementDialog over a bare Activity and checks its title, its policy text and the two
 * button labels set through setBtName. It then taps the second button and checks that the dialog
 * closes and that the listener received that button's view.
 */
package com.solvanex.patient.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solvanex.patient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {

    @Test
    public void showsPolicyAndNamedButtonsAndReportsTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View[] tapped = new View[1];
        AgreementDialog dialog = new AgreementDialog(activity);
        // setBtName returns the dialog, which lets the listener be set in the same chain.
        dialog.setBtName("同意", "不同意").setOnClickListener(v -> tapped[0] = v);
        dialog.show();

        TextView title = dialog.findViewById(R.id.tv_sprint_title);
        TextView content = dialog.findViewById(R.id.tv_sprint_content);
        TextView ok = dialog.findViewById(R.id.tv_dialog_ok);
        TextView no = dialog.findViewById(R.id.tv_dialog_no);
        assertEquals("隐私政策", title.getText().toString());
        assertEquals(activity.getString(R.string.yinsizhengce), content.getText().toString());
        // Without this check, an empty string resource would let the equality above pass on two
        // empty texts.
        assertTrue(content.getText().length() > 0);
        assertEquals("同意", ok.getText().toString());
        assertEquals("不同意", no.getText().toString());

        no.performClick();
        // Running pending main-looper work first lets any posted dismissal finish before isShowing
        // is read.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertSame(no, tapped[0]);
    }
}
