/*
 * Displays one consultation's doctor name, start time and status, taken only from the launching
 * intent's extras. No request is made, so what the screen shows is exactly what the caller passed.
 * The back arrow is the only control.
 */
package com.solvanex.patient.activity.mcenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One consultation, from the extras that TuwenZixunActivity passes: start_time (seconds),
 * doctor_name and status ("3" cancelled, "4" expired); its cid is not read, as no request is
 * made here.
 */
public class TuwenDetailsActivity extends BaseActivity {

    private TextView nameText;
    private TextView timeText;
    private TextView statusText;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_tuwendetails);
        ((TextView) findViewById(R.id.bar_title)).setText("图文咨询");
        ImageView barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(this);
        findViewById(R.id.bar_bottom_line).setVisibility(View.VISIBLE);
    }

    @Override
    public void findIDs() {
        nameText = (TextView) findViewById(R.id.name_id);
        timeText = (TextView) findViewById(R.id.time_id);
        statusText = (TextView) findViewById(R.id.status_id);
    }

    @Override
    public void initData() {
        nameText.setText(getIntent().getStringExtra("doctor_name"));
        // start_time must be a decimal count of seconds. It is multiplied by 1000 because Date
        // takes milliseconds, so "90" becomes 90000 ms. The result is formatted in the device's
        // default time zone.
        long startTime = Long.parseLong(getIntent().getStringExtra("start_time"));
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(startTime * 1000)));
        String status = getIntent().getStringExtra("status");
        // Only "3" (cancelled) and "4" (expired) get their own label. Any other value, including a
        // missing extra, shows the booked label.
        statusText.setText("3".equals(status) ? "已取消" : "4".equals(status) ? "已过期" : "已预约");
    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }
    }
}
