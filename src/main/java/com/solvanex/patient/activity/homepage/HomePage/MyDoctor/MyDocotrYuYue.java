package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.MyDoctorYuYueListAdapter;
import com.solvanex.patient.data.Calendar;
import com.solvanex.patient.data.DoctorDetialData;
import com.solvanex.patient.data.DoctorInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DoctorApi;
import com.solvanex.patient.utils.DateUtils;
import com.haibin.calendarview.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one doctor's booking schedule for the current month and marks the bookable weekdays on the
 * calendar.
 */
public class MyDocotrYuYue extends BaseActivity {
	private TextView bar_title;
	private ImageView bar_left_image;
	private CalendarView calendarView;
	private MyDoctorYuYueListAdapter adapter;
	private List<Calendar> calendarList;
	private List<com.haibin.calendarview.Calendar> calendars = new ArrayList<>();
	private DoctorApi doctorApi;
	private DoctorInfo doctorInfo;
	private String time;
	private ListView listView;

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_mydoc_yuyue);
	}

	@Override
	public void findIDs() {
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
		calendarView = (CalendarView) findViewById(R.id.calendarView);
		listView = (ListView) findViewById(R.id.lv_mydoc_yuyue);
	}

	@Override
	public void initData() {
		bar_title.setText(calendarView.getCurYear() + "-" + calendarView.getCurMonth());
		calendarList = new ArrayList<>();
		doctorInfo = new DoctorInfo();
		// The query date is today's date, taken from the calendar widget's current year, month and
		// day.
		time = DateUtils.getTime(calendarView.getCurYear() + "-" + calendarView.getCurMonth() + "-" + calendarView.getCurDay());
		doctorApi = new DoctorApi(this);
		getMyDocYuYueList();

	}

	private void getMyDocYuYueList() {
		doctorApi.getDoctorYuYueService(getIntent().getStringExtra("hospital_name"), time,
				getIntent().getStringExtra("doctor_uid"), new BaseVolley.ResponseListener<DoctorDetialData>() {
					@Override
					public void onResponse(Result<DoctorDetialData> result) {
						// Each success appends to calendarList and builds a new adapter over it.
						if (null != result.data && result.isSuccess()) {
							doctorInfo = result.data.doctor_info;
							List<com.haibin.calendarview.Calendar> list = new ArrayList<>();
							for (int i = 0; i < result.data.calendar.length; i++) {
								calendarList.add(result.data.calendar[i]);
								setLabel(result.data.calendar[i].day, list);
							}
							calendarView.setSchemeDate(list);
							adapter = new MyDoctorYuYueListAdapter(context, calendarList, doctorInfo);
							listView.setAdapter(adapter);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
	}

	//设置标记
	private void setLabel(String day, List<com.haibin.calendarview.Calendar> list) {
		// Builds 32 weekly marks for one weekday. The day string must parse as an int on the same
		// scale as todayWeekday (Sunday 0 to Saturday 6), or parseInt throws.
		int markWeekday = Integer.parseInt(day);
		int year = calendarView.getCurYear();
		int month = calendarView.getCurMonth();
		int day1 = calendarView.getCurDay();
		int todayWeekday;
		int count = 0;

		//获取当前是星期几
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Calendar.DAY_OF_WEEK runs Sunday 1 to Saturday 7, so subtracting 1 gives Sunday 0.
		todayWeekday = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;

		// count is set to the first mark, the next markWeekday from today (today when it is one);
		// the loop adds 7 after each mark. Example: today is the 10th and a Wednesday
		// (todayWeekday=3), and markWeekday=5 (Friday). Then count=12 and the first mark is the 12th.
		if ((todayWeekday - markWeekday) > 0) {
			count = day1 + markWeekday + 7 - todayWeekday;
		} else if ((todayWeekday - markWeekday) < 0) {
			count = day1 + markWeekday - todayWeekday;
		} else if ((todayWeekday - markWeekday) == 0) {
			count = day1;
		}

		for (int i = 0; i <= 31; i++) {
			com.haibin.calendarview.Calendar calendarItem = new com.haibin.calendarview.Calendar();
			// Any count past 31 moves the mark to the first markWeekday of the following month. The
			// month length is not checked.
			if (count > 31) {
				month++;
				if (month > 12) {
					month = 1;
					year++;
				}
				// Builds a yyyyMMdd string for the 1st of the new month, zero-padding months below
				// 10.
				String firstDay = "";
				if (month <= 9) {
					firstDay = year + "0" + month + "01";
				} else {
					firstDay = "" + year + month + "01";
				}
				long firstDayMillis = 0;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				try {
					firstDayMillis = sdf.parse(firstDay).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				int firstDayWeekday;
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				calendar.setTimeInMillis(firstDayMillis);
				firstDayWeekday = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;

				Log.i("MyDoctorYuyue", "firstDayWeekday = " + firstDayWeekday);

				// Finds the day of month of the first markWeekday. Example: if the 1st is a Tuesday
				// (firstDayWeekday=2) and markWeekday=5, then count=4, the mark of this pass in the
				// month after.
				if ((firstDayWeekday - markWeekday) > 0) {
					count = markWeekday + 7 - firstDayWeekday + 1;
				} else if ((firstDayWeekday - markWeekday) < 0) {
					count = markWeekday - firstDayWeekday + 1;
				} else if ((firstDayWeekday - markWeekday) == 0) {
					count = 1;
				}
			}
			calendarItem.setYear(year);
			calendarItem.setMonth(month);
			calendarItem.setDay(count);
			list.add(calendarItem);
			count = count + 7;
		}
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
}
