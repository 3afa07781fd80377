/*
 * Settings screen whose rows open the password change, upgrade check and feedback screens, or log
 * the user out. The action bar is built in setContentView, but its back arrow only gets its click
 * handler in setListener. One onClick routes every row by view id.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.Utils;

/**
 * Settings: change the login password, check for a new version, send feedback, log out.
 */
public class SeetingActivity extends BaseActivity {

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_seeting);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.seeting_title);
        findViewById(R.id.bar_bottom_line).setVisibility(View.VISIBLE);
        ImageView barLeftImage = findViewById(R.id.bar_left_image);
        // The back arrow is only made visible here; its click is wired in setListener together
        // with the settings rows.
        barLeftImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void findIDs() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void setListener() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        findViewById(R.id.seeting_password).setOnClickListener(this);
        findViewById(R.id.seeting_upgrade).setOnClickListener(this);
        findViewById(R.id.seeting_feedback).setOnClickListener(this);
        findViewById(R.id.seeting_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids that match no branch are ignored.
        int id = v.getId();
        if (id == R.id.bar_left_image) {
            finish();
        } else if (id == R.id.seeting_password) {
            startActivity(new Intent(this, ResetLoginPassword.class));
        } else if (id == R.id.seeting_upgrade) {
            startActivity(new Intent(this, CheckUpgradeActivity.class));
        } else if (id == R.id.seeting_feedback) {
            startActivity(new Intent(this, IdeaFeedBackActivity.class));
        } else if (id == R.id.seeting_logout) {
            // Logging out calls Utils.authLogout and then Utils.HXLogout, in that order. The
            // screen itself is not finished here, so anything that happens to it afterwards is up
            // to those calls.
            Utils.authLogout(this);
            Utils.HXLogout();
        }
    }
}
