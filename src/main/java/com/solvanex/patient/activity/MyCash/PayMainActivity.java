/*
 * Takes a scanned device serial plus device code and type id from the launching intent, fetches
 * that device's deposit details and lets the user pay through a dialog. getData fills
 * addDeviceData, whose rentalprice is shown on screen and later in the dialog. Topay sends
 * addDeviceData's id, serial, type id and price to genorder and copies the returned signed fields
 * into a WeChat PayReq. Payment therefore depends on getData having succeeded first. Until it
 * succeeds, addDeviceData is the empty instance made in initData, and if the request fails the pay
 * button is disabled.
 */
package com.solvanex.patient.activity.MyCash;

import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.AddDeviceData;
import com.solvanex.patient.activity.MyCash.CashData.Cashgenorder;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class PayMainActivity extends BaseActivity {
    private TextView title;
    private ImageView barLeftImage;
    private TextView barRightText;
    private TextView tv_paydialog;
    private TextView tv_devicesn;
    /**
     * Serial from the intent, shown both on the screen and in the payment dialog.
     */
    private String device_sn;
    private TextView tv_deviceprice;
    private String device_code, device_type_id;
    /**
     * Replaced wholesale by the getData response; Topay reads all its order fields from here.
     */
    public AddDeviceData addDeviceData;
    private CashApi cashApi;
    /**
     * Kept as a field so the dialog listener can dismiss it; each showDialog call replaces it with
     * a new dialog.
     */
    MyPayDialog dialog=null;



    @Override
    public void setContentView() {
        setContentView(R.layout.activity_paymain);
    }

    @Override
    public void findIDs() {
        this.title = findViewById(R.id.bar_title);
        this.barLeftImage = findViewById(R.id.bar_left_image);
        this.barLeftImage.setVisibility(View.VISIBLE);
        this.barRightText = findViewById(R.id.bar_right_text);
        this.barRightText.setVisibility(View.VISIBLE);
        this.tv_paydialog = findViewById(R.id.tv_paydialog);
        this.tv_devicesn = findViewById(R.id.tv_devicesn);
        this.tv_deviceprice = findViewById(R.id.tv_deviceprice);

    }

    @Override
    public void initData() {
        // These extra keys match the ones SaoMaMainActivity puts when it starts this screen after
        // a scan.
        device_code = getIntent().getStringExtra("device_code");
        device_type_id = getIntent().getStringExtra("device_type_id");
        device_sn = getIntent().getStringExtra("device_sn");
        this.title.setText("押金");
        this.barRightText.setText("客服");
        tv_devicesn.setText(device_sn);

        cashApi = new CashApi(this);
        addDeviceData = new AddDeviceData();
        cashgenorder = new Cashgenorder();
        // Called last, after cashApi and addDeviceData exist, because the callback writes
        // addDeviceData and tv_deviceprice.
        getData();

    }

    @Override
    public void setListener() {
        this.barLeftImage.setOnClickListener(this);
        this.tv_paydialog.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_left_image:

                finish();
                break;

            case R.id.tv_paydialog:


                showDialog();
                break;
        }

    }


    public void showDialog() {
         // Cancel dismisses the dialog, the two payment radio buttons only show a toast, and the
         // confirm button starts the order request.
         dialog = new MyPayDialog(context, new MyPayDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rb_alipay:

                        Toast.makeText(context, "支付宝", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.rb_weixinpay:
                        Toast.makeText(context, "微信", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.tv_suretopay:

                        Topay();


                        break;


                }


            }
        });


        // The dialog is shown before its window and views are touched; a Dialog that sets its
        // layout in onCreate has those views only after show().
        dialog.show();
        // Color 0 is fully transparent, so only the dialog layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) dialog.findViewById(R.id.tv_device_sn)).setText(device_sn);
        ((TextView) dialog.findViewById(R.id.tv_deviceprice)).setText(addDeviceData.rentalprice);

        // Display pixel size, e.g. a 1080x1920 screen gives a dialog of 864 wide and 1728 high
        // after the 0.8 and 0.9 factors below.
        Display d = PayMainActivity.this.getWindowManager().getDefaultDisplay();
        int height = d.getHeight(); // 屏幕高
        int width = d.getWidth(); // 屏幕宽
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = (int) (width * 0.8); // 宽度设置为屏幕的0.8
        p.height = (int) (height * 0.9);

        // The changed attributes only take effect once written back to the window.
        dialog.getWindow().setAttributes(p);


    }

    private Cashgenorder cashgenorder;

    /**
     * 支付生成订单，并调起微信支付
     */
    private void Topay() {
        // Every order field comes from addDeviceData, so before getData succeeds these are the
        // empty instance's values; "1009" is passed as-is.
        cashApi.genorder(addDeviceData.device_id, addDeviceData.device_sn, addDeviceData.device_type_id, addDeviceData.rentalprice, "1009", new BaseVolley.ResponseListener<Cashgenorder>() {
            @Override
            public void onResponse(Result<Cashgenorder> result) {
                if (result.isSuccess()) {
                    cashgenorder = result.data;
                    // The same app id is used to create the API object and to register it before
                    // sendReq.
                    IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    PayReq req = new PayReq();

                    // Fields are copied one to one from the server response; the server-built sign
                    // covers these values, so none may be altered.
                    req.appId = cashgenorder.appid;
                    req.nonceStr = cashgenorder.noncestr;
                    req.packageValue = cashgenorder.packageValue;
                    req.partnerId = cashgenorder.partnerid;
                    req.prepayId = cashgenorder.prepayid;
                    req.timeStamp = cashgenorder.timestamp;
                    req.sign = cashgenorder.sign;


                    // Hands the request to the WeChat app; the payment outcome does not come back
                    // through this listener.
                    api.sendReq(req);
                }
            }

            // An order failure is ignored, and the dialog stays open with no message.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * 获取支付信息
     */
    public void getData() {

        cashApi.getAddDevice(device_sn, device_code, device_type_id, new BaseVolley.ResponseListener<AddDeviceData>() {
            @Override
            public void onResponse(Result<AddDeviceData> result) {
                if (result.isSuccess()) {
                    addDeviceData = result.data;
                    // The price string is shown exactly as returned and is also read later by
                    // showDialog.
                    tv_deviceprice.setText(result.data.rentalprice);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Disabling tv_paydialog prevents opening the dialog and paying with the empty
                // addDeviceData.
                tv_paydialog.setEnabled(false);
                Toast.makeText(context, "获取设备信息失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

}
