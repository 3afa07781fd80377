/*
 * Shows one doctor's header and a list of booking entries for image-and-text consultations, and
 * lets the patient book or cancel an entry. initData starts the fetch with the doctor_uid and
 * hospital_name intent extras. The response callback refills datalist, which the adapter shares,
 * and fills the header views. Each adapter row reports taps through clickListener, which sends a
 * book or cancel request and, on success, fetches the whole list again so the rows show the new
 * state. Network errors leave the screen as it was.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.DoctorTuwenAdapter;
import com.solvanex.patient.data.DoctorDetialData;
import com.solvanex.patient.data.Reclist;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.UserApi;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文预约页
 */

public class MyDocotrTuWenYuYueList extends BaseActivity implements DoctorTuwenAdapter.MyClickListener{
	private TextView bar_title;
	private ImageView bar_left_image;
	
	private TextView tv_mydoctor_name;
	private TextView tv_mydoctor_title;
	private TextView tv_mydoctor_hospital;
	
	private ListView lv_mydoctor_tuwenyuyue_list;
	private UserApi mApi;
	/**
	 * Backing list handed to DoctorTuwenAdapter; it is cleared and refilled in place, never
	 * replaced, so notifyDataSetChanged picks up the new rows.
	 */
	private List<Reclist> datalist;
	private DoctorTuwenAdapter doctorTuwenAdapter;
	private RoundImageView HeaderView;
	private DoctorDetialData doctorDetialData;
	
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_mydoctor_tuwenyuyue_list);
		
	}

	@Override
	public void findIDs() {
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
		
		tv_mydoctor_name = (TextView) findViewById(R.id.tv_mydoctor_name);
		tv_mydoctor_title = (TextView) findViewById(R.id.tv_mydoctor_title);
		tv_mydoctor_hospital = (TextView) findViewById(R.id.tv_mydoctor_hospital);
		
		lv_mydoctor_tuwenyuyue_list = (ListView) findViewById(R.id.lv_mydoctor_tuwenyuyue_list);
		HeaderView = (RoundImageView) findViewById(R.id.iv_mydoctor_img);	
	}

	@Override
	public void initData() {
		doctorDetialData = new DoctorDetialData();
		mApi = new UserApi(this);
			
		// The request is asynchronous; its callback uses datalist and doctorTuwenAdapter, which
		// the next two lines assign.
		getMyDoctorTuWenList();
		datalist = new ArrayList<>();
		doctorTuwenAdapter = new DoctorTuwenAdapter(this, datalist,this);
		lv_mydoctor_tuwenyuyue_list.setAdapter(doctorTuwenAdapter);
			
	}

	private void getMyDoctorTuWenList() {
		mApi.getMyDoctorTuWenListFromNet(getIntent().getStringExtra("doctor_uid"),
				getIntent().getStringExtra("hospital_name"), new BaseVolley.ResponseListener<DoctorDetialData>() {
		
			@Override
			public void onResponse(Result<DoctorDetialData> response) {
				// A null payload leaves the list and header untouched, while a null reclist leaves
				// the list empty after the clear.
				if (response.data!=null) {
					datalist.clear();
					doctorDetialData = response.data;
					if (response.data.reclist != null) {
						for (int i = 0;i<response.data.reclist.length;i++){
							datalist.add(response.data.reclist[i]);
						}	
					}
					doctorTuwenAdapter.notifyDataSetChanged();
					
					// doctor_info is read without a null check, so any non-null payload must carry
					// it.
					tv_mydoctor_name.setText(doctorDetialData.doctor_info.doctor_name);
					tv_mydoctor_title.setText(doctorDetialData.doctor_info.grade);
					tv_mydoctor_hospital.setText(doctorDetialData.doctor_info.hospital_name);
					if (doctorDetialData.doctor_info.photoUrls != null) {
						Utils.displayAvatar(doctorDetialData.doctor_info.photoUrls, HeaderView);
					}
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {	
			}
		});
		
	}

	@Override
	public void setListener() {
		bar_left_image.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_image:
			finish();
			break;
		}
	}

	@Override
	public void clickListener(String desc, String uid, String url) {
		// The adapter passes the row's button label as desc; only these two labels send a request,
		// any other is ignored, and url is not used here.
		if ("预约".equals(desc)){
			getAddTuWenYuYue(uid);
		}
		if ("取消预约".equals(desc)){
			getCancelTuWenYuYue(uid);
		}
	}

	private void getCancelTuWenYuYue(String uid) {
		// On a successful result a toast confirms and the list is fetched again; a failed or
		// unsuccessful result shows nothing.
		mApi.getCancleMyDoctorTuWenFromNet(uid,"3", new BaseVolley.ResponseListener<Void>() {
			@Override
			public void onResponse(Result<Void> result) {
				if(result!=null && result.isSuccess()){
					Toast.makeText(context,"取消成功",Toast.LENGTH_LONG).show();
					getMyDoctorTuWenList();
				}
			}
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			});
	}

	private void getAddTuWenYuYue(String uid) {
		// Same flow as cancelling, with a different code string sent alongside the uid.
		mApi.getMyDoctorTuWenFromNet(uid,"0", new BaseVolley.ResponseListener<Void>() {

			@Override
			public void onResponse(Result<Void> result) {
				if(result!=null && result.isSuccess()){
					Toast.makeText(context,"预约成功",Toast.LENGTH_LONG).show();
					getMyDoctorTuWenList();
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}
}
