/*
 * Changes the user's login password from the old and new values typed on this screen. The input is
 * checked locally first, then sent through BaseVolley.editLoginPwd, and the server's message is
 * shown. The volley instance is set in initData, and onClick relies on that having run before the
 * button is pressed. The action bar's back arrow closes the screen without sending anything.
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

/**
 * Changes the login password with the old one; closes when the server took the change.
 */
public class ResetRememberLoginPwd extends BaseActivity {
    private EditText oldPasswordEdit, newPasswordEdit, againNewPwd;
    private TextView completeBtn;
    /**
     * This is the shared BaseVolley instance, obtained in initData.
     */
    private BaseVolley volley;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_reset_remember_login_pwd);
        initActionBar();
    }

    @Override
    public void findIDs() {
        oldPasswordEdit = findViewById(R.id.old_password_edit);
        newPasswordEdit = findViewById(R.id.new_password_edit);
        againNewPwd = findViewById(R.id.ok_new_password_edit);
        completeBtn = findViewById(R.id.complete_btn);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
    }

    @Override
    public void setListener() {
        completeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.complete_btn) {
            // Both values are trimmed, so leading and trailing spaces are never part of the
            // password that is sent.
            String oldPassword = oldPasswordEdit.getText().toString().trim();
            String password = newPasswordEdit.getText().toString().trim();
            // The request is only sent when the old and new passwords are both non-empty after
            // trimming and the confirmation matches the new one exactly. For example, "abc" and
            // "abc " pass, because both trim to "abc".
            if (oldPassword.equals("") || password.equals("") || !password.equals(againNewPwd.getText().toString().trim())) {
                Toast.makeText(this, "请检查密码是否输入正确", Toast.LENGTH_SHORT).show();
                return;
            }
            volley.editLoginPwd(oldPassword, password, new BaseVolley.ResponseListener<Object>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ResetRememberLoginPwd.this, "请求失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Result<Object> result) {
                    // The server's message is shown whatever the outcome, but the screen only
                    // closes when the result reports success, so the user can correct the input
                    // and retry.
                    Toast.makeText(ResetRememberLoginPwd.this, result.msg, Toast.LENGTH_SHORT).show();
                    if (result.isSuccess()) {
                        finish();
                    }
                }
            });
        }
    }

    private void initActionBar() {
        ((TextView) findViewById(R.id.bar_title)).setText("修改登录密码");
        findViewById(R.id.bar_bottom_line).setVisibility(View.VISIBLE);
        ImageView barLeftImage = findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
