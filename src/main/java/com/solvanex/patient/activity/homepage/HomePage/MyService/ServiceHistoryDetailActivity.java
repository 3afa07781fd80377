/*
 * Shows one service record: the "serviceID" intent extra picks the record, the shared BaseVolley
 * instance fetches its detail, and the response callback fills the profile, treatment, parameter,
 * device and feedback labels. Three fields of the reply (patient_info, para_info, device_info) are
 * JSON strings that are parsed into their own objects before display. The callback writes into the
 * TextViews bound in findIDs, so those must be found before a reply arrives. The back image and
 * the consult button share one click handler.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.Oranger;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.AccessUser;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.DeviceInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.Para_info;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.PatientInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceDetailData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;

public class ServiceHistoryDetailActivity extends BaseActivity {
    /**
     * Display targets for the record; each is bound in findIDs and written only from the response
     * callback.
     */
    private TextView title,tv_name,tv_sex,tv_birthday,tv_age,tv_mobile,tv_heighvalue,tv_weightvalue,tv_tizhivalue
            ,tv_starttreattime,tv_IPAPvalue,tv_EPAPvalue
            ,tv_maxpressvalue,tv_minpressvalue,tv_maxPSvalue,tv_minPSvalue
            ,tv_monitor_device_model,tv_monitor_device_num,tv_ventilato_brand,tv_ventilator_model,tv_ventilator_num,tv_humidifier_num,tv_use_type,tv_mask_brand,tv_mask_style,tv_mask_model,tv_mask_size
            ,tv_ventilation_mode,tv_temp_control,tv_humidity_control
            ,tv_feedback,tv_tiaozheng,tv_other;
    private Button bt_zixun;
    private BaseVolley volley;
    /**
     * These start as empty instances and are replaced by parsed data, so a section whose JSON is
     * blank leaves the matching field at its default object.
     */
    private ServiceDetailData serviceDetailData=new ServiceDetailData();
    private AccessUser accessUser=new AccessUser();
    private PatientInfo patientInfo=new PatientInfo();
    private DeviceInfo deviceInfo=new DeviceInfo();
    private Para_info para_info=new Para_info();
    private int id;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_servicehistorydetail);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title=findViewById(R.id.bar_title);
        title.setText("服务记录");
        tv_name=findViewById(R.id.tv_name);
        tv_sex=findViewById(R.id.tv_sex);
        tv_birthday=findViewById(R.id.tv_birthday);
        tv_age=findViewById(R.id.tv_age);
        tv_mobile=findViewById(R.id.tv_mobile);
        tv_heighvalue=findViewById(R.id.tv_heighvalue);
        tv_weightvalue=findViewById(R.id.tv_weightvalue);
        tv_tizhivalue=findViewById(R.id.tv_tizhivalue);
        tv_starttreattime=findViewById(R.id.tv_starttreattime);
        tv_IPAPvalue=findViewById(R.id.tv_IPAPvalue);
        tv_EPAPvalue=findViewById(R.id.tv_EPAPvalue);
        tv_maxpressvalue=findViewById(R.id.tv_maxpressvalue);
        tv_minpressvalue=findViewById(R.id.tv_minpressvalue);
        tv_maxPSvalue=findViewById(R.id.tv_maxPSvalue);
        tv_minPSvalue=findViewById(R.id.tv_minPSvalue);
        tv_monitor_device_model=findViewById(R.id.tv_monitor_device_model);
        tv_monitor_device_num=findViewById(R.id.tv_monitor_device_num);
        tv_ventilato_brand=findViewById(R.id.tv_ventilato_brand);
        tv_ventilator_model=findViewById(R.id.tv_ventilator_model);
        tv_ventilator_num=findViewById(R.id.tv_ventilator_num);
        tv_humidifier_num=findViewById(R.id.tv_humidifier_num);
        tv_use_type=findViewById(R.id.tv_use_type);
        tv_mask_brand=findViewById(R.id.tv_mask_brand);
        tv_mask_model=findViewById(R.id.tv_mask_model);
        tv_mask_style=findViewById(R.id.tv_mask_style);
        tv_mask_size=findViewById(R.id.tv_mask_size);
        tv_ventilation_mode=findViewById(R.id.tv_ventilation_mode);
        tv_temp_control=findViewById(R.id.tv_temp_control);
        tv_humidity_control=findViewById(R.id.tv_humidity_control);
        tv_feedback=findViewById(R.id.tv_feedback);
        tv_tiaozheng=findViewById(R.id.tv_tiaozheng);
        tv_other=findViewById(R.id.tv_other);
        bt_zixun=findViewById(R.id.bt_zixun);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // A missing extra gives 0, and the request is still sent with id 0.
        id= intent.getIntExtra("serviceID",0);
        volley=BaseVolley.getInstance(this);
        // Starts the network request; the labels stay at their layout text until the callback
        // runs.
        getDeatilData();
    }

    @Override
    public void setListener() {
        bt_zixun.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the back image, registered in findIDs, and the consult button, registered in
        // setListener, are dispatched here by view id.
        switch (v.getId()) {
            case R.id.bt_zixun:
                // Calls GoChat on the Oranger singleton, leaving this screen open.
                Oranger.getInstance().GoChat();
                break;
            case R.id.bar_left_image:
                finish();
                break;

        }
    }

    /**
     * Requests the detail for id and maps each part of the reply onto the labels; nothing is shown
     * unless the call succeeds with data.
     */
    private void getDeatilData(){
        volley.getServiceHistoryDetail(id,new BaseVolley.ResponseListener<ServiceDetailData>(){


            @Override
            public void onResponse(Result<ServiceDetailData> response) {
                // On failure or a null payload nothing is written and every label keeps its layout
                // text.
                if (response.isSuccess()&&response.data!=null){
                    serviceDetailData =response.data;
                    accessUser=serviceDetailData.accessUser;
                    if (accessUser!=null) {
                        tv_name.setText(accessUser.uname);
                        // Only 1 maps to "男"; any other value, including 0, shows "女".
                        if (accessUser.sex == 1) {
                            tv_sex.setText("男");
                        } else {
                            tv_sex.setText("女");
                        }
                        tv_birthday.setText(accessUser.birthday);
                        // The concatenation turns age into a String so the text overload of
                        // setText is used.
                        tv_age.setText(accessUser.age+"");
                        tv_mobile.setText(accessUser.mobile);
                        // Units are appended to the raw value, e.g. height 170 shows "170cm".
                        tv_heighvalue.setText(accessUser.height + "cm");
                        tv_weightvalue.setText(accessUser.weight + "kg");
                        tv_tizhivalue.setText(accessUser.bmi);
                        // patient_info is a JSON string nested in the record and is parsed only
                        // when it has non-blank content.
                        if (StringUtils.isNotEmptyWithTrim(accessUser.patient_info)){
                            patientInfo= JsonUtils.fromJson(accessUser.patient_info,PatientInfo.class);
                            // The start time is shown only when s_time is non-blank, after
                            // DateUtils converts it for display.
                            if(StringUtils.isNotEmptyWithTrim(patientInfo.s_time)){
                                tv_starttreattime.setText(DateUtils.LongstringtoDataString(patientInfo.s_time));
                            }
                        }
                    }

                        // Pressure labels are set only when para_info is non-blank; otherwise they
                        // keep their layout text.
                        if (StringUtils.isNotEmptyWithTrim(serviceDetailData.para_info)){
                            para_info = JsonUtils.fromJson(serviceDetailData.para_info,Para_info.class);
                        // Each value gets " cmH2O" appended, e.g. an IPAPmax of 12 shows "12
                        // cmH2O".
                        tv_IPAPvalue.setText(para_info.IPAPmax+" cmH2O");
                        tv_EPAPvalue.setText(para_info.EPAPmin+" cmH2O");
                        tv_maxpressvalue.setText(para_info.greatest_pressure+" cmH2O");
                        tv_minpressvalue.setText(para_info.minimum_pressure+" cmH2O");
                        tv_maxPSvalue.setText(para_info.ps_max+" cmH2O");
                        tv_minPSvalue.setText(para_info.ps_min+" cmH2O");

                        }
                        // The device section is filled only when device_info is non-blank.
                        if (StringUtils.isNotEmptyWithTrim(serviceDetailData.device_info)){
                            deviceInfo=JsonUtils.fromJson(serviceDetailData.device_info,DeviceInfo.class);
                        // The stored model and use_type values are passed to DeviceInfo helpers
                        // that return the text to show.
                        tv_monitor_device_model.setText(deviceInfo.GetDeviceModel(deviceInfo.monitor_device_model));
                        tv_monitor_device_num.setText(deviceInfo.monitor_device_num);
                        tv_ventilato_brand.setText(deviceInfo.ventilato_brand);
                        tv_ventilator_model.setText(deviceInfo.ventilator_model);
                        tv_ventilator_num.setText(deviceInfo.ventilator_num);
                        tv_humidifier_num.setText(deviceInfo.humidifier_num);
                        tv_use_type.setText(deviceInfo.GetUseTypeString(deviceInfo.use_type));
                        tv_mask_brand.setText(deviceInfo.mask_brand);
                        tv_mask_model.setText(deviceInfo.mask_model);
                            // These read para_info, which is the object parsed above or, if
                            // para_info was blank, the empty default instance, so they still run
                            // inside the device block.
                            tv_ventilation_mode.setText(para_info.getVentilation_mode());
                            tv_temp_control.setText(para_info.temp_control);
                            tv_humidity_control.setText(para_info.humidity_control);
                            tv_mask_style.setText(deviceInfo.getMask_style());
                            tv_mask_size.setText(deviceInfo.getMask_size());

                        }
                            // Advice, adjustment and other notes are set whenever data is present,
                            // independent of the nested JSON sections.
                            tv_feedback.setText(serviceDetailData.advice);
                            tv_tiaozheng.setText(serviceDetailData.adjust);
                        tv_other.setText(serviceDetailData.others);
                }

            }

            // Errors are not handled, so the screen keeps its layout text.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

}
