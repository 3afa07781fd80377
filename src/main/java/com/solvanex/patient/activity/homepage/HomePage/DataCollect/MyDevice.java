/*
 * Shows the device search screen: a pulsing ripple animation under the title, a button that opens
 * DeviceList and a back image that closes the screen. The activity is its own click listener, and
 * onClick routes by view ID.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.skyfishjy.library.RippleBackground;

public class MyDevice extends BaseActivity {


    private RippleBackground mRippleBackground;//脉冲光圈
    private TextView tv_searchnewdecive;//搜索新设备
    private TextView bar_title;//头
    private ImageView bar_left_image;//返回

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_mydevice);
    }

    @Override
    public void findIDs() {
        mRippleBackground = findViewById(R.id.scan_content);
        tv_searchnewdecive = findViewById(R.id.tv_searchnewdecive);
        bar_title = findViewById(R.id.bar_title);
        bar_left_image = findViewById(R.id.bar_left_image);
    }

    @Override
    public void initData() {
        // Needs mRippleBackground bound by findIDs first, otherwise this call fails on null.
        mRippleBackground.startRippleAnimation();
        bar_title.setText("搜索设备");
    }

    @Override
    public void setListener() {
        tv_searchnewdecive.setOnClickListener(this);
        bar_left_image.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_searchnewdecive:
                // DeviceList opens on top without finishing this screen, so going back returns
                // here.
                startActivity(new Intent(MyDevice.this, DeviceList.class));
                break;
            case R.id.bar_left_image:
                finish();
                break;
        }
    }
}
