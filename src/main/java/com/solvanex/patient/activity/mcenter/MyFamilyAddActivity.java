/*
 * Collects a nickname, an account and a password for a family member and submits them through
 * AddMyFamily when tv_add is tapped. getInfo reads and checks the three fields first, and getData
 * sends the request only if all of them are filled. On success the activity sets RESULT_OK and
 * closes.
 */
package com.solvanex.patient.activity.mcenter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.StringUtils;

public class MyFamilyAddActivity extends BaseActivity {
    private TextView title,tv_add;
    private ImageView barLeftImage;
    private EditText et_nickname,et_username,et_password;
    private String nickname,username,password;
    private BaseVolley baseVolley;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myfamilyadd);
    }

    @Override
    public void findIDs() {
        title=(TextView) findViewById(R.id.bar_title);
        title.setText("家人管理");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MyFamilyAddActivity.this.finish();
            }
        });
        et_password=(EditText)findViewById(R.id.et_password);
        et_nickname=(EditText)findViewById(R.id.et_nickname);
        et_username=(EditText)findViewById(R.id.et_username);
        tv_add=(TextView)findViewById(R.id.tv_add);
    }

    @Override
    public void initData() {
        baseVolley=new BaseVolley(this);

    }

    @Override
    public void setListener() {
        tv_add.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add:
                // getInfo returns true when a field is missing, so the request is sent only when
                // it returns false.
                if (!getInfo()){
                    getData();
                }
                break;
        }

    }
    //获取数据
    private boolean getInfo()  {
        nickname=et_nickname.getText().toString();
        username=et_username.getText().toString();
        password=et_password.getText().toString();
        // Fields are checked in the order nickname, account, password, and only the first blank
        // one is reported; e.g. with both account and password empty, only the account message
        // appears.
        if (StringUtils.isEmptyWithTrim(nickname)){
            Toast.makeText(this,"请填写名称",Toast.LENGTH_SHORT).show();
            return true;
        }
        if (StringUtils.isEmptyWithTrim(username)){
            Toast.makeText(this,"请填写账号",Toast.LENGTH_SHORT).show();
            return true;
        }
        if (StringUtils.isEmptyWithTrim(password)){
            Toast.makeText(this,"请填写密码",Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    //保存数据
    private void getData() {
        // On failure the screen stays open with no message, and the entered values remain in the
        // fields.
        baseVolley.AddMyFamily(username,password,nickname, new BaseVolley.ResponseListener<Object>() {

            @Override
            public void onResponse(Result<Object> response) {
                if (response.isSuccess()) {
                    showSuccessNotify("添加成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
