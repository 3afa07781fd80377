/*
 * Runs a cardiovascular risk questionnaire. It fills the form from the stored user profile, keeps
 * each radio group's choice as an integer code in a field, checks the typed numbers and posts
 * everything to the server. A successful post returns a record id, which a second request uses to
 * fetch the assessment, and that result opens in AscvdResultActivity. onCheckedChanged rewrites
 * the matching code whenever a radio group changes, so the int fields follow the on-screen
 * choices. submitAscvd re-reads the text boxes just before sending, and a loading overlay covers
 * the form from submit until either request ends.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodFatData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodSugarData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodpressureData;
import com.solvanex.patient.data.LookAscvdResultData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.PostAscvdSubmitResultData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;

public class MyAskQuestion extends BaseActivity implements RadioGroup.OnCheckedChangeListener{

    private static final String TAG = "MyAskQuestion";

    @Override
    public void setContentView() {
        // The layout must be inflated before initActionBar runs, because initActionBar looks up
        // views inside it.
        setContentView(R.layout.activity_myask);
        initActionBar();
    }
    private TextView title,tv_lookhistory;
    private RadioGroup sexGroup,shenghuoquyuGroup,cityTownGroup,isYongyaoGroup,isSmokeGroup,tangniaobingGroup,
            ascvdJiazushiGroup, danguchunGroup,zhidanbaiGroup;
    private EditText ageEditText,yaoweiEditText,danguchunEditText,shousuoyaEditText,zhidanbaiEditText;
    private TextView submitText;
    private ImageView barLeftImage, barBottomLine;
    @Override
    public void findIDs() {

        loading=(ProgressBar)findViewById(R.id.loading);
        rl_loading=(RelativeLayout) findViewById(R.id.rl_loading);
        // On API levels above 22 the progress bar gets a separate indeterminate drawable,
        // loading_api23.
        if(Build.VERSION.SDK_INT  > 22){
            Drawable mDrawable = this.getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(mDrawable);
        }
        // The overlay starts hidden so the form can be used until a submit shows it.
        hideLoading();

        ageEditText=(EditText)findViewById(R.id.age_edit_id);
        yaoweiEditText=(EditText)findViewById(R.id.yaowei_id);
        danguchunEditText=(EditText)findViewById(R.id.danguchun_value_id);
        shousuoyaEditText=(EditText)findViewById(R.id.shousuoya_value);
        zhidanbaiEditText=(EditText)findViewById(R.id.gaomidu_value_id);

        sexGroup=(RadioGroup)findViewById(R.id.sex_group_id);
        shenghuoquyuGroup=(RadioGroup)findViewById(R.id.shenghuodiqu_group_id);
        cityTownGroup=(RadioGroup)findViewById(R.id.city_town_group_id);
        isYongyaoGroup=(RadioGroup)findViewById(R.id.is_yongyao_group_id);
        isSmokeGroup=(RadioGroup)findViewById(R.id.smoke_group_id);
        tangniaobingGroup=(RadioGroup)findViewById(R.id.tangniaobing_group_id);
        ascvdJiazushiGroup=(RadioGroup)findViewById(R.id.ascvd_jiazushi_group_id);

        danguchunGroup=(RadioGroup)findViewById(R.id.danguchun_danwei_id);
        zhidanbaiGroup=(RadioGroup)findViewById(R.id.gaomidu_danwei_id);

        submitText=(TextView)findViewById(R.id.submit_id);
        tv_lookhistory = (TextView)findViewById(R.id.tv_lookhistory);
        // These default choices match the starting codes set in initData; SetInitInfo may then
        // replace them from the profile.
        sexGroup.check(R.id.man_id);
        shenghuoquyuGroup.check(R.id.nanfang_id);
        cityTownGroup.check(R.id.city_id);
        isYongyaoGroup.check(R.id.no_yongyao);
        isSmokeGroup.check(R.id.no_smoke);
        tangniaobingGroup.check(R.id.no_tangniaobing);
        ascvdJiazushiGroup.check(R.id.has_no_ascvd_jiazushi);
        danguchunGroup.check(R.id.mg_dl_id);
        zhidanbaiGroup.check(R.id.gaomidu_mg_dl_id);
    }
    private BaseVolley volley;
    private NewUser newUser;

    private MyHealthOtherBloodFatData myHealthOtherBloodFatData = new MyHealthOtherBloodFatData();
    private MyHealthOtherBloodSugarData myHealthOtherBloodSugarData = new MyHealthOtherBloodSugarData();
    private MyHealthOtherBloodpressureData myHealthOtherBloodpressureData = new MyHealthOtherBloodpressureData();

    /**
     * Codes are sent as they stand: sex is 1 for male and 2 for female, region is 0 for south and
     * 1 for north, iscity is 1 for city and 0 for rural, the yes/no flags are 1 for yes, and the
     * two unit codes are 1 for mg/dl and 2 for mmol/l.
     */
    private int sex,shenghuodiqu,iscity,ismed,isSmoke,isTangniaobing,isascvd,ch_unit,dl_unit;
    /**
     * These hold the trimmed texts of the five input boxes, refreshed by submitAscvd before each
     * send.
     */
    private String age,yaoweiValue,danguchunValue,shousuoya,high_dl;
    private ProgressBar loading;
    private RelativeLayout rl_loading;
    @Override
    public void initData() {
        // SetInitInfo reads newUser.real_info, so the stored user must carry that object.
        newUser = Preferences.getUser();
        sex = 1;        //　１是男性
        shenghuodiqu  = 0;     //0是南方，北方是１
        iscity = 1;            // 1是城镇家庭，0是农村家庭
        ismed = 0;             //高血压用药
        isSmoke = 0;//有吸烟习惯的为１
        isTangniaobing = 0; //0是无糖尿病，1是有糖尿病
        isascvd = 0;        //0是无家族史，1是有家族史
        ch_unit = 1;        //总胆固醇的单位，1是mg/dl,2是mmol/l;
        dl_unit = 1;
        volley = BaseVolley.getInstance(this);
        SetInitInfo();
    }

    private void SetInitInfo() {
        // The profile's sex value is copied as is; any value other than 1 checks the female
        // button.
        sex = newUser.real_info.sex ;
        if(sex == 1){
            sexGroup.check(R.id.man_id);
        }else {
            sexGroup.check(R.id.woman_id);
        }

        // The age is computed from the profile birthday and only pre-fills the box; the box text
        // is re-read on submit.
        age = DateUtils.getAge(newUser.real_info.birthday);
        ageEditText.setText(age);

        // Only the exact stored text for south selects south; any other value, null included,
        // selects north with code 1.
        if("南方".equals(newUser.real_info.country)){
            shenghuodiqu  = 0;     //0是南方，北方是１
            shenghuoquyuGroup.check(R.id.nanfang_id);
        }else {
            shenghuodiqu  = 1;     //0是南方，北方是１
            shenghuoquyuGroup.check(R.id.beifang_id);
        }

        // Concatenating with "" turns a null or numeric waist into text; a null is shown as an
        // empty box.
        yaoweiValue = newUser.real_info.waist + "" ;
        if ("null".equals(yaoweiValue)) {
            yaoweiValue = "";
        }

        yaoweiEditText.setText(yaoweiValue);

        // Stored smoking code "0" checks the smoking button with code 1, while "1" and "2" check
        // non-smoking; any other value keeps the default 0.
        if("0".equals(newUser.real_info.is_smoke)){
            isSmoke = 1;//有吸烟习惯的为１
            isSmokeGroup.check(R.id.yes_smoke);
        }else if("1".equals(newUser.real_info.is_smoke)){
            isSmoke = 0;//无吸烟习惯的为0
            isSmokeGroup.check(R.id.no_smoke);
        }else if("2".equals(newUser.real_info.is_smoke)){
            isSmoke = 0;//无吸烟习惯的为0
            isSmokeGroup.check(R.id.no_smoke);
        }

        // A null parse result means there is no blood-fat record, and the cholesterol boxes and
        // both units keep their defaults.
        myHealthOtherBloodFatData = JsonUtils.fromJson(newUser.real_info.bloodfat_data, MyHealthOtherBloodFatData.class);

        if (myHealthOtherBloodFatData != null){
            danguchunValue=myHealthOtherBloodFatData.total_cholesterol;
            high_dl=myHealthOtherBloodFatData.high_cholesterol;
            // A non-blank stored total cholesterol switches its unit to mmol/l (code 2), and the
            // same test on HDL switches that unit on its own, so stored values are read as mmol/l.
            if (StringUtils.isNotEmptyWithTrim(danguchunValue)){
                danguchunGroup.check(R.id.mmol_l_id);
                ch_unit = 2;        //总胆固醇的单位，1是mg/dl,2是mmol/l;
            }
            if (StringUtils.isNotEmptyWithTrim(high_dl)){
                zhidanbaiGroup.check(R.id.gaomidu_mmol_l_id);
                dl_unit = 2;
            }
            danguchunEditText.setText(danguchunValue);
            zhidanbaiEditText.setText(high_dl);
        }
        myHealthOtherBloodpressureData = JsonUtils.fromJson(newUser.real_info.bloodpressure_data , MyHealthOtherBloodpressureData.class);

        if(myHealthOtherBloodpressureData != null){
            // Only the option "ill_medicine" counts as taking blood-pressure medicine; if there is
            // no record, the default 0 stays.
            if("ill_medicine".equals(myHealthOtherBloodpressureData.option)){
                ismed = 1;
                isYongyaoGroup.check(R.id.yes_yongyao);
            }else {
                ismed = 0;
                isYongyaoGroup.check(R.id.no_yongyao);
            }
        }
        myHealthOtherBloodSugarData = JsonUtils.fromJson(newUser.real_info.bloodsugar_data, MyHealthOtherBloodSugarData.class);

        if(myHealthOtherBloodSugarData != null){
            // Only the option "diabetes" sets the diabetes flag; any other option clears it, and a
            // missing record leaves the default.
            if ("diabetes".equals(myHealthOtherBloodSugarData.option)) {
                tangniaobingGroup.check(R.id.yes_tangniaobing);
                isTangniaobing = 1; //0是无糖尿病，1是有糖尿病
            }
            else {
                tangniaobingGroup.check(R.id.no_tangniaobing);
                isTangniaobing = 0; //0是无糖尿病，1是有糖尿病
            }
        }
    }

    @Override
    public void setListener() {
        // A single listener serves all nine groups; onCheckedChanged tells them apart by group id.
        this.sexGroup.setOnCheckedChangeListener(this);
        this.shenghuoquyuGroup.setOnCheckedChangeListener(this);
        this.cityTownGroup.setOnCheckedChangeListener(this);
        this.isYongyaoGroup.setOnCheckedChangeListener(this);
        this.isSmokeGroup.setOnCheckedChangeListener(this);
        this.tangniaobingGroup.setOnCheckedChangeListener(this);
        this.ascvdJiazushiGroup.setOnCheckedChangeListener(this);
        this.danguchunGroup.setOnCheckedChangeListener(this);
        this.zhidanbaiGroup.setOnCheckedChangeListener(this);

        // Both the submit button and the history link go to onClick(View).
        submitText.setOnClickListener(this);
        tv_lookhistory.setOnClickListener(this);
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("心脑血管病发病风险评估");
        barLeftImage = (ImageView)findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_id:
                // submitAscvd returns true when the form is rejected, after it has shown a toast,
                // so the overlay and the request are skipped.
                if(submitAscvd()){
                    return;
                }
                // The overlay goes up before the request; the callbacks in Submit and lookResult
                // take it down.
                showLoading();
                Submit();
                break;
            case R.id.tv_lookhistory:
                startActivity(new Intent(this,HistoryAsk.class));
                break;
            default:
                break;
        }
    }

    /**
     * Reads all five boxes into the fields and checks them in order: age, waist, total
     * cholesterol, systolic pressure, then HDL. It first looks for a blank box and then for a zero
     * value, and stops at the first failure with a toast and a return of true.
     */
    private boolean submitAscvd(){
         age=ageEditText.getText().toString().trim();
         yaoweiValue=yaoweiEditText.getText().toString().trim();
         danguchunValue=danguchunEditText.getText().toString().trim();
         shousuoya=shousuoyaEditText.getText().toString().trim();
         high_dl=zhidanbaiEditText.getText().toString().trim();
         if(StringUtils.isEmptyWithTrim(age)){
             Toast.makeText(this,"请输入年龄",Toast.LENGTH_SHORT).show();
             return true;
         }
        if(StringUtils.isEmptyWithTrim(yaoweiValue)){
            Toast.makeText(this,"请输入腰围",Toast.LENGTH_SHORT).show();
            return true;
        }
        if(StringUtils.isEmptyWithTrim(danguchunValue)){
            Toast.makeText(this,"请输入总胆固醇",Toast.LENGTH_SHORT).show();
            return true;
        }
        if(StringUtils.isEmptyWithTrim(shousuoya)){
            Toast.makeText(this,"请输入收缩压",Toast.LENGTH_SHORT).show();
            return true;
        }
        if(StringUtils.isEmptyWithTrim(high_dl)){
            Toast.makeText(this,"请输入高密度脂蛋白",Toast.LENGTH_SHORT).show();
            return true;
        }

        // Age, waist and systolic pressure are truncated to int before the zero test, so "0.6"
        // becomes 0 and is rejected. Cholesterol and HDL compare the full double, so "0.6" passes.
        if (Double.valueOf(age).intValue() == 0){
            Toast.makeText(this,"请输入正确的年龄",Toast.LENGTH_SHORT).show();
            return true;
        }

        if (Double.valueOf(yaoweiValue).intValue() == 0){
            Toast.makeText(this,"请输入正确的腰围",Toast.LENGTH_SHORT).show();
            return true;
        }

        if (Double.parseDouble(danguchunValue) == 0){
            Toast.makeText(this,"请输入正确的总胆固醇",Toast.LENGTH_SHORT).show();
            return true;
        }

        if (Double.valueOf(shousuoya).intValue() == 0){
            Toast.makeText(this,"请输入正确的收缩压",Toast.LENGTH_SHORT).show();
            return true;
        }

        if (Double.parseDouble(high_dl) == 0){
            Toast.makeText(this,"请输入正确的高密度脂蛋白",Toast.LENGTH_SHORT).show();
            return true;
        }
        // False means every check passed and the caller may submit.
        return false;
    }

    /**
     * Sends the current codes and texts. The loading overlay shown before this call is hidden when
     * the result lookup succeeds or any request fails.
     */
    private void Submit() {

        // The arguments mix ints and Strings in a fixed order, so swapping two of the same type
        // would still compile and send wrong values. Each unit code follows its value: ch_unit
        // after total cholesterol and dl_unit after HDL.
        volley.postAscvdSubmit(sex, age, ismed, shousuoya, danguchunValue, ch_unit, high_dl, dl_unit, yaoweiValue, isSmoke,
                isTangniaobing,shenghuodiqu, iscity, isascvd, new BaseVolley.ResponseListener<PostAscvdSubmitResultData>() {
                    @Override
                    public void onResponse(Result<PostAscvdSubmitResultData> result) {
                        // The call needs both a success flag and data; the returned id then chains
                        // into lookResult, and the overlay stays up until that request ends.
                        if (result.data != null && result.isSuccess()){
                            lookResult(result.data.id);
                        }else {
                            Log.e(TAG,"onResponse: er = " + result.msg);
                            hideLoading();
                            Toast.makeText(MyAskQuestion.this,"提交失败，请稍后重试",Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG,"onErrorResponse: error = " + error.getMessage());
                        hideLoading();
                        Toast.makeText(MyAskQuestion.this,"提交失败，请稍后重试",Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches the assessment for the id returned by the submit; every branch takes the overlay
     * down.
     */
    private void lookResult(String resultId) {
        volley.getAscvdResult(resultId, new BaseVolley.ResponseListener<LookAscvdResultData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"onErrorResponse: error = " + error.getMessage());
                hideLoading();
                Toast.makeText(MyAskQuestion.this,"获取结果失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<LookAscvdResultData> result) {
                if (result.isSuccess() && result.data != null){
                    hideLoading();
                    Log.d(TAG,"onResponse: resname = " + result.data.resname);
                    Intent ascvd = new Intent(MyAskQuestion.this,AscvdResultActivity.class);
                    // The whole result object goes in as one extra under "lookAscvdResultData" for
                    // AscvdResultActivity to read.
                    ascvd.putExtra("lookAscvdResultData",result.data);
                    startActivity(ascvd);
                }else {
                    Log.e(TAG,"onResponse: er = " + result.msg);
                    hideLoading();
                    Toast.makeText(MyAskQuestion.this,"获取结果失败，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Dispatches on the group first, then on the checked button; an id not matched leaves
        // every code unchanged.
        switch (group.getId()){
            case R.id.sex_group_id:
                if(checkedId == R.id.man_id){
                    sex  = 1;
                }else if(checkedId == R.id.woman_id){
                    sex  = 2;
                }
                break;
            case R.id.shenghuodiqu_group_id:
                if(checkedId == R.id.beifang_id){
                    shenghuodiqu  = 1;
                }else if(checkedId == R.id.nanfang_id){
                    shenghuodiqu  = 0;
                }
                break;
            case R.id.city_town_group_id:
                if(checkedId == R.id.city_id){
                    iscity  = 1;
                }else if(checkedId == R.id.town_id){
                    iscity  = 0;//农村为0
                }
                break;
            case R.id.is_yongyao_group_id:
                if(checkedId == R.id.yes_yongyao){
                    ismed  = 1;
                }else if(checkedId == R.id.no_yongyao){
                    ismed  = 0;//不用药为0
                }
                break;
            case R.id.smoke_group_id:
                if(checkedId == R.id.yes_smoke){
                    isSmoke  = 1;//有吸烟习惯的为１
                }else if(checkedId == R.id.no_smoke){
                    isSmoke  = 0;//无吸烟习惯的为0
                }
                break;
            case R.id.tangniaobing_group_id:
                if(checkedId == R.id.yes_tangniaobing){
                    isTangniaobing  = 1;//有糖尿病为１
                }else if(checkedId == R.id.no_tangniaobing){
                    isTangniaobing  = 0;//无糖尿病为0
                }
                break;
            case R.id.ascvd_jiazushi_group_id:
                if(checkedId == R.id.has_ascvd_jiazushi){
                    isascvd  = 1;//有家族史
                }else if(checkedId == R.id.has_no_ascvd_jiazushi){
                    isascvd  = 0;//无家族史
                }
                break;
            case R.id.danguchun_danwei_id:
                if(checkedId == R.id.mg_dl_id){
                    // A unit change only swaps the box hint to that unit's range (80-400 for
                    // mg/dl, 2-11 for mmol/l); the typed number is not converted.
                    danguchunEditText.setHint("80-400");
                    ch_unit = 1;                // 1是mg/dl的单位
                }else if(checkedId == R.id.mmol_l_id){
                    ch_unit = 2;                // 2是mmol/l的单位
                    danguchunEditText.setHint("2-11");
                }
                break;
            case R.id.gaomidu_danwei_id:
                if(checkedId == R.id.gaomidu_mg_dl_id){
                    // The HDL hint follows the same rule: 20-130 for mg/dl and 0.5-4 for mmol/l.
                    zhidanbaiEditText.setHint("20-130");
                    dl_unit = 1;                // 1是mg/dl的单位
                }else if(checkedId == R.id.gaomidu_mmol_l_id){
                    zhidanbaiEditText.setHint("0.5-4");
                    dl_unit = 2;                // 2是mmol/l的单位
                }
                break;

                default:break;
        }
    }
    /**
     * Shows the container and its spinner together.
     */
    public void showLoading() {

        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);

    }

    /**
     * Only the container is set to GONE; the spinner inside keeps VISIBLE and is hidden with its
     * parent.
     */
    public void hideLoading() {

        rl_loading.setVisibility(View.GONE);
    }


}
