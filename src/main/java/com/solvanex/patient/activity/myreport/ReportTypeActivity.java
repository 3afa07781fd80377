/*
 * Lists the kinds of report that exist for one day and opens the day's report list for the kind
 * the user taps. initData requests the day's reports for the patient, and showKinds matches their
 * report types against two parallel string-array resources, one holding kind names and one holding
 * comma-separated casetype lists. The shown and shownNames lists are rebuilt together, so a list
 * position indexes both, and onItemClick forwards the matching casetype with the original day and
 * patient.
 */
package com.solvanex.patient.activity.myreport;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.ReportCalendarNewData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The kinds of report that one day has (extras uid, familyname, time = the day's midnight in
 * milliseconds); a kind opens DayReportListActivity with its casetype.
 */
public class ReportTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private String uid, familyname;
    private long time;
    private ListView list;
    private ProgressBar mLoading;
    /**
     * These arrays are parallel by index: names[i] is the label for the report types listed in
     * casetypes[i].
     */
    private String[] names, casetypes;
    /** The casetypes of the kinds shown, in the list's order. */
    private final List<String> shown = new ArrayList<String>();
    /**
     * These are the labels backing the adapter, kept the same length and order as shown.
     */
    private final List<String> shownNames = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_report_type);
    }

    @Override
    public void findIDs() {
        list = (ListView) findViewById(R.id.report_type_list);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        ImageView back = (ImageView) findViewById(R.id.bar_left_image);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        uid = getIntent().getStringExtra("uid");
        familyname = getIntent().getStringExtra("familyname");
        // A missing time extra gives 0 milliseconds.
        time = getIntent().getLongExtra("time", 0);
        if (StringUtils.isEmptyWithTrim(uid)) {
            // With no uid passed, or only blanks, the logged-in user's patient_uid is used
            // instead.
            uid = Preferences.getUserInfo().patient_uid;
        }
        names = getResources().getStringArray(R.array.calendar_kind_names);
        casetypes = getResources().getStringArray(R.array.calendar_kind_casetypes);
        ((TextView) findViewById(R.id.bar_title)).setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownNames);
        list.setAdapter(adapter);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time);
        // The range end is one calendar day after time, using the default time zone, so across a
        // daylight-saving change the day can be 23 or 25 hours long.
        end.add(Calendar.DAY_OF_MONTH, 1);
        mLoading.setVisibility(View.VISIBLE);
        // The server takes both range bounds in seconds. For example, time 86400000 ms with no
        // time-zone shift sends "86400" and "172800".
        BaseVolley.getInstance(this).getNewMonthCalendarReport(uid, "" + time / 1000L, "" + end.getTimeInMillis() / 1000L,
                new BaseVolley.ResponseListener<ReportCalendarNewData[]>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showInfoNotify("请求失败，请重试");
                        // The spinner is hidden in both callbacks. A response that is not a
                        // success, or that has no data, leaves the list empty.
                        mLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Result<ReportCalendarNewData[]> result) {
                        if (result.isSuccess() && result.data != null) {
                            showKinds(result.data);
                        }
                        mLoading.setVisibility(View.GONE);
                    }
                });
    }

    /** Lists each kind that one of the day's reports belongs to, in the kinds' order. */
    private void showKinds(ReportCalendarNewData[] reports) {
        shown.clear();
        shownNames.clear();
        for (int i = 0; i < casetypes.length; i++) {
            // split keeps any spaces around commas, so resource entries must be written like "1,2"
            // for the comparison with String.valueOf(report_type) to match.
            List<String> types = Arrays.asList(casetypes[i].split(","));
            for (ReportCalendarNewData report : reports) {
                if (types.contains(String.valueOf(report.getReport_type()))) {
                    shown.add(casetypes[i]);
                    shownNames.add(names[i]);
                    // break adds each kind at most once, however many of the day's reports match
                    // it. For example, with casetypes "1,2" and reports of types 2 and 2, the kind
                    // is listed once.
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setListener() {
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight to shown, because the adapter's list and shown are filled in the
        // same loop.
        startActivity(new Intent(this, DayReportListActivity.class).putExtra("time", time)
                .putExtra("casetype", shown.get(position)).putExtra("uid", uid).putExtra("familyname", familyname));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }
    }
}
