/*
 * Shows the refund state of one deposit order. It sends the intent's order_code and order_id to
 * the same CashApi.getMyOrderDetail request that CashDetailActivity uses, then fills the views
 * from the returned detail. Unlike that screen, it shows the payment time, the refund application
 * time and the refund order code. It also maps back_status rather than pay_status to text. A
 * failed request leaves the views as laid out.
 */
package com.solvanex.patient.activity.MyCash;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.OrderDetail;
import com.solvanex.patient.activity.MyCash.CashData.OrderMainDetail;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.Utils;

public class CashTuiKuanActivity extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;
    private CashApi api;
    private ImageView iv_device;
    private TextView tv_devicename, tv_devicesn, tv_paystatus, tv_paytime,tv_orderprice,sqctime,back_order_code;
    /**
     * Both come from the launching intent in initData and are passed on unchecked, so either may
     * be null.
     */
    private String order_code, order_id;
    /**
     * Set only when a successful response arrives.
     */
    private OrderDetail orderDetail;


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_cashtuikuan);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        tv_devicename = (TextView) findViewById(R.id.tv_devicename);
        tv_devicesn = (TextView) findViewById(R.id.tv_devicesn);
        tv_paystatus = (TextView) findViewById(R.id.tv_paystatus);
        tv_paytime = (TextView) findViewById(R.id.tv_paytime);
        tv_orderprice = (TextView) findViewById(R.id.tv_orderprice);
        sqctime=(TextView) findViewById(R.id.sqctime);
        back_order_code=(TextView) findViewById(R.id.back_order_code);
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        iv_device = (ImageView) findViewById(R.id.iv_device);
    }

    @Override
    public void initData() {
        title.setText("押金退款");
        order_code = getIntent().getStringExtra("order_code");
        order_id = getIntent().getStringExtra("order_id");
        api = new CashApi(this);
        getCashDetail();
    }


    @Override
    public void setListener() {
        barLeftImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
        }

    }


    public void getCashDetail() {
        api.getMyOrderDetail(order_code, order_id, new BaseVolley.ResponseListener<OrderMainDetail>() {

            @Override
            public void onResponse(Result<OrderMainDetail> result) {
                // Only a success result updates the views, and result.data.detail is read without
                // a null check.
                if (result.isSuccess()) {
                    orderDetail = result.data.detail;

                    GlideLoadUtils.getInstance().glideLoad((Activity) context, Utils.getContainsIpUrl(orderDetail.imgurl), iv_device);
                    tv_devicename.setText(orderDetail.device_type_name);
                    tv_devicesn.setText(orderDetail.device_sn);
                    // paytime and sqctime are both timestamps formatted by DateUtils.stampToDate,
                    // while rentalprice is shown as raw text.
                    tv_paytime.setText(DateUtils.stampToDate(orderDetail.paytime));
                    tv_paystatus.setText(getBack_status(orderDetail.back_status));
                    tv_orderprice.setText(orderDetail.rentalprice);
                    sqctime.setText(DateUtils.stampToDate(orderDetail.sqctime));
                    back_order_code.setText(orderDetail.back_order_code);


                }

            }

            // Errors are ignored, so the views keep their layout defaults.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Maps refund codes "1" to "6" to text: applied, store agreed, refunding, refunded, refused
     * and failed. Anything else, null included, comes back unchanged: for example "0" stays "0".
     */
    public String getBack_status(String status) {

        if ("1".equals(status)) {
            return "用户申请退款";
        }
        if ("2".equals(status)) {
            return "门店同意退款";
        }
        if ("3".equals(status)) {
            return "退款中";
        }
        if ("4".equals(status)) {
            return "退款成功";
        }

        if ("5".equals(status)) {
            return "拒绝退款";
        }
        if ("6".equals(status)) {
            return "退款失败";
        }
        return status;

    }
}
