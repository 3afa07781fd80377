/*
 * Shows and edits the user's basic profile together with a patient record that travels as a JSON
 * string inside it. Each onResume fetches the profile through BaseVolley, fills the text views,
 * and parses patient_info into patientInfo; loaded turns true only after a successful fetch that
 * returned data. Row taps open editors (MyInfoDialog, ShowDialog choice lists, or a date picker)
 * that write only into the text views. Saving reads every view back into userInfo and patientInfo,
 * serializes patientInfo into userInfo.patient_info and posts the result.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.PatientInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.RequestResult;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.UserInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyInfoDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener{

    private TextView title,rightText;
    private RelativeLayout rl_bingshi,rl_name,rl_sex,rl_birthday,rl_nation,rl_culture,rl_married,rl_address,rl_stime,rl_deviceinfo;
    private TextView tv_name,tv_sex,tv_birthday,tv_mobile,tv_minzu,tv_wenhua,tv_hunyin,tv_zhuzhi,tv_starttreattime;

    private BaseVolley volley;
    /**
     * Row to preselect in ShowDialog. As a field it keeps its last value when the current text
     * matches no item: after picking row 3 of the marriage list, opening the two-item sex list
     * with empty text passes 3, which ShowDialog turns into -1 (nothing selected).
     */
    private int index;
    /**
     * Row selected in the open choice dialog. It starts at the preselected row and follows taps.
     */
    private int finalIndex;

    /**
     * Starts as an empty object; SaveInfo sends nothing until a fetch has filled it.
     */
    private UserInfo userInfo=new UserInfo();
    /**
     * Gates the two sub-screen rows and SaveInfo, so userInfo is neither passed on nor sent before
     * a fetch has filled it.
     */
    private boolean loaded;
    /**
     * Replaced by the parsed patient_info on fetch; it stays the previous object when that field
     * is blank, and SaveInfo serializes whatever it holds.
     */
    private PatientInfo patientInfo = new PatientInfo();
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_personinfo);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("基本信息");
        rl_bingshi = (RelativeLayout)findViewById(R.id.rl_bingshi);
        rl_deviceinfo = (RelativeLayout)findViewById(R.id.rl_deviceinfo);
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_sex = (TextView)findViewById(R.id.tv_sex);
        tv_birthday = (TextView)findViewById(R.id.tv_birthday);
        tv_mobile = (TextView)findViewById(R.id.tv_mobile);
        tv_minzu = (TextView)findViewById(R.id.tv_minzu);
        tv_wenhua = (TextView)findViewById(R.id.tv_wenhua);
        tv_hunyin = (TextView)findViewById(R.id.tv_hunyin);
        tv_zhuzhi = (TextView)findViewById(R.id.tv_zhuzhi);
        tv_starttreattime = (TextView)findViewById(R.id.tv_starttreattime);

        rl_name = (RelativeLayout)findViewById(R.id.rl_name);
        rl_sex = (RelativeLayout)findViewById(R.id.rl_sex);
        rl_birthday = (RelativeLayout)findViewById(R.id.rl_birthday);
        rl_nation = (RelativeLayout)findViewById(R.id.rl_nation);
        rl_culture = (RelativeLayout)findViewById(R.id.rl_culture);
        rl_married = (RelativeLayout)findViewById(R.id.rl_married);
        rl_address = (RelativeLayout)findViewById(R.id.rl_address);
        rl_stime = (RelativeLayout)findViewById(R.id.rl_stime);

        rightText = (TextView)findViewById(R.id.bar_right_text);
        rightText.setText("保存");
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, including a return from the sub-screens; a successful
        // response overwrites the text views, so edits not yet saved are replaced.
        getPaientInfoData();
    }

    @Override
    public void setListener() {
        rl_bingshi.setOnClickListener(this);
        rl_deviceinfo.setOnClickListener(this);
        rl_name.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_birthday.setOnClickListener(this);
        rl_nation.setOnClickListener(this);
        rl_culture.setOnClickListener(this);
        rl_married.setOnClickListener(this);
        rl_address.setOnClickListener(this);
        rl_stime.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bar_right_text:

                SaveInfo();

                break;
            case R.id.rl_bingshi:
                // The extra carries the userInfo from the last fetch.
                if (loaded) startActivity(new Intent(this, BingShiActivity.class).putExtra("info",userInfo));
                break;
            case R.id.rl_deviceinfo:
                if (loaded) startActivity(new Intent(this, DeviceInfoActivity.class).putExtra("info",userInfo));
                break;
            case R.id.rl_name:
                new MyInfoDialog(context, 1, "", tv_name).show();
                break;
            case R.id.rl_sex:

                String[] items = {"男","女"};

                // The preselected row comes from the current text, compared to the items by
                // position; empty or unmatched text leaves index unchanged.
                if (StringUtils.isNotEmptyWithTrim(tv_sex.getText().toString())){
                    if ("男".equals(tv_sex.getText().toString())){
                        index=0;
                    }else if (StringUtils.isNotEmptyWithTrim(tv_sex.getText().toString())
                            && "女".equals(tv_sex.getText().toString())){
                        index=1;
                    }
                }
                ShowDialog(index,tv_sex,items);

                break;
            case R.id.rl_address:
                new MyInfoDialog(context, 11, "", tv_zhuzhi).show();
                break;
            case R.id.rl_birthday:
                try {
                    showDatePicker();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_nation:
                new MyInfoDialog(context, 10, "", tv_minzu).show();
                break;
            case R.id.rl_culture:
                String[] wenhuaitems = {"小学及以下","初中","高中","中专","大学专科","大学本科","硕士研究生及以上"};
                String ys = tv_wenhua.getText().toString();
                // Each label's index must equal its position in wenhuaitems, or the wrong row is
                // preselected.
                if (StringUtils.isNotEmptyWithTrim(tv_wenhua.getText().toString())){
                    if ("小学及以下".equals(ys)){
                        index=0;
                    }
                    if ("初中".equals(ys)){
                        index=1;
                    }
                    if ("高中".equals(ys)){
                        index=2;
                    }
                    if ("中专".equals(ys)){
                        index=3;
                    }
                    if ("大学专科".equals(ys)){
                        index=4;
                    }
                    if ("大学本科".equals(ys)){
                        index=5;
                    }
                    if ("硕士研究生及以上".equals(ys)){
                        index=6;
                    }
                }
                ShowDialog(index,tv_wenhua,wenhuaitems);
                break;
            case R.id.rl_married:
                String[] marriageitems = {"未婚","已婚","离异","丧偶"};
                String yfh = tv_hunyin.getText().toString();
                // Same position mapping against marriageitems.
                if (StringUtils.isNotEmptyWithTrim(tv_hunyin.getText().toString())){
                    if ("未婚".equals(yfh)){
                        index=0;
                    }
                    if ("已婚".equals(yfh)){
                        index=1;
                    }
                    if ("离异".equals(yfh)){
                        index=2;
                    }
                    if ("丧偶".equals(yfh)){
                        index=3;
                    }
                }
                ShowDialog(index,tv_hunyin,marriageitems);
                break;
            case  R.id.rl_stime:
                try {
                    showDatePickers();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showDatePickers() throws ParseException {

        // Seeds from patientInfo.s_time, which changes only in SaveInfo, so a date picked earlier
        // on this visit is not the initial value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        String time = "";
        if(StringUtils.isNotEmptyWithTrim(patientInfo.s_time)){
            time = DateUtils.LongstringtoDataString(patientInfo.s_time);
        }

        // The parse pattern uses slashes, so hyphen-separated dates are rewritten to match it.
        if (time.contains("-")){
            time = time.replace("-","/");
        }

        time = TextUtils.isEmpty(time) ? "1980/01/01" : time;

        Date date;
        try {
            // Unparseable text falls back to the fixed default date, so the picker always opens.
            date = sdf.parse(time);
        } catch (ParseException e) {
            date = sdf.parse("1980/01/01");
        }

        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTime(date);
        int mYear = c.get(Calendar.YEAR);
        // Calendar months are zero-based, which is the form DatePickerDialog takes.
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(PersonInfoActivity.this,
                DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Writes with hyphens; SaveInfo hands this exact text to
                        // DateUtils.dateToStamps.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar c = Calendar.getInstance(Locale.CHINA);
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The calendar keeps the current time of day, so today yields a moment no
                        // later than now and passes; tomorrow is rejected and the view is cleared
                        // and flagged.
                        if (!isValidBirthday(c.getTime())) {
                            tv_starttreattime.setText("");
                            tv_starttreattime.setError(getString(R.string.date_error));
                            Toast.makeText(context, "请选择正确的日期",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            tv_starttreattime.setError(null);
                            String formatDate = sdf.format(c.getTime());
                            tv_starttreattime.setText(formatDate);
                        }
                    }
                }
                , mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void getPaientInfoData() {

        volley.getPaientInfo(new BaseVolley.ResponseListener<UserInfo>() {
            @Override
            public void onResponse(Result<UserInfo> data) {

                // Nothing changes on a failed result or null data; loaded keeps its previous
                // value.
                if (data.isSuccess()){
                    if (data.data!=null){
                        userInfo=data.data;
                        loaded = true;

                        if (userInfo!=null){
                            tv_name.setText(userInfo.uname);
                            tv_sex.setText(userInfo.GetSexString());
                            tv_birthday.setText(userInfo.birthday+"");
                            tv_mobile.setText(userInfo.mobile);
                            tv_minzu.setText(userInfo.nation);
                            tv_zhuzhi.setText(userInfo.address);

                            if (StringUtils.isNotEmptyWithTrim(userInfo.patient_info)){
                                // patientInfo is replaced only when patient_info is non-blank;
                                // culture and marriage views are filled from it.
                                patientInfo = JsonUtils.fromJson(userInfo.patient_info, PatientInfo.class);
                                tv_wenhua.setText(patientInfo.GetCultureString(patientInfo.culture));
                                tv_hunyin.setText(patientInfo.GetMarriedString());

                                if(StringUtils.isNotEmptyWithTrim(patientInfo.s_time)){
                                    // s_time is stored in the form
                                    // DateUtils.LongstringtoDataString takes; when it is blank the
                                    // view keeps its previous text.
                                    tv_starttreattime.setText(DateUtils.LongstringtoDataString(patientInfo.s_time));
                                }

                            }
                        }
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError errorMessage) {
                // Network failure only shows a toast; views and loaded are untouched.
                Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shows a single-choice list preselected at index and writes the confirmed item into v. The
     * selection lives in finalIndex, not the dialog; an index outside s opens with no row
     * selected.
     */
    public void ShowDialog(int index, final TextView v, final String[] s) {
        if (index >= s.length) index = -1;
        finalIndex = index;

        new AlertDialog.Builder(this)
                .setTitle("")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // finalIndex is -1 when no row was picked, so confirming then leaves v
                        // unchanged.
                        if (finalIndex >= 0) v.setText(s[finalIndex]);
                    }
                })
        .setSingleChoiceItems(s, index,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // A tap only records the row; the text is written on confirm.
                        PersonInfoActivity.this.finalIndex = which;
                    }
                })
        .setNegativeButton("取消", new DialogInterface.OnClickListener(){

            // Cancel writes nothing, so the view keeps its prior text.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        }).create().show();

    }

    private void showDatePicker() throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // Seeds from the fetched userInfo.birthday, not from the view.
        if(userInfo!=null){
            String birthday = userInfo.birthday;

            if (birthday.contains("-")){
                birthday = birthday.replace("-","/");
            }

            birthday = TextUtils.isEmpty(birthday) ? "1980/01/01" : birthday;

            Date date;
            try {
                date = sdf.parse(birthday);
            } catch (ParseException e) {
                date = sdf.parse("1980/01/01");
            }

            Calendar c = Calendar.getInstance(Locale.CHINA);
            c.setTime(date);
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            // Passing this routes the result to this activity's onDateSet below.
            DatePickerDialog datePickerDialog = new DatePickerDialog(PersonInfoActivity.this,
                    DatePickerDialog.THEME_HOLO_LIGHT, this
                    , mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Birthday text uses slashes; SaveInfo copies it into userInfo.birthday as it stands.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (!isValidBirthday(c.getTime())) {
            tv_birthday.setText("");
            tv_birthday.setError(getString(R.string.date_error));
            Toast.makeText(this, "请选择正确的日期",
                    Toast.LENGTH_SHORT).show();
        }else{
            tv_birthday.setError(null);
            String formatDate = sdf.format(c.getTime());
            tv_birthday.setText(formatDate);
        }
    }
    // A date is valid when it is not in the future
    private boolean isValidBirthday(Date birthday) {
        // compare >= 0 means now is at or after the date, so the present moment counts as valid.
        Date now = new Date(System.currentTimeMillis());
        int compare = now.compareTo(birthday);
        return compare >= 0;
    }

    private void SaveInfo(){
        // Without a successful fetch userInfo is still the empty initial object, so the save stops
        // here.
        if (!loaded) {
            Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
            return;
        }
        userInfo.uname = tv_name.getText().toString();
        userInfo.sex = userInfo.GetSex(tv_sex.getText().toString());
        userInfo.birthday = tv_birthday.getText().toString();
        // No row edits the mobile view, so this sends back the fetched value.
        userInfo.mobile = tv_mobile.getText().toString();
        userInfo.nation = tv_minzu.getText().toString();
        userInfo.address = tv_zhuzhi.getText().toString();

        patientInfo.culture = patientInfo.GetCulture(tv_wenhua.getText().toString());
        patientInfo.is_married = patientInfo.GetMarried(tv_hunyin.getText().toString());
        try {
            // If the text cannot be parsed, the exception skips the assignment and s_time keeps
            // its previous value.
            patientInfo.s_time = DateUtils.dateToStamps(tv_starttreattime.getText().toString())+"";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Must follow the patientInfo assignments above, since the JSON is taken once here.
        userInfo.patient_info=JsonUtils.toJson(patientInfo);

        volley.editPaientInfo(userInfo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RequestResult requestResult = JsonUtils.fromJson(response.toString(), RequestResult.class);
                // Only code 200 shows the server's data text and closes the screen; any other code
                // leaves it open with no message.
                if (requestResult.code==200){
                    Toast.makeText(context, requestResult.data, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }


}
