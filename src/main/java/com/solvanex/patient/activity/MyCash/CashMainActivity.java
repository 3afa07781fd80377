/*
 * Lists the user's deposit devices and shows the device count and the total deposit amount.
 * initData starts two independent CashApi requests. One fills the shared cashDevLists, which the
 * adapter displays; the other sets the count and amount texts. Tapping a row opens
 * SaoMaMainActivity for that row's device type, the detail button opens PayDetailMainActivity, and
 * the back image closes the screen. Failed requests are ignored.
 */
package com.solvanex.patient.activity.MyCash;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.Adapter.CashMainListAdapter;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.CashDevList;
import com.solvanex.patient.activity.MyCash.CashData.Deviceequ;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;
import java.util.List;

public class CashMainActivity extends BaseActivity implements CashMainListAdapter.OnItemClickListener {

    private TextView title;
    private ImageView barLeftImage;
    private CashMainListAdapter adapter;
    private RecyclerView devicelist;
    private CashApi cashDevListApi;
    /**
     * GetDevList appends fetched items here, and the adapter is built on this same list instance,
     * so notifyDataSetChanged is enough to show new rows. onItemClick reads from it by position.
     */
    private List<CashDevList> cashDevLists;

    private TextView tv_devicenum, tv_allprice, barRightText;

    private Button bt_checkdetail;


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_cashmain);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        tv_devicenum = (TextView) findViewById(R.id.tv_devicenum);
        tv_allprice = (TextView) findViewById(R.id.tv_allprice);
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        devicelist = (RecyclerView) findViewById(R.id.swipe_target);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        devicelist.setLayoutManager(layoutManager);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setVisibility(View.VISIBLE);
        barRightText = (TextView) findViewById(R.id.bar_right_text);

        bt_checkdetail=(Button) findViewById(R.id.bt_checkdetail);

        barRightText.setVisibility(View.VISIBLE);

    }

    @Override
    public void initData() {
        title.setText("押金");
        barRightText.setText("客服");
        cashDevListApi = new CashApi(this);
        // Both requests start before the list and adapter are created below. GetDevList's callback
        // uses cashDevLists and adapter, so both must exist by the time its response is delivered.
        GetDevList();
        GetDevNum();
        cashDevLists = new ArrayList<>();
        adapter = new CashMainListAdapter(this, cashDevLists);
        devicelist.setAdapter(adapter);
        adapter.setOnItemClickListener(this);


    }


    @Override
    public void setListener() {
        barLeftImage.setOnClickListener(this);
        bt_checkdetail.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bar_left_image:
                finish();
                break;

            // Opens the payment detail screen with no extras.
            case R.id.bt_checkdetail:
                Intent intent=new Intent(this,PayDetailMainActivity.class);
                startActivity(intent);

                break;



        }
    }


    //获取设备的数量
    private void GetDevNum() {
        cashDevListApi.getMyCashDevNumber(
                new BaseVolley.ResponseListener<Deviceequ>() {

                    @Override
                    public void onResponse(Result<Deviceequ> result) {
                        if (result.isSuccess()) {
                            tv_devicenum.setText(result.data.getCount());
                            // The amount is prefixed with a yuan sign: an allamount of "300" is
                            // shown as "¥ 300".
                            tv_allprice.setText("¥ " + result.data.allamount);

                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    //获取设备列表
    private void GetDevList() {
        cashDevListApi.getMyCashDevList(
                new BaseVolley.ResponseListener<CashDevList[]>() {

                    @Override
                    public void onResponse(Result<CashDevList[]> result) {
                        if (result.isSuccess()) {
                            // Items are appended rather than replacing the list, so each
                            // successful call adds every returned device to the end of
                            // cashDevLists.
                            for (int i = 0; i < result.data.length; i++) {
                                cashDevLists.add(result.data[i]);
                            }
                            // A single full refresh after the loop covers all added rows.
                            adapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    @Override
    public void onItemClick(View view, int postion) {
        Intent intent = new Intent(this, SaoMaMainActivity.class);
        intent.putExtra("device_type_id", cashDevLists.get(postion).device_type_id);
        intent.putExtra("device_code", cashDevLists.get(postion).device_type_name);
        startActivity(intent);
    }
}
