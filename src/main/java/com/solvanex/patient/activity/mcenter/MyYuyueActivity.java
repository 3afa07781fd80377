/*
 * Screen for "我的预约" (my appointments) with two entries: one opens YuyuejiuzhenActivity and the
 * other opens TuwenZixunActivity. The title bar is set up right after the layout is inflated, and
 * its back arrow closes this screen.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

public class MyYuyueActivity extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;
    private View yuyueView;
    private View tuwenView;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myyuyue);
        // Runs after the layout is set so that the bar's views can be found in it.
        initActionBar();
    }

    @Override
    public void findIDs() {
        yuyueView = findViewById(R.id.yuyue_id);
        tuwenView = findViewById(R.id.tuwen_id);
    }

    @Override
    public void setListener() {
        // Both entries share this activity's onClick, which routes by view id.
        yuyueView.setOnClickListener(this);
        tuwenView.setOnClickListener(this);
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("我的预约");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyYuyueActivity.this.finish();
            }
        });

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing to load, since the screen holds only fixed navigation.
     */
    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id are ignored.
        if (view.getId() == R.id.yuyue_id) {
            startActivity(new Intent(this, YuyuejiuzhenActivity.class));
        } else if (view.getId() == R.id.tuwen_id) {
            startActivity(new Intent(this, TuwenZixunActivity.class));
        }
    }
}
