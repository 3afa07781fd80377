/*
 * Shows the high and low temperature alert thresholds passed in as intent extras and lets the user
 * edit either one in DuoCanTempSettingChooseActivity. Each row launches the chooser with three
 * extras: its own value, the opposite threshold for comparison, and a mode flag. The request code
 * (0 for high, 1 for low) tells onActivityResult which field the returned "tempvalue" replaces.
 * After either update, both thresholds are saved together through Preferences.saveTempInfo.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.Preferences;

public class DuoCanTempSettingActivity extends BaseActivity {
    private RelativeLayout rl_temphigh;
    private RelativeLayout rl_templow;
    /**
     * Kept in fields because each chooser launch needs the other threshold as its comparison
     * bound.
     */
    private float highvalue;
    private float lowvalue;
    private TextView tv_templowvalue;
    private TextView tv_temphighvalue;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_tempsetting);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.bar_title)).setText("高低温设置");
        rl_temphigh = findViewById(R.id.rl_temphigh);
        rl_templow = findViewById(R.id.rl_templow);
        tv_temphighvalue = findViewById(R.id.tv_temphighvalue);
        tv_templowvalue = findViewById(R.id.tv_templowvalue);
    }

    @Override
    public void initData() {
        // Missing extras default to 0, which is shown as "0.0" because the float is concatenated
        // with an empty string.
        highvalue = getIntent().getFloatExtra("highvalue", 0);
        lowvalue = getIntent().getFloatExtra("lowvalue",0);
        tv_temphighvalue.setText(highvalue+"");
        tv_templowvalue.setText(lowvalue+"");
    }

    @Override
    public void setListener() {
        rl_temphigh.setOnClickListener(this);
        rl_templow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.rl_temphigh:
                // Request code 0 and tempszie 0 mark the high threshold, and the low value goes as
                // comparevalue so the chooser can reject a high value that is not above it.
                this.startActivityForResult(new Intent(this,DuoCanTempSettingChooseActivity.class)
                        .putExtra("value", highvalue).putExtra("comparevalue", lowvalue).putExtra("tempszie",0),0);
                break;
            case R.id.rl_templow:
                this.startActivityForResult(new Intent(this,DuoCanTempSettingChooseActivity.class)
                        .putExtra("value", lowvalue).putExtra("comparevalue", highvalue).putExtra("tempszie",1),1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result changes anything; leaving the chooser with its back image
        // finishes it without setting a result, so both values stay as they were.
        if (requestCode==0&&resultCode== Activity.RESULT_OK){
            highvalue = data.getFloatExtra("tempvalue", 0);
            tv_temphighvalue.setText(highvalue+"");

            // Both values are written each time, so saving the high threshold also re-saves the
            // unchanged low one.
            Preferences.saveTempInfo(highvalue,lowvalue);
        }
        if (requestCode==1&&resultCode== Activity.RESULT_OK){
            lowvalue = data.getFloatExtra("tempvalue", 0);
            tv_templowvalue.setText(lowvalue+"");

            Preferences.saveTempInfo(highvalue,lowvalue);
        }
    }
}
