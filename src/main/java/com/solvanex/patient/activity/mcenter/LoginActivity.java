/*
 * Runs the patient login screen. The hooks overridden from BaseActivity inflate the layout, look
 * up the views and prefill the last saved username, then make this activity the click handler for
 * them. A login tap passes a busy check, a network check and the agreement checkbox. prepareLogin
 * then validates the input, and doLogin posts the credentials through BaseVolley. On success,
 * accounts other than type 2 are saved to Preferences and MainActivity replaces the task. The
 * isFilter flag is shared between the click handler and the async callbacks to block repeated
 * submissions while a request is in flight.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.widget.MyWebViewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {
    private final static String TAG = "LoginActivity";
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView loginBtn;
    private TextView register;
    private TextView fogetPassword;
    private TextView doctor_xieyi, doctor_yinsi;
    private CheckBox mCheckBox;
    private BaseVolley volley;
    /**
     * True from the moment doLogin sends a request until a callback clears it; a successful login
     * finishes the activity without resetting it.
     */
    private boolean isFilter = false;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void findIDs() {
        // Views are assigned here, so setListener must run after this method or it would call
        // setOnClickListener on null fields.
        volley = BaseVolley.getInstance(this);
        register =  findViewById(R.id.register);
        fogetPassword =  findViewById(R.id.foget_password);
        accountEdit =  findViewById(R.id.account_edit);

        // Prefills only the account field, from whatever User was last stored by
        // Preferences.saveUserInfo; with nothing stored, the field keeps its layout default.
        User user = Preferences.getUserInfo();
        if (user != null) {
            accountEdit.setText(user.username);
        }
        passwordEdit =  findViewById(R.id.password_edit);
        loginBtn =  findViewById(R.id.login_button);
        doctor_xieyi =  findViewById(R.id.doctor_xieyi);
        doctor_yinsi =  findViewById(R.id.doctor_yinsi);
        mCheckBox =  findViewById(R.id.i_agree);
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        register.setOnClickListener(this);
        fogetPassword.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        doctor_xieyi.setOnClickListener(this);
        doctor_yinsi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register) {
            Intent intent = new Intent();
            intent.setClass(this, RegisterActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.foget_password) {
            Intent intent = new Intent();
            intent.setClass(this, ResetFogetLoginPwd.class);
            startActivity(intent);
        } else if (v.getId() == R.id.login_button) {
            // Rejects taps while a request is pending and shows a short toast instead of sending a
            // second login.
            if (isFilter) {
                Utils.showToast(this, "正在登陆", 500);
                return;
            }
            if (!Utils.isNetworkConnected(this)) {
                Toast.makeText(this, "没有连接网络", Toast.LENGTH_SHORT).show();
            } else {
                // Login proceeds only with the agreement box ticked; a network check comes first,
                // so offline users never see the agreement prompt.
                if (mCheckBox.isChecked()) {
                    prepareLogin();
                } else {
                    Toast.makeText(this, "请选择是否同意服务协议", Toast.LENGTH_SHORT).show();
                }
            }
        } else if ( v.getId() == R.id.doctor_xieyi) {
            Intent intent = new Intent(this,MyWebViewActivity.class);
            intent.putExtra("is_course", "2");
            startActivity(intent);
        } else if ( v.getId() == R.id.doctor_yinsi) {
            Intent intent = new Intent(this,MyWebViewActivity.class);
            intent.putExtra("is_course", "3");
            startActivity(intent);
        }
    }

    private void prepareLogin() {
        // Hides the keyboard using the password field's window token before validating, so the
        // toasts below are not covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Whitespace-only input counts as empty, so "   " is rejected here, matching the trim
        // applied when the params are built.
        if (StringUtils.isEmptyWithTrim(account)) {
            Utils.showToast(this, getString(R.string.username_error), 1000);
            return;
        }
        if (StringUtils.isEmptyWithTrim(password)) {
            Utils.showToast(this, getString(R.string.password_error), 1000);
            return;
        }

        doLogin();
    }

    private void doLogin() {
        // Set before the request is queued so that any tap arriving before a callback hits the
        // guard in onClick.
        isFilter = true;
        Map<String, String> params = new HashMap<String, String>();
        // Both values are trimmed, so a password with leading or trailing spaces is sent without
        // them.
        params.put("username", accountEdit.getText().toString().trim());
        params.put("password", passwordEdit.getText().toString().trim());

        String url = "https://dev.example/api/users/patientlogin";
        volley.performPostRequest(url, params, new BaseVolley.ResponseListener<User>() {

            @Override
            public void onResponse(Result<User> results) {
                // Requires a non-null result, a success flag and a non-null data payload; any one
                // missing falls to the error branch.
                if (results != null && results.isSuccess() && results.data != null) {
                    User user = results.data;
                    NewUser newUser = new NewUser();
                    newUser.real_info = new RealInfo();
                    newUser.mobile = user.mobile;
                    newUser.nickname = user.nickname;
                    newUser.name = user.name;
                    newUser.real_info = user.real_info;
                    // type 2 accounts are not allowed to log in here
                    if (user.type == 2) {
                        // Only the guard is cleared here: no message is shown and nothing is
                        // saved, so the screen simply stays open.
                        isFilter = false;
                    } else {
                        Log.i(TAG, "token received");
                        // Stores the trimmed credentials typed on this screen on the User before
                        // it is persisted, which is what findIDs later reads back for the prefill.
                        user.username = accountEdit.getText().toString().trim();
                        user.password = passwordEdit.getText().toString().trim();
                        Preferences.saveUserInfo(user);
                        Preferences.saveUser(newUser);
                        Preferences.saveFtpData(user.ftpconfig);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this activity and anything beneath it,
                        // so Back from MainActivity does not return to login.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        Log.i(TAG, "user = " + user.name);
                    }
                } else {
                    isFilter = false;
                    // A null result is logged with code 5000; otherwise the server code is used.
                    // With a null result msg is null, so the toast text is null too.
                    int code = results == null ? 5000 : results.serverCode;
                    String msg = results == null ? null : results.msg;
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "error = " + msg + " code = " + code);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or parse failures only reset the guard, with no user-facing message.
                isFilter = false;
            }
        }, User.class);

    }

    /**
     * Wraps the whole text in a white foreground span, from index 0 to its length; error must be
     * non-null or length() throws.
     */
    private SpannableStringBuilder getErrorStringSpanable(String error) {
        ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
        SpannableStringBuilder spannabel = new SpannableStringBuilder(error);
        spannabel.setSpan(span, 0, error.length(), 0);
        return spannabel;
    }

    /**
     * Compiles the pattern on every call; matches() requires the whole string to fit, so
     * match("\\d+", "12a") returns false.
     */
    private Boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }


}
