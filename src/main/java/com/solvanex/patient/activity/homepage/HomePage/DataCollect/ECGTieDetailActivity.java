/*
 * Shows read-only device details (manufacturer name, serial number, hardware and firmware
 * versions) from an ECGTieDetailData object passed as the "ecg_detail" serializable extra.
 * setContentView inflates the layout, sets up the title bar and reads that object. findIDs binds
 * the four text views, and initData copies each getter into its view. The back image finishes the
 * activity through its own listener, so onClick and setListener have nothing to do.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.ECGTieDetailData;

public class ECGTieDetailActivity extends BaseActivity {

    private static final String TAG = "ECGTieDetailActivity";

    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;

    TextView mTVManufactureName;
    TextView mTVSerialNum;
    TextView mTVHVersion;
    TextView mTVFVersion;

    private ECGTieDetailData ecgTieDetailData;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_ecgtiedetail);

        // initActionBar must run after the layout is inflated, because it looks up the bar views
        // in it.
        initActionBar();

        // Read here so that initData, which takes every displayed field from this object, finds it
        // already set.
        ecgTieDetailData = (ECGTieDetailData) getIntent().getSerializableExtra("ecg_detail");
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("设备详情");
        // The title is registered with this activity's onClick, which is empty, so tapping the
        // title has no effect.
        title.setOnClickListener(this);

        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        // Back navigation uses its own anonymous listener rather than the activity's onClick.
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void findIDs() {
        mTVManufactureName = findViewById(R.id.manufacturer_name);
        mTVSerialNum = findViewById(R.id.serial_num);
        mTVHVersion =findViewById(R.id.hardware_version);
        mTVFVersion = findViewById(R.id.firmware_version);
    }

    @Override
    public void initData() {
        // Each getter's result is shown as returned, with no formatting.
        mTVManufactureName.setText(ecgTieDetailData.getManuaFacturerName());
        mTVSerialNum.setText(ecgTieDetailData.getSerialNum());
        mTVHVersion.setText(ecgTieDetailData.getHardwareVersion());
        mTVFVersion .setText(ecgTieDetailData.getFirmwareVersion());
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View view) {

    }

}
