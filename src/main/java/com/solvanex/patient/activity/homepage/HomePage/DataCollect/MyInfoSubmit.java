/*
 * Collects a patient's profile (name, birthday, sex, height, weight) and, when opened with the
 * "bpw" extra, also the clinic blood pressure, a treatment status, a night-time hour window and a
 * medicine list. The form is filled from the stored NewUser record. Text watchers and radio
 * listeners copy edits into that record, while the User record gets the sex, nickname, birthday,
 * height and weight that saveUser sends. Submitting runs IsMesAllIn, packs the collected values
 * into the result intent, then saveUser updates the profile and, on success, stores both records
 * and finishes. The medicine list is one ArrayList shared by the adapter, the item handlers and
 * the result intent, and it is reloaded from the server after a successful add, edit or delete.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Adapter.MyHealthMedcineAdapter;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodpressureData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.activity.mcenter.MYHealthAddMedcineActivity;
import com.solvanex.patient.activity.mcenter.MYHealthMecdineEditActivity;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.NumberPickerDialog;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own radio-group, date-set and click listener; onClick and onCheckedChanged tell the
 * sources apart by view id.
 */
public class MyInfoSubmit extends BaseActivity implements RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {
    private EditText nameEdit;
    private TextView birthdayText;
    private EditText heightEdit;
    private EditText weightEdit;
    private EditText et_shousuo;
    private EditText et_shuzhang;
    private ImageView bar_left_image;
    private RadioGroup sexGroup;
    private RadioGroup xueyaGroup;
    private RadioGroup jiangyaGroup;
    private RadioButton manButton;
    private RadioButton womanButton;
    private RadioButton rb_xueyaweizhi;
    private RadioButton rb_xueyashi;
    private RadioButton rb_jiangyafou;
    private RadioButton rb_jiangyaweizhi;
    private RadioButton rb_jiangyashi;
    private LinearLayout ll_nightstart, ll_nightend;

    private TextView title;
    /**
     * Record sent to the server by saveUser; its sex field uses 0 for man and 1 for woman, unlike
     * NewUser.
     */
    private User mUser;
    private TextView submitBtn;
    private BaseVolley volley;
    public static final int REQUEST_CODE = 1001;
    /**
     * Source of the initial form values, returned to the caller in the result intent and saved
     * after a successful update; its real_info.sex uses 1 for man and 2 for woman.
     */
    private NewUser newUser;

    private TextView et_nightstart;
    private TextView et_nightend;
    private LinearLayout ll_bpw;
    private ImageView iv_addmedcine;
    /**
     * Raw systolic and diastolic text, captured from the two inputs by IsMesAllIn on each submit
     * and passed on as extras.
     */
    private String ClinicSystolicBP;
    private String ClinicDiastolicBP;
    /**
     * "0" when rb_xueyaweizhi is checked, which also disables both pressure inputs; "1" for any
     * other choice, which makes IsMesAllIn validate them. Stays null unless bpw mode or the radio
     * group sets it.
     */
    private String ClinicBP;
    /**
     * "0" for rb_jiangyaweizhi, "1" for rb_jiangyashi (the only choice that shows the medicine
     * section), "2" for rb_jiangyafou.
     */
    private String BPTreatment;
    /**
     * Hour strings read from the night start and end views; IsMesAllIn parses them as integers, so
     * those views must hold whole numbers.
     */
    public String NightStart;
    public String NightEnd;
    private LinearLayout ll_medcineinfo;

    private MyHealthMedcineAdapter adapter;
    private  String bpwstyle = "temp";//标识是动脉硬化=bpw,温度=temp
    /**
     * The single list instance that the adapter displays, the item handlers index by position and
     * the submit intent carries; getMedcineData refills it in place.
     */
    private ArrayList<MyMedcineData> medcinedata = new ArrayList<>();
    private ListView lv_medcinelist;

    /**
     * Replaced in initData by the object parsed from the stored JSON, which can be null.
     */
    private MyHealthOtherBloodpressureData myHealthOtherBloodpressureData =new MyHealthOtherBloodpressureData();


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myinfosubmit);
    }


    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("患者信息");
        nameEdit = (EditText) findViewById(R.id.name_edit);
        birthdayText = (TextView) findViewById(R.id.age_edit);
        heightEdit = (EditText) findViewById(R.id.height_edit);
        weightEdit = (EditText) findViewById(R.id.weight_edit);
        et_shousuo = (EditText) findViewById(R.id.et_shousuo);
        et_shuzhang = (EditText) findViewById(R.id.et_shuzhang);
        bar_left_image = (ImageView) findViewById(R.id.bar_left_image);
        sexGroup = (RadioGroup) findViewById(R.id.m_radiogroup);
        xueyaGroup = (RadioGroup) findViewById(R.id.rg_xueya);
        jiangyaGroup = (RadioGroup) findViewById(R.id.rg_jiangya);
        manButton = (RadioButton) findViewById(R.id.paient_sex_man);
        womanButton = (RadioButton) findViewById(R.id.paient_sex_woman);
        rb_xueyaweizhi = (RadioButton) findViewById(R.id.rb_xueyaweizhi);
        rb_xueyashi = (RadioButton) findViewById(R.id.rb_xueyashi);
        rb_jiangyaweizhi = (RadioButton) findViewById(R.id.rb_jiangyaweizhi);
        rb_jiangyashi = (RadioButton) findViewById(R.id.rb_jiangyashi);
        rb_jiangyafou = (RadioButton) findViewById(R.id.rb_jiangyafou);
        submitBtn = (TextView) findViewById(R.id.submit_id);
        et_nightstart = (TextView) findViewById(R.id.et_nightstart);
        et_nightend = (TextView) findViewById(R.id.et_nightend);
        ll_bpw = (LinearLayout) findViewById(R.id.ll_bpw);
        ll_nightstart = (LinearLayout) findViewById(R.id.ll_nightstart);
        ll_nightend = (LinearLayout) findViewById(R.id.ll_nightend);
        lv_medcinelist = (ListView) findViewById(R.id.lv_medcinelist);
        iv_addmedcine = (ImageView) findViewById(R.id.iv_addmedcine);
        ll_medcineinfo = (LinearLayout) findViewById(R.id.ll_medcineinfo);
        // intweights dereferences both records without null checks, so both must be available
        // here.
        mUser = Preferences.getUserInfo();
        newUser = Preferences.getUser();

        intweights();

    }

    /**
     * 基本信息初始化控件
     */
    private void intweights() {

        // Created here, so getMedcineData, DeleteData and saveUser all depend on findIDs having
        // run first.
        volley = BaseVolley.getInstance(this);

        nameEdit.setText(newUser.nickname);
        birthdayText.setText(newUser.real_info.birthday);
        heightEdit.setText(newUser.real_info.height);
        weightEdit.setText(newUser.real_info.weight);

        // A stored sex of 2 selects the woman button and maps to User sex 1; any other value,
        // including 0 or 1, selects the man button and maps to User sex 0.
        if (newUser.real_info.sex == 2) {
            womanButton.setChecked(true);
            mUser.sex = 1;
        } else {
            mUser.sex = 0;
            manButton.setChecked(true);
        }


        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both records get the trimmed name on every edit, so submit does not have to read
                // the name again.
                newUser.nickname = nameEdit.getText().toString().trim();
                mUser.nickname=nameEdit.getText().toString().trim();
            }
        });

        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only NewUser follows height and weight edits; the User record receives them when
                // submit is pressed.
                newUser.real_info.height = heightEdit.getText().toString().trim();
            }
        });

        weightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                newUser.real_info.weight = weightEdit.getText().toString().trim();
            }
        });



    }


    @Override
    public void initData() {

        // A missing extra yields null, which fails the equals test below and leaves the basic
        // form; the field's default is overwritten either way.
        bpwstyle = getIntent().getStringExtra("bpwdata");

        // Everything up to this block's closing brace, including the medicine fetch and both list
        // handlers, runs only in bpw mode.
        if("bpw".equals(bpwstyle)){
            //控件默认显示为未知
            ll_bpw.setVisibility(View.VISIBLE);
            rb_xueyaweizhi.setChecked(true);
            rb_jiangyaweizhi.setChecked(true);
            // Both statuses start as unknown and the pressure inputs disabled, matching the radio
            // buttons checked just above.
            ClinicBP = "0";
            BPTreatment = "0";
            et_shousuo.setEnabled(false);
            et_shuzhang.setEnabled(false);
            //设置用药情况的默认值
            myHealthOtherBloodpressureData = JsonUtils.fromJson( newUser.real_info.bloodpressure_data,MyHealthOtherBloodpressureData.class );
            if(myHealthOtherBloodpressureData != null){
                // Option mapping: ill_medicine gives "1" and shows the medicine section;
                // ill_no_medicine and normal both give "2"; not_known and any other value give
                // "0".
                if ("ill_medicine".equals(myHealthOtherBloodpressureData.option)){
                    jiangyaGroup.check( R.id.rb_jiangyashi );
                    ll_medcineinfo.setVisibility(View.VISIBLE);
                    BPTreatment = "1";
                } else if("ill_no_medicine".equals(myHealthOtherBloodpressureData.option) ){
                    jiangyaGroup.check( R.id.rb_jiangyafou );
                    ll_medcineinfo.setVisibility(View.GONE);
                    BPTreatment = "2";
                }else if("normal".equals(myHealthOtherBloodpressureData.option) ){
                    jiangyaGroup.check( R.id.rb_jiangyafou );
                    BPTreatment = "2";
                    ll_medcineinfo.setVisibility(View.GONE);
                }else if("not_known".equals(myHealthOtherBloodpressureData.option) ){
                    jiangyaGroup.check( R.id.rb_jiangyaweizhi );
                    BPTreatment = "0";
                    ll_medcineinfo.setVisibility(View.GONE);
                }else{
                    jiangyaGroup.check( R.id.rb_jiangyaweizhi );
                    BPTreatment = "0";
                    ll_medcineinfo.setVisibility(View.GONE);
                }

            }
            // Loads the current medicine list; the adapter is created only when that response
            // arrives.
            getMedcineData();
        // The add button gets its click listener only here, so outside bpw mode it does nothing.
        iv_addmedcine.setOnClickListener(this);

        //点击药物的修改
        lv_medcinelist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Request code 1; any RESULT_OK return reloads the list in onActivityResult, so
                // edits show without local patching.
                startActivityForResult(new Intent( context, MYHealthMecdineEditActivity.class )
                        .putExtra( "data",(Serializable) medcinedata.get(position) ),1);
            }
        } );

        //删除药物
        lv_medcinelist.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                builder.setTitle( "确定删除此数据" );
                builder.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the server call runs here; the list changes when DeleteData's
                        // success reloads it.
                        DeleteData(medcinedata.get(position).id );
                    }
                } );
                builder.setNegativeButton( "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } );
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                } );
                builder.create().show();
                // Returning true consumes the long press, so the item click does not also open the
                // editor.
                return true;
            }
        } );
        }

    }

    @Override
    public void setListener() {
        // All three groups share onCheckedChanged, which branches on the group id.
        sexGroup.setOnCheckedChangeListener(this);
        xueyaGroup.setOnCheckedChangeListener(this);
        jiangyaGroup.setOnCheckedChangeListener(this);
        birthdayText.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        bar_left_image.setOnClickListener(this);
        ll_nightstart.setOnClickListener(this);
        ll_nightend.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The birthday text opens the picker; only its parsing of the fixed fallback date can
        // throw, and that is logged rather than shown.
        if (v.getId() == R.id.age_edit) {
            try {
                showDatePicker();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else if (v.getId() == R.id.submit_id) {
            // Besides checking the form, IsMesAllIn copies the pressure and night texts into their
            // fields, so the extras below use this submit's values.
            if (IsMesAllIn()) {
                // Both fields were checked as non-empty and nonzero in IsMesAllIn.
                // Weight is parsed as a double, as in validation, and rounded to a whole number.
                mUser.height = Integer.parseInt(heightEdit.getText().toString().trim());
                // For example, a weight of "65.5" becomes 66 and "65.4" becomes 65.
                mUser.weight = (int) Math.round(Double.parseDouble(weightEdit.getText().toString().trim()));

                NightStart = et_nightstart.getText().toString();
                NightEnd = et_nightend.getText().toString();

                // This intent is never started; it only carries the collected values back to the
                // caller as result data.
                Intent intent = new Intent(MyInfoSubmit.this, DeviceDetail4SSPPlusActivity.class);
                intent.putExtra("new_user", newUser);
                intent.putExtra("ClinicSystolicBP", ClinicSystolicBP);
                intent.putExtra("ClinicDiastolicBP", ClinicDiastolicBP);
                intent.putExtra("ClinicBP", ClinicBP);
                intent.putExtra("BPTreatment", BPTreatment);
                intent.putExtra("NightStart", NightStart);
                intent.putExtra("NightEnd", NightEnd);
                intent.putExtra("medcinedata", medcinedata);
                // The result is set before the network check. If there is no connection, the user
                // stays on this screen; leaving by back then returns RESULT_CANCELED.
                setResult(Activity.RESULT_OK,intent);

                // Without a connection the method returns before saveUser, so nothing is sent and
                // the screen stays open.
                if (!Utils.isNetworkConnected(this)) {
                    Toast.makeText(this, "没有连接网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveUser();
            }
        } else if (v.getId() == R.id.bar_left_image) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("确定放弃上传数据？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Same confirm path as onBackPressed: broadcast the finish action with no
                    // extras, cancel the result, then close.
                    Intent intent = new Intent("receiver_action_finish_50s");
                    sendBroadcast(intent);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.create().show();
        } else if (v.getId() == R.id.ll_nightstart) {
            // The chosen value replaces the start text; setCurrentValue parses the current text,
            // so it must already hold an integer.
            new NumberPickerDialog(this, new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    ((TextView) findViewById(R.id.et_nightstart)).setText("");
                    ((TextView) findViewById(R.id.et_nightstart)).setText("" + (newVal));
                }
            }, 23, 0, 0)
                    .setCurrentValue(Integer.parseInt(et_nightstart.getText().toString())).show();
        } else if (v.getId() == R.id.ll_nightend) {
            // Same as the start picker, writing the chosen value into the end text.
            new NumberPickerDialog(this, new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    ((TextView) findViewById(R.id.et_nightend)).setText("" + (newVal));
                }
            }, 23, 0, 6)
                    .setCurrentValue(Integer.parseInt(et_nightend.getText().toString())).show();
        } else if(v.getId() == R.id.iv_addmedcine){
            // Request code 0; a RESULT_OK return reloads the list.
            startActivityForResult(new Intent( this, MYHealthAddMedcineActivity.class ),0);
        }
    }

    private void saveUser() {
        // Sends the User record, which has been given height and weight in onClick and sex,
        // nickname and birthday from the listeners.
        volley.updateProfile(mUser, new BaseVolley.ResponseListener<User>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error closes the screen, and the caller still gets the RESULT_OK
                // intent set in onClick.
                finish();
            }

            @Override
            public void onResponse(Result<User> result) {
                if (result != null && result.isSuccess()) {

                    // The freshly read stored User takes the nickname returned by the server, and
                    // NewUser is saved with it only when both are non-null.
                    User userInfo = Preferences.getUserInfo();
                    if (userInfo != null && result.data != null) {
                        userInfo.nickname = result.data.nickname;
                        Preferences.saveUserInfo(userInfo);
                        Preferences.saveUser(newUser);
                    }

                    finish();
                } else {
                    // On a failed result the screen stays open, so the user can submit again.
                    showFailureNotify(result.msg);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.m_radiogroup) {
            // The two records use different codes: man is 1 in NewUser and 0 in User, woman is 2
            // and 1.
            if (checkedId == R.id.paient_sex_man) {
                newUser.real_info.sex = 1;
                mUser.sex = 0;
            } else if (checkedId == R.id.paient_sex_woman) {
                newUser.real_info.sex = 2;
                mUser.sex = 1;
            }
        } else if (group.getId() == R.id.rg_jiangya) {
            if (checkedId == R.id.rb_jiangyaweizhi) {
               BPTreatment = "0";
                ll_medcineinfo.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_jiangyashi) {
                BPTreatment = "1";
                ll_medcineinfo.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.rb_jiangyafou) {
                BPTreatment = "2";
                ll_medcineinfo.setVisibility(View.GONE);
            }
        } else if (group.getId() == R.id.rg_xueya) {
            // The else branch covers every id other than rb_xueyaweizhi, so any other choice
            // enables the pressure inputs.
            if (checkedId == R.id.rb_xueyaweizhi) {
                ClinicBP = "0";
                et_shousuo.setEnabled(false);
                et_shuzhang.setEnabled(false);
            } else {
                ClinicBP = "1";
                et_shousuo.setEnabled(true);
                et_shuzhang.setEnabled(true);
            }
        }
    }

    //显示日期dialog
    private void showDatePicker() throws ParseException {
        // Dates are handled as yyyy/MM/dd throughout, both for parsing the stored birthday and for
        // formatting the picked one.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String date = "1980/01/01";
        if (newUser != null) {
            date = newUser.real_info.birthday;

            // Turns a dashed date such as "1990-05-20" into "1990/05/20"; a null date skips this
            // and is replaced below.
            if (date != null && date.contains("-")) {
                date = date.replace("-", "/");
            }

            if(TextUtils.isEmpty(date)) {
                date = "1980/01/01";
            }

            Date dateD;
            try {
                // Unparseable text falls back to 1980/01/01; that fixed parse is what the throws
                // clause covers.
                dateD = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                dateD = simpleDateFormat.parse("1980/01/01");
            }
            Calendar cd = Calendar.getInstance(Locale.CHINA);
            cd.setTime(dateD);
            int mYear = cd.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so "1990/05/20" opens the
            // picker at year 1990, month 4, day 20.
            int mMonth = cd.get(Calendar.MONTH);
            int mDay = cd.get(Calendar.DATE);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    DatePickerDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay);
            datePickerDialog.show();

            // The limits are applied to the picker after it is shown and restrict choices to
            // 1900/01/01 through the current moment.
            DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setMinDate(0);
            datePicker.setMinDate(simpleDateFormat.parse("1900/01/01").getTime());
            datePicker.setMaxDate(System.currentTimeMillis());
        }
    }

    //确定时间
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Only the date fields are set, so the time of day stays at the current time, which keeps
        // a pick of today at or before now.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        //判断出生时间是否正确
        if (!isValidBirthday(calendar.getTime())) {
            // An invalid pick empties the text, which makes IsMesAllIn refuse submission; the
            // stored birthday is left as it was.
            birthdayText.setText("");
            Toast.makeText(context, R.string.date_error, Toast.LENGTH_SHORT).show();
        } else {
            // The format adds one to the zero-based month and pads it, so year 2000, monthOfYear 2
            // and day 7 become "2000/03/07".
            String date = simpleDateFormat.format(calendar.getTime());
            birthdayText.setText(date);
            newUser.real_info.birthday = date;

            mUser.birthday = date;
        }
    }


    //判断是否小于今天
    private boolean isValidBirthday(Date birthday) {
        // True when the birthday is at or before the present moment.
        Date today = new Date(System.currentTimeMillis());
        return today.compareTo(birthday) >= 0;
    }
    //判断是否填写姓名,出生年月,身高,体重
    private boolean IsMesAllIn() {

        // These fields are copied before any check, so they are updated even when validation
        // fails.
        ClinicSystolicBP = et_shousuo.getText().toString();
        ClinicDiastolicBP = et_shuzhang.getText().toString();
        NightStart = et_nightstart.getText().toString();
        NightEnd = et_nightend.getText().toString();
        //姓名是否为空
        if (StringUtils.isNotEmptyWithTrim(nameEdit.getText().toString())) {
            //出生日期是否为空
            if (StringUtils.isNotEmptyWithTrim(birthdayText.getText().toString())) {
                //身高是否为空
                if (StringUtils.isNotEmptyWithTrim(heightEdit.getText().toString())) {
                    //体重是否为空
                    if (StringUtils.isNotEmptyWithTrim(weightEdit.getText().toString())) {
                        //体重是否为0
                        if (Double.parseDouble(weightEdit.getText().toString()) != 0) {
                            //身高是否为0
                            if (Integer.parseInt(heightEdit.getText().toString()) != 0) {

                                // Night window and clinic pressure are checked only in bpw mode;
                                // in the basic form the method returns true once name, birthday,
                                // height and weight pass.
                                if("bpw".equals(bpwstyle)){
                                    // Hours wrap around midnight: start 22 and end 6 give -16,
                                    // which becomes 8 and passes; start 18 and end 8 give 14 and
                                    // are rejected; equal hours are rejected.
                                    int time = Integer.parseInt(NightEnd) - Integer.parseInt(NightStart);
                                    if (time == 0) {
                                        Toast.makeText(this, "夜间开始时间和夜间结束时间不能相同", Toast.LENGTH_SHORT).show();
                                        return false;
                                    } else {
                                        if (time < 0) {
                                            time = time + 24;
                                        }
                                        if (time > 12) {
                                            Toast.makeText(this, "夜间开始时间和夜间结束时间跨度不能大于12个小时", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    }

                                    // Only when measured pressures are required: both must be
                                    // filled and each must lie between 0 and 299 inclusive.
                                    if ("1".equals(ClinicBP)) {
                                        if (StringUtils.isNotEmptyWithTrim(ClinicSystolicBP)
                                                && StringUtils.isNotEmptyWithTrim(ClinicDiastolicBP)) {
                                            if (Integer.parseInt(ClinicSystolicBP) < 0 || Integer.parseInt(ClinicSystolicBP) > 299 ) {
                                                Toast.makeText(this, "请填写正确的收缩压", Toast.LENGTH_SHORT).show();
                                                return false;
                                            } else {
                                                if (Integer.parseInt(ClinicDiastolicBP) < 0 || Integer.parseInt(ClinicDiastolicBP) > 299) {
                                                    Toast.makeText(this, "请填写正确的舒张压", Toast.LENGTH_SHORT).show();
                                                    return false;
                                                }
                                            }
                                        } else {
                                            Toast.makeText(this, "请填写正确的收缩压或舒张压", Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                    }
                                }


                            } else {
                                Toast.makeText(this, "请填写正确的身高", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                        } else {
                            Toast.makeText(this, "请填写正确的体重", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    } else {
                        Toast.makeText(this, "请填写体重", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else {
                    Toast.makeText(this, "请填写身高", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(this, "请填写出生年月", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(this, "请填写姓名", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Reached only after every applicable check passed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; only confirming the dialog does, with a cancelled
        // result.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定放弃上传数据？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent("receiver_action_finish_50s");
                sendBroadcast(intent);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.create().show();
    }


    //获取用药情况
    public void getMedcineData(){
        // The argument "1" is passed to the request as is.
        volley.getMyMedcineList("1",new BaseVolley.ResponseListener<MyMedcineData[]>() {
            // Errors are ignored, leaving the current list and adapter unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(Result<MyMedcineData[]> result) {
                result.isToast = 1;
                // The list is refilled in place, so references held by the handlers and the submit
                // intent stay valid; a failed result empties it.
                if(result.isSuccess() && result.data != null) {
                    medcinedata.clear();
                    for (int i = 0; i < result.data.length; i++)
                    {
                        medcinedata.add(result.data[i]);
                    }
                }else {
                   medcinedata.clear();
                }
            //适配器
                adapter = new MyHealthMedcineAdapter(context, medcinedata);
                // A new adapter is attached on every reload, so the view always reflects the
                // refilled list.
                lv_medcinelist.setAdapter(adapter);
            }
        });

    }

    //删除药物的接口
    public void DeleteData(final String  id){
        // Success reloads the whole list from the server; on failure or error the displayed list
        // is left as it was.
        volley.DeleteMyMedcine(id, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(Result<Object> result) {
                if(result.isSuccess()){
                         getMedcineData();
                }
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes (0 for add, 1 for edit) lead to the same reload, so any successful
        // return refreshes the list.
        if(resultCode == Activity.RESULT_OK){
            getMedcineData();
        }
    }
}
