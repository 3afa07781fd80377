/*
 * Checks the about screen opened from a logged-in main screen: the version line it shows, and that
 * its agreement and privacy entries each start a MyWebViewActivity. The two entries are told apart
 * only by the is_course extra they pass.
 */
package com.solvanex.patient.activity.mcenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.widget.MyWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void showsVersionAndOpensAgreementAndPrivacy() throws Exception {
        // The about screen is built with an Intent whose context is this main screen, so it is
        // launched from the logged-in state.
        MainActivity main = server.login("13800000011", "pass123");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(main, AboutActivity.class)).setup().get();
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        about.findViewById(R.id.orange_agreement_id).performClick();
        // Unlike getNextStartedActivity, peekNextStartedActivity leaves the intent in
        // Robolectric's queue of started activities.
        Intent agreement = shadowOf(about).peekNextStartedActivity();
        assertEquals("2", agreement.getStringExtra("is_course"));
        assertEquals(MyWebViewActivity.class, ServerRule.startNext(about).getClass());

        about.findViewById(R.id.doctor_yinsi).performClick();
        // The privacy entry starts the same web screen as the agreement, but with "3" in place of
        // "2".
        assertEquals("3", shadowOf(about).peekNextStartedActivity().getStringExtra("is_course"));
        assertEquals(MyWebViewActivity.class, ServerRule.startNext(about).getClass());
    }
}
