package com.solvanex.patient.activity.MyCash;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

/**
 * Scans a device's code for SaoMaMainActivity, which starts it for a result and reads the code
 * from the "result_string" extra. The camera hands each code it reads to handleDecode.
 */
public class SaoMaActivity extends BaseActivity {
    private TextView title;
    private ImageView barLeftImage;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_saoma);
    }

    @Override
    public void findIDs() {
        this.title = findViewById(R.id.bar_title);
        this.barLeftImage = findViewById(R.id.bar_left_image);
        // The back arrow is shown here. Tapping it closes the scanner without setting a result, so
        // the caller gets RESULT_CANCELED.
        this.barLeftImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        this.title.setText(R.string.cash_title_scan);
    }

    @Override
    public void setListener() {
        this.barLeftImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bar_left_image) {
            finish();
        }
    }

    /**
     * The code the camera read: it goes back to the caller and the scanner closes.
     */
    public void handleDecode(String result) {
        // The key "result_string" must match the one SaoMaMainActivity reads. finish() right after
        // sets the result once per scan.
        setResult(RESULT_OK, new Intent().putExtra("result_string", result));
        finish();
    }
}
