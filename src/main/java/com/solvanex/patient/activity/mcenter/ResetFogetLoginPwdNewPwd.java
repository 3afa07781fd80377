/*
 * Sets a new login password, using a verify code passed in as the "verifycode" intent extra. The
 * first field's watcher caches its trimmed text in strPassword, and the confirmation field's
 * watcher compares against that cache to enable the complete button. onClick repeats the checks
 * before sending. The request uses the mobile of the stored user, and on success forceLogout
 * clears the stored session and restarts at SplashActivity in a fresh task.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.LocalConfig;
import com.solvanex.patient.R;
import com.solvanex.patient.SplashActivity;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;

public class ResetFogetLoginPwdNewPwd extends BaseActivity {

    private BaseVolley volley;
    private String verifycode;
    private TextView completeBtn;
    private EditText newPasswordEdit ,againNewPwd;
    /**
     * Trimmed copy of the first password field, refreshed after each edit. It is null until the
     * first edit, and the enable check guards against that.
     */
    private String strPassword;
    private TextView barTitle,barLeftText;
    private ImageView barLeftImage,barBottomLine;
    private CheckBox showPassword;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_reset_foget_login_pwd_new_pwd);
        initActionBar();
    }

    @Override
    public void findIDs() {
        newPasswordEdit = findViewById(R.id.new_password_edit);
        againNewPwd = findViewById(R.id.ok_new_password_edit);
        showPassword = findViewById(R.id.show_password);
        // When checked, both passwords are shown as plain text; when unchecked, both are masked
        // again. The two fields always switch together.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    againNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    againNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        completeBtn = findViewById(R.id.complete_btn);
        // Both fields are restricted to the getStringData set before the watchers are attached.
        setPwd(newPasswordEdit);
        setPwd(againNewPwd);
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Cached here so the confirmation watcher can compare against it without reading
                // the first field.
                strPassword = newPasswordEdit.getText().toString().trim();
            }
        });

        againNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Evaluated only when the confirmation field changes. For example, with
                // strPassword "abc123", a confirmation of "abc12" keeps the button disabled and
                // "abc123" enables it. Editing only the first field leaves the button in its last
                // state, so onClick checks again. There is no upper length limit here.
                if (strPassword != null && strPassword.length() >= 6
                        && againNewPwd.getText().toString().trim().length() >= 6
                        && againNewPwd.getText().toString().trim().equals(strPassword)){
                    completeBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg_ok));
                    completeBtn.setTextColor(getResources().getColor(R.color.color_white));
                    completeBtn.setEnabled(true);
                }else {
                    completeBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg));
                    completeBtn.setTextColor(getResources().getColor(R.color.color_A1A1A1));
                    completeBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        // Null if the extra is absent; the value is sent unchanged with the reset request.
        verifycode = getIntent().getStringExtra("verifycode");
    }

    @Override
    public void setListener() {
        completeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.complete_btn){
            // Applies the watcher's rule by reading the fields directly: both must be non-empty
            // after trimming, the first must be at least 6 characters, and the two must be equal.
            // A failure also disables the button, so the confirmation field must change before it
            // can be enabled again.
            if (newPasswordEdit.getText().toString().trim() == null
                    || newPasswordEdit.getText().toString().trim().equals("")
                    || againNewPwd.getText().toString().trim() ==null
                    || againNewPwd.getText().toString().trim().equals("")
                    || newPasswordEdit.getText().toString().trim().length() < 6
                    || !newPasswordEdit.getText().toString().trim().equals(againNewPwd.getText().toString().trim())){
                completeBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg));
                completeBtn.setTextColor(getResources().getColor(R.color.color_A1A1A1));
                completeBtn.setEnabled(false);
                Toast.makeText(this,"请检查密码是否输入正确",Toast.LENGTH_SHORT).show();
            }else {
                // The phone number comes from the stored user rather than from an input, and the
                // trimmed new password is what gets sent.
                User user = Preferences.getUserInfo();
                volley.editLoginPwdFoget(user.mobile, newPasswordEdit.getText().toString().trim(), verifycode, new BaseVolley.ResponseListener<User>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ResetFogetLoginPwdNewPwd.this,"请求失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Result<User> result) {
                        if (result != null && result.isSuccess()){
                            // A successful reset ends the current session instead of returning to
                            // an earlier screen.
                            forceLogout();
                        }else {
                            Toast.makeText(ResetFogetLoginPwdNewPwd.this,"重置密码失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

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


    public void setPwd(EditText editText) {
        editText.setKeyListener(new DigitsKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return getStringData().toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        });
    }
    public void forceLogout() {
        // Does nothing once the activity is already finishing, so a reply that arrives after the
        // screen was closed has no effect.
        if (isFinishing()) {
            return;
        }
        // Local session state is cleared and the splash screen is started before Utils.HXLogout
        // runs.
        authLogout();
        Utils.HXLogout();
    }
    public void authLogout() {
        Preferences.resetUserInfo();
        LocalConfig.resetLatestIMUser();
        Intent intent = new Intent(this, SplashActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK combined with FLAG_ACTIVITY_NEW_TASK removes every activity in
        // the task, so back cannot return to the logged-out user's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same accepted set as the other reset screen: ASCII letters in both cases, digits, hyphen and
     * underscore.
     */
    public String getStringData() {
        return "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890-_";
    }
}
