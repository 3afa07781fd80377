/*
 * Shows a list of device records fetched through CashApi, filtered by one of three tabs. initData
 * builds an empty list and its adapter and requests type "0". Each tab click highlights that tab,
 * turns the other two black and requests another type. A successful response replaces the contents
 * of the one shared datalist in place and tells the adapter to redraw. findIDs must run before
 * initData and setListener, because both use the views it looks up.
 */
package com.solvanex.patient.activity.MyCash;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.Adapter.DevicedetaillistAdapter;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.CashpatMainplist;
import com.solvanex.patient.activity.MyCash.CashData.Cashpatplist;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;
import java.util.List;

public class PayDetailMainActivity extends BaseActivity {

    private TextView title, tv_allwatch, tv_waitingwatch, tv_waitingpay;
    private RecyclerView recyclerView;
    private ImageView barLeftImage;
    /**
     * The adapter holds this same list instance, so responses must clear and refill it rather than
     * assign a new list, or the adapter would keep showing the old rows.
     */
    private List<Cashpatplist> datalist;
    private DevicedetaillistAdapter adapter;
    private CashApi api;
    private CashpatMainplist data;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_paydetailmain);
    }

    @Override
    public void findIDs() {
        this.title = findViewById(R.id.bar_title);
        this.tv_allwatch = findViewById(R.id.tv_allwatch);
        this.tv_waitingwatch = findViewById(R.id.tv_waitingwatch);
        this.tv_waitingpay = findViewById(R.id.tv_waitingpay);
        this.tv_waitingwatch = findViewById(R.id.tv_waitingwatch);
        this.tv_waitingpay = findViewById(R.id.tv_waitingpay);
        this.recyclerView = findViewById(R.id.swipe_target);
        this.barLeftImage = findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);

    }

    @Override
    public void initData() {
        title.setText("押金");
        // The first highlighted tab matches the "0" request made a few lines below.
        tv_allwatch.setTextColor(getResources().getColor(R.color.main_color));
        api = new CashApi(this);
        data = new CashpatMainplist();
        datalist = new ArrayList<>();
        // The request is sent before the adapter is built, and its callback calls
        // adapter.notifyDataSetChanged, so adapter must be assigned before any response is
        // handled.
        getDeviceList("0");
        // The adapter gets the activity twice (as context and as a second argument) plus the
        // shared datalist reference.
        this.adapter = new DevicedetaillistAdapter(PayDetailMainActivity.this, datalist, PayDetailMainActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setListener() {
        this.barLeftImage.setOnClickListener(this);
        this.tv_allwatch.setOnClickListener(this);
        this.tv_waitingwatch.setOnClickListener(this);
        this.tv_waitingpay.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tab case sets its own text to main_color and the other two to black, so one tab
        // appears selected at a time; the request order relative to recoloring does not matter
        // because the response arrives later.
        switch (view.getId()) {
            case R.id.bar_left_image:

                finish();
                break;

            case R.id.tv_allwatch://全部

                // The all tab asks for type "0", tv_waitingwatch for "1" and tv_waitingpay for
                // "2".
                getDeviceList("0");
                tv_allwatch.setTextColor(getResources().getColor(R.color.main_color));
                tv_waitingwatch.setTextColor(getResources().getColor(R.color.black));
                tv_waitingpay.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.tv_waitingpay:
                tv_waitingpay.setTextColor(getResources().getColor(R.color.main_color));
                tv_waitingwatch.setTextColor(getResources().getColor(R.color.black));
                tv_allwatch.setTextColor(getResources().getColor(R.color.black));
                getDeviceList("2");
                break;
            case R.id.tv_waitingwatch:
                tv_waitingwatch.setTextColor(getResources().getColor(R.color.main_color));
                tv_allwatch.setTextColor(getResources().getColor(R.color.black));
                tv_waitingpay.setTextColor(getResources().getColor(R.color.black));
                getDeviceList("1");
                break;

        }
    }

    /**
     * 按类型获取设备列表（第一页，20条），并刷新列表
     * @param type 查询类型
     */
    public void getDeviceList(String type) {

        // Start "0" and size "20" are fixed, so only the first 20 records of the chosen type are
        // ever loaded; there is no further paging.
        api.getMyDevList(type, "0", "20", new BaseVolley.ResponseListener<CashpatMainplist>() {
            @Override
            public void onResponse(Result<CashpatMainplist> result) {
                if (result.isSuccess()) {
                    // Clearing first makes a tab switch replace the rows instead of appending. An
                    // empty plist leaves an empty list, and on success plist must be non-null for
                    // the loop to run.
                    datalist.clear();
                    for (int i = 0; i < result.data.plist.length; i++) {

                        datalist.add(result.data.plist[i]);
                    }


                    // A full refresh, since the whole list may have changed.
                    adapter.notifyDataSetChanged();


                }
            }

            // A failure leaves the previous rows shown, while the tab highlight has already moved
            // to the clicked tab.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }
}
