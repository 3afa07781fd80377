/*
 * Shows a static report explanation screen whose title-bar left image closes it.
 */
package com.solvanex.patient.activity.myreport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;

public class ReportExplainActivity extends Activity {

	private ImageView mImageView;
	private TextView mTextView_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android throws if a window feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_explain);
		
		mTextView_title = (TextView) findViewById(R.id.bar_title);
		mTextView_title.setText(R.string.report_reading_prompt);
		mImageView = (ImageView) findViewById(R.id.bar_left_image);
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
