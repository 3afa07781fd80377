/*
 * Shows the app's about screen: a title bar whose back arrow finishes the screen, the installed
 * version name, and a set of links. The website and contact entries open the same web address
 * through an ACTION_VIEW intent. The agreement and privacy entries open MyWebViewActivity with
 * is_course set to "2" and "3" respectively. The activity itself is registered in setListener as
 * the click listener for these views and the title view.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.widget.MyWebViewActivity;

public class AboutActivity extends BaseActivity {

	private TextView title;
	private ImageView barLeftImage;
	private ImageView barBottomLine;
	private TextView guanwangText;
	private TextView orangeArgeementText;
	private TextView doctor_yinsi;

	private TextView connectMeText;

	private PackageInfo mPkgInfo;
	private TextView tv_version;
	private View shareView;
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_about);

		// Runs right after the layout is set, because it looks up the bar views inside that
		// layout.
		initActionBar();

	}


	@Override
	public void findIDs() {
		guanwangText = (TextView) findViewById(R.id.guanwang_id);
		tv_version = (TextView) findViewById(R.id.tv_version);
		orangeArgeementText = (TextView) findViewById(R.id.orange_agreement_id);

		doctor_yinsi =(TextView) findViewById(R.id.doctor_yinsi);

		connectMeText = (TextView) findViewById(R.id.connect_me);
		shareView =  findViewById(R.id.title_id);
	}

	@Override
	public void initData() {
		mPkgInfo = getPackageInfo();
		// Formats the installed versionName into the version string resource; mPkgInfo comes from
		// getPackageInfo, which returns null when the package lookup fails.
		String text = this.getString(R.string.version, mPkgInfo.versionName);
		tv_version.setText(text);
	}
	private PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return info;
	}
	@Override
	public void setListener() {
		guanwangText.setOnClickListener(this);
		orangeArgeementText.setOnClickListener(this);
		doctor_yinsi.setOnClickListener(this);
		connectMeText.setOnClickListener(this);
		shareView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.guanwang_id){
			Intent intent = new Intent();       
			// Uses the generic view action, so whichever installed app handles web addresses opens
			// the page.
			intent.setAction("android.intent.action.VIEW");    
			Uri content_url = Uri.parse("http://www.app-vendor.example");   
			intent.setData(content_url);  
			startActivity(intent);
		}else if(v.getId() == R.id.orange_agreement_id){

			Intent intent = new Intent(this, MyWebViewActivity.class);
			intent.putExtra("is_course","2");
			startActivity(intent);


		}else if(v.getId() == R.id.doctor_yinsi){

			Intent intent = new Intent(this, MyWebViewActivity.class);
			intent.putExtra("is_course","3");
			startActivity(intent);


		}else if(v.getId() == R.id.connect_me){
			Intent intent = new Intent();       
			intent.setAction("android.intent.action.VIEW");    
			Uri content_url = Uri.parse("http://www.app-vendor.example");   
			intent.setData(content_url);  
			startActivity(intent);
		}
	}

	private void initActionBar() {
		title = (TextView) findViewById(R.id.bar_title);
		title.setText("关于示例健康");
		barLeftImage = (ImageView) findViewById(R.id.bar_left_image);

		barLeftImage.setVisibility(View.VISIBLE);

		barLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
		barBottomLine.setVisibility(View.VISIBLE);
	}

	// formats the span between two times in seconds as hours, minutes and seconds
	public String getTimeDifference(long start,long end){
		// For example, 3725 seconds gives ts_hour 60 (whole hours expressed in minutes), ts_min 62
		// - 60 = 2 and ts_sec 3725 - 3600 - 120 = 5, producing 1小时2分5秒. The printed hour count is
		// cha/3600, not ts_hour.
		long cha = end-start;  
		long ts_hour = (long)(cha/3600)*60;
		long ts_min = (long)(cha/60)-ts_hour;
		long ts_sec = (long)(cha-ts_hour*60-ts_min*60);      
		String resultTime = (long)(cha/3600)+"小时"+ts_min+"分"+ts_sec+"秒";
		return resultTime;
	}

}
