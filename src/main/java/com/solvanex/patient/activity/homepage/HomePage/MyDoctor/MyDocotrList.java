/*
 * Lists the doctors of one hospital, named by the "hospital_id" and "hospital_name" intent extras,
 * in a pull-to-refresh list that can be filtered by keyword. A TextWatcher keeps the keyword field
 * in step with the search box, with spaces removed. Pressing Enter runs the query when that
 * keyword is non-blank. Every fetch, whether from initData, Enter, refresh or load more, goes
 * through getMyDoctorFromNetByCity and FetchMyDoctorResult, which replaces the whole list with the
 * response. Tapping a row passes that DoctorData to MyDocotrDetail.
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

public class MyDocotrList extends BaseActivity {
    private XListView lv_mydoctor_list;
    private List<DoctorData> doctorData;
    private TextView bar_title;
    private ImageView bar_left_image;
    private EditText et_doctor;
    private DoctorApi docApi = new DoctorApi(this);
    /**
     * Holds result.more from the last successful response; a value of zero or less turns load more
     * off.
     */
    private int more;
    private MyDoctorListAdapter adapter;
    private TextView emptyview;
    /**
     * Only ever set to 0 here, so every request starts at the first row and paging works by
     * growing limit.
     */
    private int start = 0;
    /**
     * Starts at 20 and grows by 20 on each load more, and refresh does not reset it. Example:
     * after two load-mores, even a refresh asks for 60 rows from row 0.
     */
    private int limit = 20;
    private String keyword;
    private String type;
    private String hospital_id;
    private String hospital_name;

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
        et_doctor.setHint("请输入关键字进行搜索");
        doctorData = new ArrayList<DoctorData>();
        adapter = new
                MyDoctorListAdapter(MyDocotrList.this,
                doctorData);
        lv_mydoctor_list.setAdapter(adapter);
        hospital_id = getIntent().getStringExtra("hospital_id");
        hospital_name = getIntent().getStringExtra("hospital_name");
        // keyword is blanked before the first fetch so the initial list is unfiltered; only after
        // that request is it set from the search box.
        keyword = "";
        type = "1";
        getMyDoctorFromNetByCity();
        bar_title.setText(hospital_name);
        keyword = et_doctor.getText().toString();
        lv_mydoctor_list.setPullLoadEnable(true);
        lv_mydoctor_list.setPullRefreshEnable(true);
    }

    @Override
    public void setListener() {
        bar_left_image.setOnClickListener(this);
        lv_mydoctor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyDocotrList.this, MyDocotrDetail.class);
                // Item positions run one ahead of doctorData, so position 1 maps to index 0.
                intent.putExtra("doctorData", (Serializable) doctorData.get(position - 1));
                startActivity(intent);
            }
        });
        et_doctor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers a search. Returning false lets the box
                // still handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MyDocotrList.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // keyword comes from the TextWatcher, so a blank box gives a toast instead of
                    // a request.
                    if (StringUtils.isNotEmptyWithTrim(keyword)) {
                        keyword = StringUtils
                                .removeAllSpace(keyword);
                        getMyDoctorFromNetByCity();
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
                // Every edit rewrites keyword with all spaces removed, so a later Enter, refresh
                // or load more sends the current text.
                keyword = StringUtils
                        .removeAllSpace(et_doctor.getText().toString());

            }
        });
        lv_mydoctor_list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh resets start to 0 and keeps the current keyword and limit.
                start = 0;
                if (StringUtils.isNotEmptyWithTrim(keyword)) {
                    getMyDoctorFromNetByCity();
                } else {
                    getMyDoctorFromNetByCity();
                }
            }

            @Override
            public void onLoadMore() {
                // Load more refetches from start with a page 20 rows larger. The response replaces
                // the list, so rows already shown come back inside it.
                limit += 20;
                if (StringUtils.isNotEmptyWithTrim(keyword)) {
                    getMyDoctorFromNetByCity();
                } else {
                    getMyDoctorFromNetByCity();
                }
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

    private void getMyDoctorFromNetByCity() {
        // Sends hospital_name through StringUtils.GetDeleteTrim, together with the current
        // keyword, hospital_id, start and limit; the reply goes to a new FetchMyDoctorResult.
        docApi.getMyDoctorFromNetByCity(StringUtils.GetDeleteTrim(hospital_name), keyword, hospital_id, start, limit, new FetchMyDoctorResult());

    }

    private class FetchMySearchDoctorResult implements BaseVolley.ResponseListener<DoctorData[]> {

        @Override
        public void onResponse(Result<DoctorData[]> result) {
            if (result.data != null
                    && result.isSuccess()) {
                doctorData.clear();
                more = result.more;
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
            showFailureNotify(R.string.network_error);

        }
    }

    /**
     * Handles every list response. A successful result with data clears doctorData and refills it
     * in server order; anything else hides the list and shows the empty view. In either case the
     * adapter is notified and both spinners stop.
     */
    private class FetchMyDoctorResult implements BaseVolley.ResponseListener<DoctorData[]> {
        @Override
        public void onResponse(Result<DoctorData[]> result) {
            if (result.data != null
                    && result.isSuccess()) {
                doctorData.clear();
                // more is updated only on success, so after a failed result the load-more check
                // below reuses the previous value.
                more = result.more;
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
            // Load more is switched off when the server reports no more rows and on again when
            // a later response has more.
            if (more <= 0) {
                lv_mydoctor_list.setPullLoadEnable(false);
            } else {
                lv_mydoctor_list.setPullLoadEnable(true);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Loading indicators are stopped on a network error as well.
            lv_mydoctor_list.stopLoadMore();
            lv_mydoctor_list.stopRefresh();
            showFailureNotify(R.string.network_error);

        }
    }
}
