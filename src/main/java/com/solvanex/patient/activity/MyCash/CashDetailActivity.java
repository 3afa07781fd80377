/*
 * Shows one deposit order. The intent's order_code and order_id go to CashApi.getMyOrderDetail,
 * and the success callback copies the returned OrderDetail fields into the text views and the
 * device image. The callback writes into views bound in findIDs, so those fields must be set
 * before a response arrives. Status codes become display text through getPay_status, and a failed
 * response leaves the screen as laid out. A refund-notice dialog can also be opened and sized to
 * the screen.
 */
package com.solvanex.patient.activity.MyCash;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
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

public class CashDetailActivity extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;
    private CashApi api;
    private ImageView iv_device;
    private TextView tv_devicename, tv_devicesn, tv_paystatus, tv_paytime, tv_orderprice, tv_devicetype, tv_devicebleid;
    private TextView tv_payname, tv_orderid;
    /**
     * Created only inside ShowTuiKuanTiShiDialog and null until then.
     */
    MyPayTuiKuanDialog myPayTuiKuanDialog = null;
    /**
     * Read from the launching intent in initData. Either may be null if the extra is absent, and
     * both are passed to the detail request as they are.
     */
    private String order_code, order_id;
    /**
     * On each successful response this is replaced by the server's detail object. The empty
     * instance from initData only holds the place until then.
     */
    private OrderDetail orderDetail;


    @Override
    public void setContentView() {
        setContentView(R.layout.cashdetail);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        iv_device = (ImageView) findViewById(R.id.iv_device);
        tv_devicename = (TextView) findViewById(R.id.tv_devicename);
        tv_devicesn = (TextView) findViewById(R.id.tv_devicesn);
        tv_paystatus = (TextView) findViewById(R.id.tv_paystatus);
        tv_paytime = (TextView) findViewById(R.id.tv_paytime);
        tv_orderprice = (TextView) findViewById(R.id.tv_orderprice);
        tv_devicetype = (TextView) findViewById(R.id.tv_devicetype);
        tv_devicebleid = (TextView) findViewById(R.id.tv_devicebleid);
        tv_payname = (TextView) findViewById(R.id.tv_payname);
        tv_orderid = (TextView) findViewById(R.id.tv_orderid);
        barLeftImage.setVisibility(View.VISIBLE);

    }

    @Override
    public void initData() {
        title.setText("押金");
        order_code = getIntent().getStringExtra("order_code");
        order_id = getIntent().getStringExtra("order_id");

        orderDetail = new OrderDetail();
        api = new CashApi(this);
        // The result comes back through the listener, so the views are filled only when onResponse
        // reports success.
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

    //退款提示的弹框
    private void ShowTuiKuanTiShiDialog() {
        // show() runs before the window attributes are read and changed, so the new size applies
        // to the shown dialog. ColorDrawable(0) is a fully transparent colour, so only the
        // layout's own background is drawn.
        myPayTuiKuanDialog = new MyPayTuiKuanDialog(context);
        myPayTuiKuanDialog.show();
        myPayTuiKuanDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display display = getWindowManager().getDefaultDisplay();
        int h = display.getHeight();
        int w = display.getWidth(); // 把屏幕分成10分，取其中的8份
        WindowManager.LayoutParams params = myPayTuiKuanDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // Example: on a 1080x1920 display the dialog becomes 864 wide (0.8 of the width) and 1344
        // tall (0.7 of the height).
        params.width = (int) (w * 0.8);
        params.height = (int) (h * 0.7);
        myPayTuiKuanDialog.getWindow().setAttributes(params); // 设置生效
    }

    ;


    public void getCashDetail() {
        api.getMyOrderDetail(order_code, order_id, new BaseVolley.ResponseListener<OrderMainDetail>() {

            @Override
            public void onResponse(Result<OrderMainDetail> result) {
                // Only a success result is applied, and result.data.detail is read without a null
                // check.
                if (result.isSuccess()) {
                    orderDetail = result.data.detail;

                    // The image path goes through Utils.getContainsIpUrl before Glide loads it
                    // into iv_device. context is cast to Activity for the loader.
                    GlideLoadUtils.getInstance().glideLoad((Activity) context, Utils.getContainsIpUrl(orderDetail.imgurl), iv_device);
                    tv_devicename.setText(orderDetail.device_type_name);
                    tv_devicesn.setText(orderDetail.device_sn);
                    // ctime is a timestamp, and DateUtils.stampToDate formats it for display.
                    tv_paytime.setText(DateUtils.stampToDate(orderDetail.ctime));
                    tv_paystatus.setText(getPay_status(orderDetail.pay_status));
                    tv_orderprice.setText(getPay_status(orderDetail.rentalprice));
                    // Device type id "1" shows a fixed model label. Any other id falls back to the
                    // type name passed through getPay_status, which returns it unchanged unless it
                    // equals one of the codes "0" to "3".
                    if ("1".equals(orderDetail.device_type_id)) {
                        tv_devicetype.setText("CMS50F");
                    } else {
                        tv_devicetype.setText(getPay_status(orderDetail.device_type_name));
                    }

                    tv_devicebleid.setText(orderDetail.device_id);
                    tv_payname.setText(orderDetail.pay_name);
                    tv_orderid.setText(orderDetail.order_id);
                }

            }

            // Errors are ignored, so the views keep their layout defaults.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Maps pay status codes to text. "0" and "1" both give the awaiting-payment text, "2" gives
     * payment success and "3" gives cancelled. Any other value, null included, is returned
     * unchanged: for example "7" stays "7".
     */
    public String getPay_status(String status) {

        if ("0".equals(status)) {
            return "订单待付款";
        }
        if ("1".equals(status)) {
            return "订单待付款";
        }
        if ("2".equals(status)) {
            return "订单支付成功";
        }
        if ("3".equals(status)) {
            return "订单已取消";
        }
        return status;

    }
}
