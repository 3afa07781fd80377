/*
 * Lists doctors that match a search type and keyword passed in through the "type" and "keyword"
 * intent extras, with pull to refresh, load more and a search box for a new keyword. The keyword
 * field is kept in step with the box, with spaces removed, and Enter re-runs the search when it is
 * non-blank. Every request passes type, keyword, start and limit to
 * DoctorApi.getSearchMyDoctorFromNet with a new FetchMyDoctorResult, which replaces the list with
 * each response. Tapping a row opens MyDocotrDetail for that doctor.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.MyDoctorListAdapter;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DoctorApi;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyDocotrSearchList extends BaseActivity {
    private XListView lv_mydoctor_list;
    private List<DoctorData> doctorData;
    private TextView bar_title;
    private ImageView bar_left_image;
    private EditText et_doctor;
    private DoctorApi docApi = new DoctorApi(this);
    /**
     * Holds result.more from the last successful response; zero or less disables load more.
     */
    private int more;
    private MyDoctorListAdapter adapter;
    private TextView emptyview;
    /**
     * Never changed from 0 here; paging grows limit instead.
     */
    private int start = 0;
    /**
     * Grows by 20 on each load more and is not reset by refresh. After one load more, every
     * request, refresh included, asks for 40 rows from row 0.
     */
    private int limit = 20;
    private String keyword;
    private String type;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_mydoctor_search_list);
    }

    @Override
    public void findIDs() {
        lv_mydoctor_list = (XListView) findViewById(R.id.lv_mydoctor_list);
        bar_title = (TextView) findViewById(R.id.bar_title);
        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
        et_doctor = (EditText) findViewById(R.id.et_doctor);
        emptyview = (TextView) findViewById(R.id.empty_list_view);
    }

    @Override
    public void initData() {
        doctorData = new ArrayList<DoctorData>();
        adapter = new
                MyDoctorListAdapter(MyDocotrSearchList.this,
                doctorData);
        lv_mydoctor_list.setAdapter(adapter);
        lv_mydoctor_list.setPullLoadEnable(true);
        lv_mydoctor_list.setPullRefreshEnable(true);
        // type is only read here and is sent unchanged with every request.
        type = getIntent().getStringExtra("type");
        keyword = getIntent().getStringExtra("keyword");
        getSearchMyDoctorFromNet();
        bar_title.setText("医生列表");
        et_doctor.setHint("按医生搜索");
        et_doctor.setText(keyword);
    }

    @Override
    public void setListener() {
        bar_left_image.setOnClickListener(this);
        lv_mydoctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyDocotrSearchList.this, MyDocotrDetail.class);
                // Item positions run one ahead of doctorData, so position 1 maps to index 0.
                intent.putExtra("doctorData", (Serializable) doctorData.get(position - 1));
                startActivity(intent);
            }
        });
        et_doctor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MyDocotrSearchList.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Searches only when keyword is non-blank; otherwise a toast asks for a
                    // keyword and nothing is sent.
                    if (StringUtils.isNotEmptyWithTrim(keyword)) {
                        keyword = StringUtils
                                .removeAllSpace(keyword);
                        getSearchMyDoctorFromNet();
                    } else {
                        Toast.makeText(context, "请输入关键字", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        et_doctor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps keyword equal to the box text with all spaces removed.
                keyword = StringUtils
                        .removeAllSpace(et_doctor.getText().toString());

            }
        });
        lv_mydoctor_list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh resets start and repeats the current search with the same type, keyword
                // and limit.
                start = 0;
                getSearchMyDoctorFromNet();
            }

            @Override
            public void onLoadMore() {
                // Sends the same request as getSearchMyDoctorFromNet, only with limit raised by
                // 20, and the reply replaces the list rather than adding to it.
                limit += 20;
                docApi.getSearchMyDoctorFromNet(type, keyword,
                        start, limit, new FetchMyDoctorResult());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    private void getSearchMyDoctorFromNet() {
            docApi.getSearchMyDoctorFromNet(type, keyword,
                    start, limit, new FetchMyDoctorResult());

    }

    /**
     * A successful result with data clears the list, refills it and sets load more from
     * result.more. Anything else hides the list behind the empty view and leaves more at its
     * previous value. Either way the adapter is notified and both spinners stop.
     */
    private class FetchMyDoctorResult implements BaseVolley.ResponseListener<DoctorData[]> {
        @Override
        public void onResponse(Result<DoctorData[]> result) {
            if (result.data != null
                    && result.isSuccess()) {
                doctorData.clear();
                more = result.more;
                // Load more is re-enabled whenever the server reports more rows, so it recovers
                // after a refresh.
                if (more <= 0) {
                    lv_mydoctor_list.setPullLoadEnable(false);
                } else {
                    lv_mydoctor_list.setPullLoadEnable(true);
                }
                lv_mydoctor_list.setVisibility(View.VISIBLE);
                emptyview.setVisibility(View.GONE);
                for (int i = 0; i < result.data.length; i++) {
                    doctorData.add(result.data[i]);
                }
            } else {
                lv_mydoctor_list.setVisibility(View.GONE);
                emptyview.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            lv_mydoctor_list.stopLoadMore();
            lv_mydoctor_list.stopRefresh();
            if (more <= 0) {
                lv_mydoctor_list.setPullLoadEnable(false);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Refresh and load-more spinners are stopped on a network error.
            showFailureNotify(R.string.network_error);
            lv_mydoctor_list.stopLoadMore();
            lv_mydoctor_list.stopRefresh();

        }
    }
}
