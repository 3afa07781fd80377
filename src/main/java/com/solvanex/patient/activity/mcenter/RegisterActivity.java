/*
 * Registers a new patient account from a phone number, a code sent by text message and a password,
 * then logs in with the same credentials. Getting the code takes two steps: getCodeImage fetches
 * data for a YanZhengPop popup, and the value the user submits there is passed to getCode as sign,
 * which starts a resend countdown and requests the message. Tapping register checks the phone,
 * code, password length and the agreement checkbox before calling register. After registration
 * succeeds, login stores the returned user in Preferences and opens MainActivity as a fresh task,
 * unless the account type is 2.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.RealInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.data.verifycodeData;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.CountDownTimerUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyWebViewActivity;
import com.solvanex.patient.widget.YanZhengPop;
import com.lxj.xpopup.XPopup;

import java.util.HashMap;

/**
 * 注册页面
 *
 */
public class RegisterActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText pwdEdit;
    private TextView title;
    private TextView getSecurityText;
    private TextView showPwdText;
    private ImageView leftBtn;
    private TextView registerText;
    private EditText securityEdit;

    /**
     * Starts true because the password field begins masked. onClick flips it on each tap of the
     * show-password text.
     */
    private boolean isHiddenPwd = true;
    /**
     * Set when a login request starts. It is cleared when the result fails, when a network error
     * occurs, or when the account type is 2.
     */
    private boolean isFilter = false;
    private BaseVolley volley;
    private ImageView barBottomLine;
    private CheckBox mCheckBox;
    private TextView doctorXieyiText;
    private TextView doctor_yinsi;

    /**
     * The characters allowed in the password field: ASCII letters of either case, digits, hyphen
     * and underscore. For example, "ab_12-" can be typed but a space or "@" cannot.
     */
    public String getStringData() {
        return "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890-_";
    }

    /**
     * Length of the resend countdown in milliseconds (120000 ms, two minutes), counted down in
     * 1000 ms steps.
     */
    private static final int VER_TIME_LIMIT = 120000;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_register);
        initActionBar();
    }

    @Override
    public void findIDs() {
        phoneEdit = findViewById(R.id.input_phone_number);
        pwdEdit = findViewById(R.id.input_password);
        registerText = findViewById(R.id.register);
        mCheckBox = findViewById(R.id.i_agree);
        securityEdit = findViewById(R.id.input_security_code);
        showPwdText = findViewById(R.id.show_password);
        getSecurityText = findViewById(R.id.get_security_code);

        // 这里是会员协议
        doctorXieyiText = findViewById(R.id.doctor_xieyi);

        // 这是隐私政策
        doctor_yinsi = findViewById(R.id.doctor_yinsi);

        // Filters keystrokes to the characters from getStringData while still reporting a password
        // input type.
        pwdEdit.setKeyListener(new DigitsKeyListener(){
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

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
    }

    @Override
    public void setListener() {
        getSecurityText.setOnClickListener(this);
        showPwdText.setOnClickListener(this);
        registerText.setOnClickListener(this);
        doctorXieyiText.setOnClickListener(this);
        doctor_yinsi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.show_password) {
            if (isHiddenPwd) {
                // While masked, the field switches to plain text, and otherwise it masks again.
                // The flag flips afterwards, so it always matches the state just set.
                pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {
                pwdEdit.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
            isHiddenPwd = !isHiddenPwd;
        } else if (v.getId() == R.id.get_security_code) {
            // The popup step is reached only with a valid phone number, so no countdown starts for
            // an invalid one.
            if (StringUtils.isPhone(phoneEdit.getText().toString())) {
                getCodeImage();
            } else {
                Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.register) {
            if (StringUtils.isPhone(phoneEdit.getText().toString())) {
                if (phoneEdit.getText().toString().trim() == null || phoneEdit.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else if (securityEdit.getText().toString().trim() == null || securityEdit.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "请输入校验码", Toast.LENGTH_SHORT).show();
                } else if (pwdEdit.getText().toString().trim() == null|| pwdEdit.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else if (pwdEdit.getText().toString().trim().length() < 6) {
                    Toast.makeText(this, "密码不能小于6位", Toast.LENGTH_SHORT).show();
                } else {
                    // The agreement checkbox is checked last, only after every field check has
                    // passed.
                    if (mCheckBox.isChecked()) {
                        register();
                    } else {
                        Toast.makeText(this, "请选择是否同意服务协议", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.doctor_xieyi) {
            Intent mIntent = new Intent(this, MyWebViewActivity.class);
            // Both links open MyWebViewActivity and differ only in the is_course extra: "2" here
            // and "3" for the privacy link.
            mIntent.putExtra("is_course", "2");
            startActivity(mIntent);

        } else if (v.getId() == R.id.doctor_yinsi) {
            Intent mIntent = new Intent(this, MyWebViewActivity.class);
            mIntent.putExtra("is_course", "3");
            startActivity(mIntent);
        }
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("注册");
        leftBtn = (ImageView) findViewById(R.id.bar_left_image);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    /**
     * 触发获取验证码操作
     */
    private void getCode(String sign) {
        //防止短信重发
        new CountDownTimerUtils(this, getSecurityText, VER_TIME_LIMIT, 1000).start();
        // The notice and the countdown come before the request is sent. Because both callbacks are
        // empty, neither is undone if the request fails.
        showInfoNotify(R.string.already_send_sms_code);
        volley.getVerifycode(phoneEdit.getText().toString().trim(), "0", sign, new BaseVolley.ResponseListener<verifycodeData>() {
            @Override
            public void onResponse(Result<verifycodeData> dataResult) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void getCodeImage() {
        // Fetches the popup's content for the trimmed phone number. A null or unsuccessful result,
        // or a network error, shows nothing, so no code is requested.
        volley.getVerifyImage(phoneEdit.getText().toString().trim(), new BaseVolley.ResponseListener<String>() {
            @Override
            public void onResponse(Result<String> dataResult) {
                if (dataResult != null && dataResult.isSuccess()) {
                    YanZhengPop yanZhengPop = new YanZhengPop(RegisterActivity.this, dataResult.data);
                    yanZhengPop.setDataBackListener(new YanZhengPop.DataBackListener() {
                        @Override
                        public void commitdata(String data) {
                            // The value submitted in the popup becomes the sign for the
                            // text-message request.
                            getCode(data);
                        }
                    });
                    new XPopup.Builder(RegisterActivity.this).asCustom(yanZhengPop).show();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /*
     * 注册
     */
    private void register() {
        // Phone, password and code are sent trimmed, matching the values that onClick validated.
        volley.register(phoneEdit.getText().toString().trim(), pwdEdit.getText()
                .toString().trim(), securityEdit.getText().toString().trim(),
                new BaseVolley.ResponseListener<User>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The toast appends the Volley error's message to the failure text.
                        Toast.makeText(RegisterActivity.this, "注册失败:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Result<User> dataResult) {
                        if (dataResult != null && dataResult.isSuccess()) {
                            // Logs in with the phone and password just registered. finish() is
                            // called right after starting the login, without waiting for its
                            // response.
                            login(phoneEdit.getText().toString().trim(), pwdEdit.getText().toString().trim());
                            finish();
                        }
                    }
                });
    }

    /**
     * Posts the credentials as username and password parameters. On success it copies mobile,
     * nickname, name and real_info into a NewUser before saving.
     */
    private void login(final String name, final String password) {
        isFilter = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("password", password);
        volley.performPostRequest("https://dev.patient-app.example/api/users/patientlogin",
                params, new BaseVolley.ResponseListener<User>() {
                    @Override
                    public void onResponse(Result<User> dataResult) {
                        if (dataResult != null && dataResult.isSuccess() && dataResult.data != null) {
                            User user = dataResult.data;
                            NewUser newUser = new NewUser();
                            newUser.real_info = new RealInfo();
                            newUser.mobile = user.mobile;
                            newUser.nickname = user.nickname;
                            newUser.name = user.name;
                            newUser.real_info = user.real_info;
                            // Accounts of type 2 are not saved and no screen is opened; only the
                            // flag is reset.
                            if (user.type == 2) {
                                isFilter = false;
                            } else {
                                // The entered username and password are set on the user object, so
                                // the user passed to saveUserInfo carries them.
                                user.username = name;
                                user.password = password;
                                Preferences.saveUserInfo(user);
                                Preferences.saveUser(newUser);
                                Preferences.saveFtpData(user.ftpconfig);
                                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                                // Clears the existing task so MainActivity becomes its root and
                                // back does not return to registration.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // An unsuccessful result shows the server's msg as a toast. A null
                            // result shows nothing.
                            isFilter = false;
                            if (dataResult != null) {
                                int returnCode = dataResult.serverCode;
                            }
                            if (dataResult != null) {
                                Toast.makeText(RegisterActivity.this, dataResult.msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only resets the flag and shows no message.
                        isFilter = false;
                    }
                }, User.class);
    }
}
