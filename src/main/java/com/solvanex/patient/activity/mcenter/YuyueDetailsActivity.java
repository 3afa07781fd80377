/*
 * Detail screen that loads activity_yuyuedetails, sets the action bar title and shows its bottom
 * line, looks up its text fields and a cancel view, and takes the shared BaseVolley in initData.
 * The back image closes the screen through its own anonymous listener, apart from the activity's
 * onClick.
 */
package com.solvanex.patient.activity.mcenter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.net.BaseVolley;

public class YuyueDetailsActivity extends BaseActivity {

    private TextView nameText;
    private TextView hospitalText;
    private TextView placeText;
    private TextView timeText;
    private TextView miaoshuText;
    private TextView cancelBtn;//取消预约

    private BaseVolley volley;
    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;

    @Override
    public void setContentView() {
        // initActionBar finds bar views inside this layout, so it must come after setContentView.
        setContentView(R.layout.activity_yuyuedetails);
        initActionBar();
    }

    @Override
    public void findIDs() {
        nameText = (TextView) findViewById(R.id.name_id);
        hospitalText = (TextView) findViewById(R.id.hospital_id);
        placeText = (TextView) findViewById(R.id.place_id);
        timeText = (TextView) findViewById(R.id.time_id);
        miaoshuText = (TextView) findViewById(R.id.miaoshu_id);
        cancelBtn = (TextView) findViewById(R.id.cancel_id);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
    }

    @Override
    public void setListener() {
        // Cancel taps are routed to this activity's onClick.
        cancelBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("我的预约");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        // An inline listener here, whereas the two tab screens route their back image through
        // onClick.
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }
}
