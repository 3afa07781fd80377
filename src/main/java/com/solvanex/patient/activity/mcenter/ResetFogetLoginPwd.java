/*
 * Lets a user who has forgotten the login password set a new one using a phone number and a verify
 * code. The send button checks the phone number, fetches a check image through getCodeImage and
 * shows it in a YanZhengPop. The text the user types there goes to getCode, which asks the server
 * to send the verify code. The next button runs prepareReset, which validates the fields in a
 * fixed order and submits them through editLoginPwdFoget; a successful reply opens LoginActivity.
 * The mobile, verifycode, password and repassword fields are refilled from the inputs on each
 * click, so they hold the last values read.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.data.verifycodeData;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.MyCount;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.YanZhengPop;
import com.lxj.xpopup.XPopup;

public class ResetFogetLoginPwd extends BaseActivity {
    /**
     * Inputs for the phone number, the received verify code, the new password and its
     * confirmation; the two password inputs are restricted by setPwd.
     */
    private EditText et_mobile,messageCodeEdit,new_password_edit,ok_new_password_edit;

    private TextView sendCodeBtn,nextBtn;
    private BaseVolley volley;
    private TextView barTitle,barLeftText;
    private ImageView barLeftImage,barBottomLine;
    public String mobile;
    public String verifycode;
    public String password;
    public String repassword;
    /**
     * 验证码
     */
    public String code;
    @Override
    public void setContentView() {
        // The layout has to be set before initActionBar, because that method looks up the
        // action-bar views inside it.
        setContentView(R.layout.activity_reset_foget_login_pwd);
        initActionBar();
    }

    @Override
    public void findIDs() {
        sendCodeBtn = findViewById(R.id.send_security_btn);
        nextBtn = findViewById(R.id.next_btn);
        et_mobile = findViewById(R.id.message_security_mobile_edit);
        messageCodeEdit = findViewById(R.id.message_security_code_edit);

        new_password_edit = findViewById(R.id.new_password_edit);
        ok_new_password_edit = findViewById(R.id.ok_new_password_edit);

        messageCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The next button is enabled only when the trimmed code is exactly 6 characters
                // long. For example, "12345" or "1234567" leaves it grey and disabled, while
                // "123456" enables it with a white label.
                if (messageCodeEdit.getText().toString().trim().length() == 6){
                    nextBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg_ok));
                    nextBtn.setTextColor(getResources().getColor(R.color.color_white));
                    nextBtn.setEnabled(true);
                }else {
                    nextBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg));
                    nextBtn.setTextColor(getResources().getColor(R.color.color_A1A1A1));
                    nextBtn.setEnabled(false);
                }
            }
        });

        // Applies the disabled look at start, because the watcher above only runs once the text
        // changes. An empty code field therefore leaves the button grey and unclickable.
        if (messageCodeEdit.getText().toString().trim() == null
                || messageCodeEdit.getText().toString().trim().equals("")){
            nextBtn.setBackground(getResources().getDrawable(R.drawable.reset_pwd_ok_btn_bg));
            nextBtn.setTextColor(getResources().getColor(R.color.color_A1A1A1));
            nextBtn.setEnabled(false);
        }

        // Both password inputs accept only the characters listed in getStringData.
        setPwd(new_password_edit);
        setPwd(ok_new_password_edit);
    }

    @Override
    public void initData() {
        // Every request on this screen goes through this instance, so it has to be set before
        // either button is clicked.
        volley = BaseVolley.getInstance(this);
    }

    @Override
    public void setListener() {
        sendCodeBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send_security_btn){
            // The untrimmed text is stored in mobile, and getCode later sends that value. A number
            // that fails StringUtils.isPhone only shows a toast, and no request is made.
            mobile = et_mobile.getText().toString();
            if (StringUtils.isPhone(mobile)){
                getCodeImage();
            }else {
                Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
            }

        }else if (view.getId() == R.id.next_btn){
            prepareReset();
        }
    }

    /**
     * 获取验证码
     */
    private void getCode(String yanzhengs){
        // Sends the phone number stored at the last send click, the fixed value "1" and the text
        // typed into the image-check popup. On success the returned code is kept in the code
        // field. A failed result shows nothing, and a network error shows the error's message.
        volley.getVerifycode(mobile, "1", yanzhengs, new BaseVolley.ResponseListener<verifycodeData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ResetFogetLoginPwd.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<verifycodeData> result) {
                if (result.isSuccess()){
                    Toast.makeText(ResetFogetLoginPwd.this,"验证码已发送",Toast.LENGTH_SHORT).show();
                    code = result.data.code;
                    Log.i("ResetFogetLoginPwd","verify code received");
                }
            }
        });
        // Started with 60000, 1000 and the send button right after the request is queued, whether
        // or not the request later succeeds.
        new MyCount(60000L,1000L,sendCodeBtn).start();
    }

    /**
     * 获取验证码图片
     */
    private void getCodeImage(){
        // Uses the trimmed phone text, while getCode sends the untrimmed mobile field. Only a
        // non-null successful result opens the popup; errors and failed results are ignored
        // without any message.
        volley.getVerifyImage(et_mobile.getText().toString().trim(), new BaseVolley.ResponseListener<String>() {
            @Override
            public void onResponse(Result<String> result) {
                if (result != null && result.isSuccess()){
                    YanZhengPop yanZhengPop = new YanZhengPop(ResetFogetLoginPwd.this,result.data);
                    // Whatever the user types in the popup goes straight to getCode; no verify
                    // code is requested until then.
                    yanZhengPop.setDataBackListener(new YanZhengPop.DataBackListener() {
                        @Override
                        public void commitdata(String yanzheng) {
                            getCode(yanzheng);
                        }
                    });
                    new XPopup.Builder(ResetFogetLoginPwd.this).asCustom(yanZhengPop).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time. The order is: empty code, empty phone, then a password that is empty, shorter than 6
     * or longer than 20, then a confirmation mismatch.
     */
    private void prepareReset(){
        mobile = et_mobile.getText().toString();
        password = new_password_edit.getText().toString();
        repassword = ok_new_password_edit.getText().toString();
        verifycode = messageCodeEdit.getText().toString();
        // Only emptiness is checked here; the 6-character rule is enforced through the next
        // button's enabled state.
        if (TextUtils.isEmpty(verifycode)){
            Toast.makeText(ResetFogetLoginPwd.this,"验证码错误",Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mobile)){
            et_mobile.requestFocus();
            et_mobile.setError(getErrorStringSpanable(getString(R.string.password_error)));
            return;
        }
        // Both length limits are inclusive. Passwords of 6 and 20 characters pass; "abc12" (5
        // characters) gets the too-short message, and 21 characters gets the too-long message.
        if (TextUtils.isEmpty(password)){
            new_password_edit.requestFocus();
            new_password_edit.setError(getErrorStringSpanable(getString(R.string.password_error)));
            return;
        }else if (password.length() < 6){
            new_password_edit.requestFocus();
            new_password_edit.setError(getErrorStringSpanable(getString(R.string.input_password_greater_than)));
            return;
        }else if (password.length() > 20){
            new_password_edit.requestFocus();
            new_password_edit.setError(getErrorStringSpanable(getString(R.string.input_password_too_long)));
            return;
        }
        // The two values are compared exactly and case-sensitively, without trimming.
        if (!repassword.equals(password)){
            ok_new_password_edit.requestFocus();
            ok_new_password_edit.setError(getErrorStringSpanable(getString(R.string.pwd_input_disagree)));
            return;
        }
        // On success this opens LoginActivity without finishing this screen, so this screen stays
        // in the back stack. Any other result, or a network error, shows a toast.
        volley.editLoginPwdFoget(mobile, password, verifycode, new BaseVolley.ResponseListener<User>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,"请求错误",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<User> result) {
                if (result != null && result.isSuccess()){
                    startActivity(new Intent(context,LoginActivity.class));
                }else {
                    Toast.makeText(context,"重置密码失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Wraps the message in a span that colours its whole length white, for use as an EditText
     * error. An empty message gives a span from 0 to 0.
     */
    private SpannableStringBuilder getErrorStringSpanable(String pwd) {
        ForegroundColorSpan error = new ForegroundColorSpan(Color.WHITE);

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(pwd);
        ssbuilder.setSpan(error, 0, pwd.length(), 0);
        return ssbuilder;
    }

    /**
     * Sets up the action bar: a fixed title, a close text that finishes the activity, and a hidden
     * left image.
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

    /**
     * Replaces the key listener with a DigitsKeyListener whose accepted characters come from
     * getStringData, so characters such as a space or "!" are not accepted. The listener reports
     * the password text variation as its input type.
     */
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
    /**
     * The accepted set is ASCII letters in both cases, digits, hyphen and underscore.
     */
    public String getStringData() {
        return "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890-_";
    }
}
