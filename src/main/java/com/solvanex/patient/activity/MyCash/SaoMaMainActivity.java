/*
 * Deposit home screen showing the user's device count and total amount from getMyCashDevNumber,
 * with a link to the detail list and a barcode scan entry. Tapping the barcode image checks camera
 * permission and starts SaoMaActivity for a result. On RESULT_OK, the scanned string is forwarded
 * together with device_code and device_type_id, which this screen received in its own intent, to
 * PayMainActivity to pay for that device.
 */
package com.solvanex.patient.activity.MyCash;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;
import com.solvanex.patient.activity.MyCash.CashData.Deviceequ;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.PermissionUtils;

public class SaoMaMainActivity extends BaseActivity {
    private TextView title, barRightText;
    private ImageView barLeftImage;
    private ImageView iv_tiaoma;
    private Button bt_checkdetail;
    private TextView tv_devicenum;
    private TextView tv_allprice;
    private CashApi cashApi;
    /**
     * Not used here except to be passed on unchanged to PayMainActivity after a scan.
     */
    private String device_code, device_type_id;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_saomamain);
    }

    @Override
    public void findIDs() {
        this.iv_tiaoma = findViewById(R.id.iv_tiaoma);
        this.title = findViewById(R.id.bar_title);
        this.barLeftImage = findViewById(R.id.bar_left_image);
        this.barLeftImage.setVisibility(View.VISIBLE);
        this.barRightText = findViewById(R.id.bar_right_text);
        this.tv_devicenum = findViewById(R.id.tv_devicenum);
        this.tv_allprice = findViewById(R.id.tv_allprice);
        this.bt_checkdetail = findViewById(R.id.bt_checkdetails);
        barRightText.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        this.title.setText("押金");
        this.barRightText.setText("客服");
        device_code = getIntent().getStringExtra("device_code");
        device_type_id = getIntent().getStringExtra("device_type_id");
        cashApi = new CashApi(this);
        // Loaded once in initData, so the count and total are not refreshed when the user returns
        // from paying.
        GetDevNum();
    }

    @Override
    public void setListener() {
        this.barLeftImage.setOnClickListener(this);
        this.iv_tiaoma.setOnClickListener(this);
        this.bt_checkdetail.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_left_image:

                finish();
                break;
            case R.id.iv_tiaoma:


                // The scanner opens only when this check returns true; the 9 is passed as-is.
                if (PermissionUtils.isCameraPermission(SaoMaMainActivity.this, 9)) {

                    // onActivityResult does not check this request code 1, so any result returned
                    // with RESULT_OK is treated as a scan.
                    startActivityForResult(new Intent(SaoMaMainActivity.this, SaoMaActivity.class), 1);

                }


                break;
            case R.id.bt_checkdetails:

                startActivity(new Intent(SaoMaMainActivity.this, PayDetailMainActivity.class));
                break;

        }


    }


    private void GetDevNum() {
        cashApi.getMyCashDevNumber(new BaseVolley.ResponseListener<Deviceequ>() {
            @Override
            public void onResponse(Result<Deviceequ> result) {

                if (result.isSuccess()) {
                    tv_devicenum.setText(result.data.getCount());
                    // The amount is prefixed with a yen sign and a space, e.g. allamount "300"
                    // displays as "¥ 300".
                    tv_allprice.setText("¥ " + result.data.allamount);
                }
            }

            // On failure both fields keep whatever the layout shows by default.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    /**
     * Last scanned serial, set in onActivityResult before it is forwarded.
     */
    String device_sn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The scanner must return the "result_string" extra together with RESULT_OK; a
            // cancelled scan skips this block.
            device_sn = data.getExtras().getString("result_string");
            // The keys match the getStringExtra calls in PayMainActivity.initData.
            startActivity(new Intent(SaoMaMainActivity.this, PayMainActivity.class).putExtra("device_sn", device_sn).putExtra("device_code", device_code).putExtra("device_type_id", device_type_id));
        }
    }
}
