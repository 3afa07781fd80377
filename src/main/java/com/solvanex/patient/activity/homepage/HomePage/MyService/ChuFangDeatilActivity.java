/*
 * Shows the parameters of one service record. initData reads the record id from the "serviceID"
 * extra and requests the detail through BaseVolley. On a successful response, the para_info text
 * field is parsed from JSON into a Para_info object, and its values fill the nine value TextViews
 * found in findIDs. If the request fails, or the result is unsuccessful, or para_info is blank,
 * the views keep their layout text.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.Para_info;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceDetailData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;

public class ChuFangDeatilActivity extends BaseActivity {

    private TextView title;
    private BaseVolley volley;

    private TextView tv_ipapcalue,tv_epapvalue,tv_maxpressvalue,tv_minpressvalue,tv_tempvalue,tv_shiduvalue,tv_minpsvalue,tv_maxpsvalue,tv_tongqimoshi;
    private TextView tv_time;

    /**
     * This is the record id taken from the "serviceID" extra. It is 0 when the caller supplies no
     * extra, and it is sent to the server unchanged.
     */
    private int id;

    /**
     * Both fields start as empty objects and are replaced only when a successful response with
     * usable data arrives.
     */
    private ServiceDetailData serviceDetailData = new ServiceDetailData();
    private Para_info para_info = new Para_info();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_servicechufangdetail);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("处方详情");
        tv_ipapcalue = (TextView) findViewById(R.id.tv_ipapcalue);
        tv_epapvalue = (TextView) findViewById(R.id.tv_epapvalue);
        tv_maxpressvalue = (TextView) findViewById(R.id.tv_maxpressvalue);
        tv_minpressvalue = (TextView) findViewById(R.id.tv_minpressvalue);
        tv_tempvalue = (TextView) findViewById(R.id.tv_tempvalue);
        tv_shiduvalue = (TextView) findViewById(R.id.tv_shiduvalue);
        tv_minpsvalue = (TextView) findViewById(R.id.tv_minpsvalue);
        tv_maxpsvalue = (TextView) findViewById(R.id.tv_maxpsvalue);
        tv_tongqimoshi = (TextView) findViewById(R.id.tv_tongqimoshi);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        // The id must be read before getChuFangDetail runs, because the request uses it.
        id = getIntent().getIntExtra("serviceID",0);
        getChuFangDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            default:
                break;
        }
    }

    private void getChuFangDetail(){
        volley.getServiceHistoryDetail(id, new BaseVolley.ResponseListener<ServiceDetailData>() {
            @Override
            public void onResponse(Result<ServiceDetailData> result) {
                if(result.isSuccess() && result.data != null){
                    serviceDetailData = result.data;
                    // para_info arrives as a JSON string inside the detail, not as a nested
                    // object, so it is parsed here in a separate step. When the string is empty
                    // after trimming, no view is updated.
                    if(StringUtils.isNotEmptyWithTrim(serviceDetailData.para_info)){
                        para_info = JsonUtils.fromJson(serviceDetailData.para_info,Para_info.class);
                        // Each value is shown exactly as parsed. Only the ventilation mode is read
                        // through a getter on Para_info rather than a field.
                        tv_ipapcalue.setText(para_info.IPAPmax);
                        tv_epapvalue.setText(para_info.EPAPmin);
                        tv_maxpressvalue.setText(para_info.greatest_pressure);
                        tv_minpressvalue.setText(para_info.minimum_pressure);
                        tv_tempvalue.setText(para_info.temp_control);
                        tv_shiduvalue.setText(para_info.humidity_control);
                        tv_minpsvalue.setText(para_info.ps_min);
                        tv_maxpsvalue.setText(para_info.ps_max);
                        tv_tongqimoshi.setText(para_info.getVentilation_mode());
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
