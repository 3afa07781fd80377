/*
 * Shows the cached device records passed in as JSON, lets the user tick rows, and uploads the
 * ticked ones. The ticked rows live in newDeviceAllData.plum.Data, which initData empties and
 * onItemClick fills, while items holds every row still shown. Either the confirm dialog or a
 * successful onActivityResult compresses and Base64-encodes the whole newDeviceAllData and sends
 * it through mApi with an UploadResult callback. On success the uploaded rows leave the list, and
 * what remains is written back to SharedPreferences under key, or the entry is removed and the
 * screen closes.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.DataCachaAdapter;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceSP10Data;
import com.solvanex.patient.data.NewDeviceSP10Detail;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;

import java.util.ArrayList;

public class DataCachaActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView upLoadBtn;

	private ImageView barLeftImage;
	private TextView title;
	private ImageView barBottomLine; // 导航栏下面出现的横线

	private DataCachaAdapter mAdapter;
	/**
	 * Every record still shown and not yet uploaded; the adapter reads this same list, so changing
	 * it and calling notifyDataSetChanged updates the rows.
	 */
	private ArrayList<NewDeviceSP10Detail> items = new ArrayList<NewDeviceSP10Detail>();

	/**
	 * After initData this refers to the same object as newDeviceAllData.plum, so setting
	 * PatientInfo here also changes the data that gets serialized.
	 */
	private NewDeviceSP10Data upData = new NewDeviceSP10Data();
	private String sn_name;
	private String did;
	private DeviceTestData allsp10;
	private long mStartUploadTime, mEndUploadTime;

	private DeviceApi mApi = new DeviceApi(this);

	private NewDeviceAllData newDeviceAllData = new NewDeviceAllData();
	private NewPatientInfo newPatientInfo = new NewPatientInfo();
	/**
	 * SharedPreferences key the cached JSON came from, used to rewrite or remove it after an
	 * upload.
	 */
	private String key;
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_datacacha);

		initActionBar();

	}

	@Override
	public void findIDs() {
		mListView = (ListView) findViewById(R.id.m_listview);
		upLoadBtn=(TextView) findViewById(R.id.upload_id);
	}

	@Override
	public void initData() {
		newDeviceAllData = JsonUtils
				.fromJson(getIntent().getStringExtra("plum_data"),
						NewDeviceAllData.class);
		did = newDeviceAllData.plum.did;
		sn_name = newDeviceAllData.plum.sn_name;
		 key=getIntent().getStringExtra("key");
		Log.i("DataCachaActivaity", "sn_name = " + sn_name);

		for (int i = 0; i < newDeviceAllData.plum.Data.size(); i++) {// 复制一份数据
			items.add(newDeviceAllData.plum.Data.get(i));

		}
		// From here on plum.Data is the set of ticked rows, not the full list. It starts empty, so
		// nothing is selected when the screen opens.
		upData = newDeviceAllData.plum;
		newDeviceAllData.plum.Data = new ArrayList<NewDeviceSP10Detail>();
		mAdapter = new DataCachaAdapter(this, items,
				newDeviceAllData.plum);
		mListView.setAdapter(mAdapter);

	}

	@Override
	public void setListener() {
		mListView.setOnItemClickListener(this);
		upLoadBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.upload_id:
			Log.i("checkbox", "data = "+JsonUtils.toJson(newDeviceAllData));
			// Uploads only when at least one row is ticked; otherwise a toast asks the user to
			// pick data.
			if (newDeviceAllData.plum.Data.size()>0) {
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setMessage("是否上传?");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("DataCachaActivity", "updata = "+JsonUtils.toJson(upData));
						mStartUploadTime = System.currentTimeMillis();
						
						upData.PatientInfo = newPatientInfo;
						allsp10 = new DeviceTestData();
						User user = Preferences.getUserInfo();
						try {
							// The payload is the JSON of newDeviceAllData, which now holds only
							// the ticked rows, compressed, then Base64-encoded. If this throws,
							// the exception is only printed.
							allsp10.base64 = Base64.encode((Utils.Compress
									.byteCompress(JsonUtils
											.toJson(newDeviceAllData).getBytes())));
						} catch (Exception e) {
							e.printStackTrace();
						}

						mApi.NewuploadSP10String(user.patient_uid, did,
								sn_name, "11", null, user.nickname,
								upData.end_time - upData.start_time, "1 ", 1,
								mStartUploadTime, allsp10, new UploadResult());

					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
			}else {
				Toast.makeText(this, "请选择要上传的数据", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs only when the started activity returns RESULT_OK. It then uploads for the returned
		// uid with the returned "user" patient info, using "3" where the dialog path passes "1 ".
		if (resultCode == RESULT_OK) {
			User user = Preferences.getUserInfo();
			String uid = data.getStringExtra("uid");

			mStartUploadTime = System.currentTimeMillis();
			newPatientInfo = (NewPatientInfo) data.getExtras().getSerializable(
							"user");
			upData.PatientInfo = newPatientInfo;
			allsp10 = new DeviceTestData();
			try {
				allsp10.base64 = Base64.encode((Utils.Compress
						.byteCompress(JsonUtils.toJson(newDeviceAllData)
								.getBytes())));
			} catch (Exception e) {
				e.printStackTrace();
			}

			mApi.NewuploadSP10String(uid, did, sn_name, "11", null,
					user.name, upData.end_time - upData.start_time, "3", 1,
					mStartUploadTime, allsp10, new UploadResult());
		}
	}

	private class UploadResult implements
			BaseVolley.ResponseListener<NewResponseDeviceData> {

		@Override
		public void onResponse(Result<NewResponseDeviceData> response) {
			// A null response or a non-success result falls to the else branch and leaves the list
			// and the stored cache unchanged.
			if (null != response && response.isSuccess()) {
				
				Log.i("checkbox", newDeviceAllData.plum.Data.size()+"::size");
				
				// Each uploaded detail is the same object taken from items, so remove(Object)
				// drops it from the shown list.
				for (int i = 0; i < newDeviceAllData.plum.Data.size(); i++) {
					items.remove(newDeviceAllData.plum.Data.get(i));

				}
				mAdapter.notifyDataSetChanged();
				showSuccessNotify(getString(R.string.device_upload_success)
						+ "...");
				mEndUploadTime = System.currentTimeMillis();

				User user = Preferences.getUserInfo();

				// The preferences file is named after the logged-in user's mobile field, so each
				// user keeps a separate cache.
				SharedPreferences sharedPreferences = getSharedPreferences(
						user.mobile, MODE_PRIVATE);

				// Afterwards plum.Data is rebuilt to hold every remaining row, so the next upload
				// tap sends all of them. For example, with 5 cached and 2 uploaded, the other 3
				// are saved under key; with all 5 uploaded, key is removed and the activity
				// finishes.
				if (items.size() > 0) {// 不为0的情况下
					newDeviceAllData.plum.Data = new ArrayList<NewDeviceSP10Detail>();
					for (int i = 0; i < items.size(); i++) {
						newDeviceAllData.plum.Data.add(items.get(i));
					}
					sharedPreferences
							.edit()
							.putString(key + "",
									JsonUtils.toJson(newDeviceAllData)
											.toString()).commit();
				} else {
					sharedPreferences.edit().remove(key).commit();
				}
				if (items.size()==0) {
					finish();
				}

			} else {
				hideProgressNotify();
				if (response != null) {
					Toast.makeText(DataCachaActivity.this, response.msg,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void onErrorResponse(VolleyError error) {
			showFailureNotify(getString(R.string.device_upload_fail) + "...");
		}

	}


	// titlebar
		private void initActionBar() {
			title = (TextView) findViewById(R.id.bar_title);
			title.setText("数据列表");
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



		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NewDeviceSP10Detail detail=mAdapter.getItem(position);
			CheckBox checkBox=(CheckBox) view.findViewById(R.id.m_checkbox_id);
			// The checkbox is flipped by hand on the tapped row, and the detail is added to or
			// removed from the selection to match.
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				newDeviceAllData.plum.Data.remove(detail);
			}else {
				checkBox.setChecked(true);
				newDeviceAllData.plum.Data.add(detail);
			}
			
		}

}
