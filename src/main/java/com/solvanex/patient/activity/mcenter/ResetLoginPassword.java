/*
 * Entry screen for resetting the login password. It shows the stored user's phone number partly
 * masked and opens either the remembered-password flow or the forgotten-password flow.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.Preferences;

public class ResetLoginPassword extends BaseActivity {
    private View rememberPwd , fogetPwd;
    private TextView mobileText,rememberPwdText,fogetPwdText,resetPwdText;
    private TextView barTitle,barLeftText;
    private ImageView barBottomLine,barLeftImage;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_reset_login_password);
        initActionBar();
    }

    @Override
    public void findIDs() {
        rememberPwd = findViewById(R.id.remember_password);
        fogetPwd = findViewById(R.id.foget_password);
        rememberPwdText = findViewById(R.id.remenber_pwd_text);
        fogetPwdText = findViewById(R.id.foget_pwd_text);
        resetPwdText = findViewById(R.id.reset_pwd_text);
        mobileText = findViewById(R.id.mobile_id);
    }

    @Override
    public void initData() {
        User user = Preferences.getUserInfo();
        String mobileTextNumber = user.mobile;
        // A number longer than 7 characters keeps its first 3 characters, replaces indices 3 to 6
        // with four asterisks and keeps the rest, so "12345678901" becomes "123****8901". A number
        // of 7 or fewer characters is shown unmasked.
        if (mobileTextNumber.length() > 7){
            String newMobile = mobileTextNumber.substring(0,3)+"****"+mobileTextNumber.substring(7,mobileTextNumber.length());
            mobileText.setText(newMobile);
        }else {
            mobileText.setText(mobileTextNumber);
        }
        rememberPwdText.setText(getResources().getString(R.string.remember_login_pwd));
        fogetPwdText.setText(getResources().getString(R.string.foget_login_pwd));
        resetPwdText.setText(getResources().getString(R.string.reset_login_pwd_text));
    }

    @Override
    public void setListener() {
        rememberPwd.setOnClickListener(this);
        fogetPwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two rows registered in setListener each set their own target class on this intent
        // before it is started.
        Intent toPage = new Intent();
        if (view.getId() == R.id.remember_password){
            toPage.setClass(this,ResetRememberLoginPwd.class);
        }else if (view.getId() == R.id.foget_password){
            toPage.setClass(this,ResetFogetLoginPwd.class);
        }
        startActivity(toPage);
    }

    /**
     * Sets up the action bar: a fixed title, a close text that finishes this activity, and a
     * hidden left image.
     */
    private void initActionBar() {
        barTitle = findViewById(R.id.bar_title);
        barLeftText = findViewById(R.id.bar_left_text);
        barBottomLine = findViewById(R.id.bar_bottom_line);
        barLeftImage = findViewById(R.id.bar_left_image);
        barTitle.setText("重置登录密码");
        barBottomLine.setVisibility(View.VISIBLE);
        barLeftText.setText("关闭");
        barLeftText.setVisibility(View.VISIBLE);
        barLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barLeftImage.setVisibility(View.GONE);

    }
}
