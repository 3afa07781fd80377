/*
 * Shows one doctor's profile and lets the patient bind to or unbind from that doctor. The profile
 * arrives as a serialized DoctorData under the "doctorData" intent extra. The doctor's status
 * string drives the screen: it picks the label of tv_bind and decides whether the message button
 * shows. Clicking tv_bind reads that label back to choose between an add request and a confirmed
 * cancel request, and either one leaves this screen on success. The message and appointment
 * buttons open other screens with the doctor's uid and hospital name.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyDoctor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DoctorApi;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

public class MyDocotrDetail extends BaseActivity {
    private TextView bar_title;
    public TextView tv_mydoctor_name;
    public TextView tv_mydoctor_department;
    public TextView tv_mydoctor_title;
    public TextView tv_mydoctor_hospital;
    public TextView tv_mydoctor_specialityList;
    public TextView tv_bind;
    private ImageView bar_left_image;
    /**
     * Set once in initData from the intent; later handlers read doctor_uid, hospital_name or
     * order_id from it.
     */
    private DoctorData doctorData;
    private DoctorApi mApi = new DoctorApi(this);
    private User user;
    public TextView tv_sendmes;//发消息
    public TextView tv_write_zixun;
    public TextView tv_yuyue_jiuzhen;
    /**
     * Made visible only when doctorData.content is null or empty, and hidden otherwise.
     */
    private TextView buttonTopText;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_mydoctor_detail_new);
    }

    @Override
    public void findIDs() {
        bar_title = (TextView) findViewById(R.id.bar_title);
        tv_mydoctor_name = (TextView) findViewById(R.id.tv_mydoctor_name);
        tv_mydoctor_department = (TextView) findViewById(R.id.tv_mydoctor_department);
        tv_mydoctor_title = (TextView) findViewById(R.id.tv_mydoctor_title);
        tv_mydoctor_hospital = (TextView) findViewById(R.id.tv_mydoctor_hospital);
        tv_mydoctor_specialityList = (TextView) findViewById(R.id.tv_mydoctor_specialityList);
        tv_bind = (TextView) findViewById(R.id.tv_bind);
        tv_sendmes = (TextView) findViewById(R.id.tv_sendmes);
        tv_yuyue_jiuzhen = (TextView) findViewById(R.id.tv_yuyue_jiuzhen);
        HeaderView = (ImageView) findViewById(R.id.iv_mydoctor_img);
        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
        buttonTopText = (TextView) findViewById(R.id.button_top_id);
    }

    private ImageView HeaderView;

    @Override
    public void initData() {
        // Fills the views bound in findIDs, so those must be found first. It requires the
        // "doctorData" extra: without it doctorData is null and the first dereference throws.
        user = Preferences.getUserInfo();
        doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        bar_title.setText(doctorData.doctor_name);
        tv_mydoctor_name.setText(doctorData.doctor_name);
        tv_mydoctor_title.setText(doctorData.grade);
        tv_mydoctor_hospital.setText(doctorData.hospital_name);
        tv_mydoctor_specialityList.setText(doctorData.content);

        if (doctorData.content == null || doctorData.content.equals("")) {
            buttonTopText.setVisibility(View.VISIBLE);
        } else {
            buttonTopText.setVisibility(View.GONE);
        }
        // A blank status falls back to "添加". A non-blank status outside "0" to "4" gets null from
        // setLookReportText, so the label reads empty and a click matches neither branch of
        // AddSever.
        if (StringUtils.isNotEmptyWithTrim(doctorData.status)) {
            tv_bind.setText(setLookReportText(doctorData.status));
        } else {
            tv_bind.setText("添加");
        }
        // Only a non-blank status touches the message button; otherwise it keeps the visibility
        // set in the layout.
        if (StringUtils.isNotEmptyWithTrim(doctorData.status)) {
            setSendText(doctorData.status);
        }
        // The avatar path goes through Utils.getContainsIpUrl before Glide loads it as a circle; a
        // null path leaves the image view as the layout set it.
        if (doctorData.avatar != null) {
            GlideLoadUtils.getInstance().glideCircleLoad(this, Utils.getContainsIpUrl(doctorData.avatar), HeaderView);
        }
    }

    @Override
    public void setListener() {
        bar_left_image.setOnClickListener(this);
        tv_bind.setOnClickListener(this);
        tv_sendmes.setOnClickListener(this);
        tv_yuyue_jiuzhen.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            // A message to the doctor is a text consultation: his slots open to be booked.
            case R.id.tv_sendmes:
                openWithDoctor(MyDocotrTuWenYuYueList.class);
                break;
            case R.id.tv_yuyue_jiuzhen:
                openWithDoctor(MyDocotrYuYue.class);
                break;
            case R.id.tv_bind:
                // The label on screen, not the status, decides the action, so AddSever's strings
                // must stay in step with setLookReportText.
                AddSever(tv_bind.getText().toString());
                break;
        }
    }

    /** Opens the screen with the doctor_uid and hospital_name that it reads. */
    private void openWithDoctor(Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("doctor_uid", doctorData.doctor_uid);
        intent.putExtra("hospital_name", doctorData.hospital_name);
        startActivity(intent);
    }

    /**
     * "添加" sends setDoctorService at once, "取消" or "解绑" first asks for confirmation and then
     * cancels by order_id, and any other text is ignored. Example: status "1" labels the button
     * "解绑", which opens a dialog titled "解绑".
     */
    private void AddSever(String string) {
        if (string.equals("添加")) {
            mApi.setDoctorService(doctorData.doctor_uid, new BaseVolley.ResponseListener<Void>() {
                @Override
                public void onResponse(Result<Void> result) {
                    if (result.isSuccess()) {
                        Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                        // On success the app goes to MainActivity and finishes this screen; a
                        // failed result or a network error leaves the screen as it is.
                        startActivity(new Intent(context, MainActivity.class));
                        finish();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else if (string.equals("取消") || string.equals("解绑")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(string);
            builder.setMessage("确定取消绑定该医生");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unbinding sends the order_id carried in doctorData, not the doctor uid.
                    CancelBindDoctor(doctorData.order_id);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Here the result is null-checked before isSuccess. On success the patient is sent to
     * MyDocotrCity and this screen finishes.
     */
    private void CancelBindDoctor(String order_id) {
        mApi.cancelService(order_id, new BaseVolley.ResponseListener<Void>() {
            @Override
            public void onResponse(Result<Void> result) {
                if (result != null && result.isSuccess()) {
                    Toast.makeText(context, "解绑成功", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, MyDocotrCity.class));
                    finish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }


    /**
     * Maps status to the bind label: "0" gives "取消", "1" gives "解绑", "2", "3" and "4" give "添加",
     * and any other value gives null.
     */
    private String setLookReportText(String type) {
        switch (type) {
            case "0":
                return "取消";
            case "1":
                return "解绑";
            case "2":
            case "3":
            case "4":
                return "添加";
            default:
                return null;
        }

    }


    /**
     * Shows the message button only for status "1". "0", "2", "3" and "4" hide it, and any other
     * value leaves its visibility unchanged.
     */
    private void setSendText(String type) {
        switch (type) {
            case "0":
                tv_sendmes.setVisibility(View.GONE);
                break;
            case "1":
                tv_sendmes.setVisibility(View.VISIBLE);
                break;
            case "2":
                tv_sendmes.setVisibility(View.GONE);
                break;
            case "3":
                tv_sendmes.setVisibility(View.GONE);
                break;
            case "4":
                tv_sendmes.setVisibility(View.GONE);
                break;
        }

    }


}
