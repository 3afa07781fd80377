/*
 * Lists hospitals matching a search type and keyword, both first taken from the intent, and opens
 * the doctor list of the tapped hospital. Every fetch goes through getSearchMyHospitalFromNet with
 * the current start, limit, type and keyword. FetchMyHospitalResult then builds a new
 * HospitalAdapter over the returned array. The text watcher keeps keyword in sync with the search
 * box, the Enter key resubmits it, and pull-to-refresh or load-more change start or limit before
 * fetching again.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.HospitalAdapter;
import com.solvanex.patient.data.HospitalData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DoctorApi;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.XListView;

public class MyHospitalSearchList extends BaseActivity {
	private XListView hospital_list;
	private TextView bar_title;
	private ImageView bar_left_image;
	private EditText et_doctor;
	
	private HospitalAdapter hospitalAdapter;
	private DoctorApi docApi = new DoctorApi(this);
	/**
	 * Offset sent with every request; only refresh changes it, setting it to 0.
	 */
	private int start = 0;
	/**
	 * Number of rows requested; load-more grows it instead of moving start, so each load fetches
	 * the whole list again. Example: after two load-mores limit is 60 and one request returns up
	 * to 60 rows.
	 */
	private int limit = 20;
	private String type;
	private String keyword;
	/**
	 * Last successful result; starts as an empty array so a first failed response still gives the
	 * adapter an array.
	 */
	private HospitalData[] datas = new HospitalData[0];
	private TextView emptyview;
	/**
	 * Holds response.more; pull-to-load stays enabled only while it is above 0.
	 */
	private int size;
	
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_mydoctor_search_list);
	}

	@Override
	public void findIDs() {
		hospital_list = (XListView) findViewById(R.id.lv_mydoctor_list);
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
		et_doctor = (EditText) findViewById(R.id.et_doctor);
		emptyview = (TextView) findViewById(R.id.empty_list_view);
	}

	@Override
	public void initData() {
		type = getIntent().getStringExtra("type");
		keyword = getIntent().getStringExtra("keyword");
		bar_title.setText("医院列表");
		et_doctor.setHint("按医院搜索");
		et_doctor.setText(keyword);
		getSearchMyHospitalFromNet();//获取医院列表
		hospital_list.setPullLoadEnable(true);
		hospital_list.setPullRefreshEnable(true);
	}

	private void getSearchMyHospitalFromNet() {//获取医院列表
		docApi.getSearchMyHospiatlFromNet(start, limit, type, keyword, new FetchMyHospitalResult());	
	}
	
	private class FetchMyHospitalResult implements BaseVolley.ResponseListener<HospitalData[]> {
		@Override
		public void onResponse(Result<HospitalData[]> response) {
			// When the payload is missing or the result is not successful, datas keeps its
			// previous rows and the list is hidden behind the empty view.
			if (response.data!=null && response.isSuccess()) {
				size = response.more;
				datas = response.data;
				hospital_list.setVisibility(View.VISIBLE);
				emptyview.setVisibility(View.GONE);
			}else {
				hospital_list.setVisibility(View.GONE);
				emptyview.setVisibility(View.VISIBLE);
			}
				// The adapter is rebuilt on every response, so the list is redrawn from datas
				// rather than appended to.
				hospitalAdapter = new HospitalAdapter(context, datas);
				hospitalAdapter.setItemClickListener(new OnHospitalClick());
				hospital_list.setAdapter(hospitalAdapter);

				// Both spinners are stopped whichever gesture started the request.
				hospital_list.stopLoadMore();
				hospital_list.stopRefresh();
				hospital_list.setPullLoadEnable(size > 0);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			hospital_list.stopLoadMore();
			hospital_list.stopRefresh();
			showFailureNotify(R.string.network_error);
		}
	}
	
	@Override
	public void setListener() {
		bar_left_image.setOnClickListener(this);
		
		//点击输入法的搜索键调用接口
		et_doctor.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter acts, so one press does not search twice.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

					//隐藏软键盘
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// keyword was already stripped of spaces by the text watcher; a blank keyword
					// shows a toast asking for one instead of searching.
					if (StringUtils.isNotEmptyWithTrim(keyword)){
						keyword = StringUtils.removeAllSpace(keyword);
						getSearchMyHospitalFromNet();
					}else {
						Toast.makeText(context, "请输入关键字", Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still handles
				// it.
				return false;
			}
		});
		
		//输入内容变化时更新关键字
		et_doctor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so keyword always matches the box with its spaces
				// removed.
				keyword = StringUtils.removeAllSpace(et_doctor.getText().toString());
			}
		});
		
		//下拉刷新 上拉加载
		hospital_list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// limit is not reset, so a refresh reloads as many rows as were last requested.
				start = 0;
				getSearchMyHospitalFromNet();
			}

			@Override
			public void onLoadMore() {
				limit = limit + 20;
				getSearchMyHospitalFromNet();
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bar_left_image:
			finish();
			break;
		}
	}

	private class OnHospitalClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// The adapter must tag each clickable view with its Integer position, or this cast
			// fails.
			int position = (Integer) v.getTag();
			String hospital_name = ((HospitalData) hospitalAdapter.getItem(position)).hospital_name;
			String hospital_id = ((HospitalData) hospitalAdapter.getItem(position)).hospital_id;
			
			// MyDocotrList receives the tapped hospital as the hospital_name and hospital_id
			// extras.
			startActivity(new Intent(context, MyDocotrList.class).putExtra("hospital_name", hospital_name).putExtra("hospital_id", hospital_id));
		}
	}
}
