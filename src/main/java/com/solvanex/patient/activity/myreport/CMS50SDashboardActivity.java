/*
 * Loads one report by the id passed in the launching intent and lays it out as a dashboard:
 * patient details, an ODI gauge with a moving pointer, a low-oxygen ratio bar, an SpO2 level
 * chart, a pulse-rate pie chart and advice text. initData sends a single BaseVolley request, and
 * its success listener fills every section. Placement that needs measured view sizes or laid-out
 * bounds is deferred with post or postDelayed. The age field set in that listener picks the
 * thresholds for the gauge and the bar, and it is later handed to the trend screen. Screenshot and
 * share go through the PermissionsDispatcher class, which checks storage permissions before it
 * calls screenShot or share.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.myreport.Lsao2ListAdapter;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ReportNewBootPageData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ButtonUtils;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.PieChartUtil;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.ScreenSHotAndShare;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.github.mikephil.charting.charts.PieChart;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher pairs this annotation with the annotated methods below to provide
 * CMS50SDashboardActivityPermissionsDispatcher. onClick and onRequestPermissionsResult call into
 * that class, and its method names follow the annotated method names, so renaming those methods
 * changes what the calls must use.
 */
@RuntimePermissions
public class CMS50SDashboardActivity extends BaseActivity{
    /**
     * LOG
     */
    private static final String TAG = "CMS50SDashboardActivity";

    /*基本信息 */
    private TextView nameText;
    private TextView sexText;
    private TextView ageText;
    private TextView tizhiText;
    private TextView jianchaDateText;
    private TextView jianchaTimeText;
    /**
     * Gauge pointer. It becomes visible when a successful response arrives, and the delayed
     * runnable in the success listener then shifts it along a circle by the ODI value.
     */
    private ImageView mPointer;
    private TextView odiText;
    private TextView yanzhongchengduText;
    /**
     * Spinner shown from findIDs onward. It is hidden either in the pointer-moving runnable or in
     * the error callback.
     */
    private ProgressBar loading;

    /**
     * Its measured width is the full length of the low-oxygen bar. Every segment width, tick
     * position and marker offset in setTS90Data is a fraction of that width.
     */
    private TextView bgDiyangbilvText;
    private TextView percent1Text;
    private TextView percent5Text;
    private TextView percent20Text;
    private TextView percent40Text;
    private TextView percent80Text;
    /**
     * xiaoyu1Text through dayu80Text are the six bar segments for up to 1, 1–5, 5–20, 20–40, 40–80
     * and above 80 percent. setTS90Data sets widths only for the segments up to the current value.
     */
    private TextView xiaoyu1Text;
    private TextView dayu1Text;
    private TextView dayu5Text;
    private TextView dayu20Text;
    private TextView dayu40Text;
    private TextView dayu80Text;
    private ImageView diyangbilv_1_image;
    /**
     * Marker for the current value. The success listener makes it red above 1 percent and green
     * otherwise, before setTS90Data moves it.
     */
    private ImageView diyangbilv_current;
    private TextView diyangbilvTitleText;
    private TextView diyangbilvSubTitleText;
    /**
     * Percentage label above the marker. It is positioned with LinearLayout parameters, while the
     * bar pieces use RelativeLayout ones.
     */
    private TextView currentPositionText;

    private GridView myGridView;
    /**
     * Labels for the 80, 85 and 90 percent levels of the SpO2 chart. setTopMargin places them on a
     * 100 dp scale whose floor follows the lowest recorded value.
     */
    private TextView lsao2_80_text;
    private TextView lsao2_85_text;
    private TextView lsao2_90_text;
    private TextView minLsao2Text;
    private TextView minLsao2TimeText;

    private PieChart pieChart;

    private TextView zhidaojianyiContent;

    private TextView lookBtn;
    private TextView onlineBtn;
    private TextView lookQushiBtn;
    private TextView mTextView_pormpt;

    private TextView screenShot;
    private TextView share;
    private ScrollView scrollView;

    /*actionbar */
    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;
    /**
     * Set from BaseVolley.getInstance in initData, just before the report request is made.
     */
    private BaseVolley volley;
    /**
     * Replaced in findIDs by the stored user from Preferences. Only its report_config is read
     * here.
     */
    private User user = new User();

    private String reportId;
    /**
     * pdf_url comes from the intent and goes unchanged to the PDF viewer and to the chat bundle.
     * uid decides whether the trend button shows, and it is forwarded to the trend screen.
     */
    private String pdf_url;
    private String uid;
    /**
     * Stays 0 until a successful response sets it, so a tap on the trend button before then passes
     * 0.
     */
    private int age;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_50s_dashboard);
    }


    /**
     * Binds every view this screen writes to. initData and setListener use these fields without
     * null checks, so this method must have run before them.
     */
    @Override
    public void findIDs() {
        initActionBar();

        nameText = (TextView)findViewById(R.id.name_id) ;
        sexText = (TextView)findViewById(R.id.sex_id) ;
        ageText = (TextView)findViewById(R.id.age_id) ;
        tizhiText = (TextView)findViewById(R.id.tizhi_id) ;
        jianchaDateText = (TextView)findViewById(R.id.jiancha_date_text) ;
        jianchaTimeText = (TextView)findViewById(R.id.jiancha_time_text) ;
        mPointer = (ImageView)findViewById(R.id.report_pointer) ;
        odiText = (TextView)findViewById(R.id.odi_text) ;
        yanzhongchengduText = (TextView)findViewById(R.id.yanzhong_chengdu) ;
        loading = (ProgressBar)findViewById(R.id.loading) ;
        loading.setVisibility(View.VISIBLE);
        // SDK_INT above 22 means API 23 or later, where the spinner gets the loading_api23
        // drawable. Older releases keep the layout's own indeterminate drawable.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            Drawable drawable = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable);
        }
        bgDiyangbilvText = (TextView)findViewById(R.id.bg_diyangbilv_id) ;
        percent1Text = (TextView)findViewById(R.id.percent_1) ;
        percent5Text = (TextView)findViewById(R.id.percent_5) ;
        percent20Text = (TextView)findViewById(R.id.percent_20) ;
        percent40Text = (TextView)findViewById(R.id.percent_40) ;
        percent80Text = (TextView)findViewById(R.id.percent_80) ;
        xiaoyu1Text = (TextView)findViewById(R.id.xiaoyu1_view_id) ;
        dayu1Text = (TextView)findViewById(R.id.dayu1_view_id) ;
        dayu5Text = (TextView)findViewById(R.id.dayu5_view_id) ;
        dayu20Text = (TextView)findViewById(R.id.dayu20_view_id) ;
        dayu40Text = (TextView)findViewById(R.id.dayu40_view_id) ;
        dayu80Text = (TextView)findViewById(R.id.dayu80_view_id) ;
        diyangbilv_1_image = (ImageView)findViewById(R.id.diyangbilv_1boundary) ;
        diyangbilv_current = (ImageView)findViewById(R.id.diyangbilv_current) ;
        diyangbilvTitleText = (TextView)findViewById(R.id.diyangbilv_title) ;
        diyangbilvSubTitleText = (TextView)findViewById(R.id.diyangbilv_sub_title) ;
        currentPositionText = (TextView)findViewById(R.id.current_position_id) ;

        myGridView = (GridView)findViewById(R.id.lsao2_id);
        lsao2_80_text = (TextView)findViewById(R.id.lsao2_80_text);
        lsao2_85_text = (TextView)findViewById(R.id.lsao2_85_text);
        lsao2_90_text = (TextView)findViewById(R.id.lsao2_90_text);
        minLsao2Text = (TextView)findViewById(R.id.lsao2_min_text);
        minLsao2TimeText = (TextView)findViewById(R.id.lsao2_min_time_text);
        pieChart = (PieChart)findViewById(R.id.m_piechart);

        zhidaojianyiContent = (TextView)findViewById(R.id.zhidaojianyi_content);
        lookBtn = (TextView)findViewById(R.id.download_button);
        onlineBtn = (TextView)findViewById(R.id.online_jiedu_button);
        lookQushiBtn = (TextView)findViewById(R.id.look_qushi_button);
        screenShot = (TextView)findViewById(R.id.screenShot);
        share = (TextView)findViewById(R.id.share);
        scrollView = (ScrollView)findViewById(R.id.sc_report_50s);
        mTextView_pormpt = (TextView)findViewById(R.id.report_tv_pormpt);
        //下划线
        mTextView_pormpt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);


        // The underlined prompt opens ReportJieduActivity with a fixed PDF path extra, not this
        // report's pdf_url.
        mTextView_pormpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CMS50SDashboardActivity.this,ReportJieduActivity.class);
                intent.putExtra("pdf_file_path","/adult_2020.pdf");
                startActivity(intent);
            }
        });

        // The download button shows only when report_config equals "1". Any other value, null
        // included, hides it, because the constant sits on the left of equals.
        user = Preferences.getUserInfo();
        if("1".equals(user.report_config)){
            lookBtn.setVisibility(View.VISIBLE);
        }else{
            lookBtn.setVisibility(View.GONE);
        }

    }

    private void initActionBar()
    {
        title = findViewById(R.id.bar_title);
        title.setText("血氧报告");

        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        barBottomLine= (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        Intent intent = getIntent();
        reportId = intent.getStringExtra("report_id");
        pdf_url = intent.getStringExtra("pdf_url");
        uid = intent.getStringExtra("uid");
        // The trend button shows only when the caller supplied a uid.
        if(uid != null){
            lookQushiBtn.setVisibility(View.VISIBLE);
        }else{
            lookQushiBtn.setVisibility(View.GONE);
        }
        // The whole dashboard is filled inside this listener. reportId goes to the request exactly
        // as the intent gave it, even when null.
        volley.getNewReportBootPage(reportId,new BaseVolley.ResponseListener<ReportNewBootPageData>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast appears and the spinner hides. Every section keeps its
                // layout defaults.
                Toast.makeText(CMS50SDashboardActivity.this,"请求失败，请重试",Toast.LENGTH_SHORT).show();
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Result<ReportNewBootPageData> result) {
                // When data is null or the result is not a success, every update is skipped. The
                // spinner then stays visible, since only the pointer runnable or the error path
                // hides it.
                if(result.data != null && result.isSuccess()){

                    ReportNewBootPageData data = result.data;

                    /*基本信息 */
                    try
                    {
                        // The patient block is serialized back to JSON and its first value is
                        // tokenized. Only a JSON object is converted, so any other shape leaves
                        // age and the patient fields untouched.
                        if (new JSONTokener(JsonUtils.toJson(data.patientInfo)).nextValue() instanceof JSONObject)
                        {
                            // A second serialize-then-parse round trip turns the generic block
                            // into the typed NewPatientInfo.
                            NewPatientInfo newInfo = JsonUtils.fromJson(JsonUtils.toJson(data.patientInfo),NewPatientInfo.class);
                            // The record's own age stands when a gender or birthday is missing
                            // below; a birthday, when there is one, gives the age instead.
                            age = newInfo.Age;

                            if (StringUtils.isNotEmptyWithTrim(newInfo.UserName))
                                nameText.setText(newInfo.UserName);

                            // Gender is parsed as a number, so "1" and "1.0" give male, "2" gives
                            // female, and any other number leaves the sex text unchanged. A null
                            // or non-numeric value throws, and the catch below then skips the
                            // birthday, age and BMI steps.
                            if (Float.parseFloat(newInfo.Gender) == 1){
                                sexText.setText("男");
                            }
                            else if(Float.parseFloat(newInfo.Gender) == 2){
                                sexText.setText("女");
                            }
                            // The birthday is cut at its first space and its dashes become
                            // slashes, so "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD" before
                            // DateUtils.getage reads it. A null Birthday throws at this line.
                            if(newInfo.Birthday.contains(" ")){
                                newInfo.Birthday = newInfo.Birthday.split(" ")[0];
                            }
                            if(newInfo.Birthday.contains("-")){
                                newInfo.Birthday = newInfo.Birthday.replace("-","/");
                            }
                            // If Integer.parseInt cannot read the returned string, it throws, and
                            // the age text stays unset.
                            age = Integer.parseInt(DateUtils.getage(newInfo.Birthday));
                            ageText.setText(age +"岁");

                            // Height is divided by 100 before squaring, so weight 70 and height
                            // 175 give 70 / (1.75 × 1.75) ≈ 22.857, shown as "22.9". A height of 0
                            // makes the quotient infinite, and the text then reads Infinity.
                            float weightNum= Float.parseFloat(newInfo.Weight);
                            float heightNum=Float.parseFloat(newInfo.Height) / 100;
                            String bodyNum = String.format("%.1f",Float.parseFloat(weightNum/(heightNum*heightNum)+""));
                            tizhiText.setText(bodyNum);

                        }
                    }
                    catch (Exception e)
                    {
                        // A parse failure in the patient block is only logged. Fields set before
                        // the failing step keep their new text, and the rest of the dashboard
                        // still fills.
                        Log.e(TAG, "onResponse: Error = " + e.getMessage());
                    }

                    // Start date and time replace the layout text only when present. The date
                    // check trims whitespace; the time check tests only for null and empty.
                    if(StringUtils.isNotEmptyWithTrim(data.diagnosis.result.start_d))
                        jianchaDateText.setText(data.diagnosis.result.start_d);
                    if (data.diagnosis.result.start_t != null && !data.diagnosis.result.start_t.equals(""))
                        jianchaTimeText.setText(data.diagnosis.result.start_t);
                    // severity_name takes priority. risk_message.risk_message.severity is shown
                    // only when the name is blank.
                    if(StringUtils.isNotEmptyWithTrim(data.severity_name))
                        yanzhongchengduText.setText(data.severity_name);
                    else if(StringUtils.isNotEmptyWithTrim(data.risk_message.risk_message.severity)) {
                        yanzhongchengduText.setText(data.risk_message.risk_message.severity);
                    }



                    /*指针部分 */
                    DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)); //实例化工具类保留小数点后1位有效小数

                    double tmp;

                    // age is 0 only when the patient block gave neither an age nor a birthday,
                    // so such reports fall into the under-13 branch and use odi_3 and TS92.
                    if(age > 12)
                        tmp = Float.parseFloat(data.diagnosis.result.event.odi_4.i);
                    else
                        tmp = Float.parseFloat(data.diagnosis.result.event.odi_3.i);

                    // Formatting with df and parsing back makes the gauge use the same one-decimal
                    // value the text shows, for example 7.26 gives "7.3" and 5.0 gives "5". df
                    // uses Locale.US, so the decimal separator is always the '.' that
                    // Float.parseFloat needs.
                    float odiNumFinal = Float.parseFloat(df.format(tmp));//四舍五入

                    odiText.setText(df.format(tmp));
                    // The pointer travels on a circle of 110 dp, converted to pixels.
                    float radius =  Utils.dip2px(CMS50SDashboardActivity.this, 110);// 圆形半径
                    float beginDegree =135;  // 起始角度 0-360
                    // Each ODI unit turns the pointer 4.5 degrees from a start of 135. ODI 0 sits
                    // at 135°, ODI 15 at 202.5° and ODI 60 at 405°, which is a 270° sweep.
                    double angle = beginDegree + odiNumFinal * 4.5;  // 当前角度
                    final int x,y;

                    // ODI values above 60 are clamped to the end of the sweep, so the pointer
                    // never goes past the last gauge position.
                    if(angle > 405)
                        angle = 405;

                    // The angle bands equal ODI bands: up to 10 is green, over 10 to 20 yellow,
                    // over 20 to 30 orange, and over 30 red. For example, ODI 15 gives 202.5°,
                    // which is yellow. Negative values give angles under 135 and still count as
                    // green.
                    if(angle <= 180){
                        mPointer.setImageResource(R.drawable.odi_point_green);
                        odiText.setTextColor(getResources().getColor(R.color.color_zhengcheng));
                    }else if(angle > 180 && angle <= 225){
                        mPointer.setImageResource(R.drawable.odi_point_yellow);
                        odiText.setTextColor(getResources().getColor(R.color.color_qingdu));
                    }else if(angle > 225 && angle <= 270){
                        mPointer.setImageResource(R.drawable.odi_point_orange);
                        odiText.setTextColor(getResources().getColor(R.color.color_zhongdu));
                    }else if(angle > 270){
                        mPointer.setImageResource(R.drawable.odi_point_red);
                        odiText.setTextColor(getResources().getColor(R.color.color_chaozhongdu));
                    }

                    // Android's y axis points down. So 135° gives an offset left and down, 270°
                    // points straight up, and 405° (45°) points right and down; the sweep passes
                    // over the top of the dial. For ODI 0 and radius r the offset is about
                    // (-0.707r, +0.707r).
                    double rad = Math.toRadians(angle);
                    x = (int) Math.round(Math.cos(rad) * radius); //计算直角坐标系中的坐标点
                    y = (int) Math.round(Math.sin(rad) * radius);
                    // The offset is added to the pointer's current laid-out bounds, so the move
                    // waits 200 ms for layout to assign them. The spinner is hidden in the same
                    // runnable, so it disappears only when the pointer moves.
                    mPointer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPointer.layout(mPointer.getLeft() + x, mPointer.getTop()
                                    + y, mPointer.getRight()
                                    + x, mPointer.getBottom() + y);
                            //小菊花
                            loading.setVisibility(View.GONE);
                        }
                    }, 200);

                    // The pointer shows at once at its layout position and jumps to the computed
                    // spot when the delayed runnable runs.
                    mPointer.setVisibility(View.VISIBLE);


                    /*低氧比率 */
                    if(age > 12){
                        diyangbilvTitleText.setText("低氧比率（TS90%）");
                        diyangbilvSubTitleText.setText("<90%的氧饱和度时间占监测时间的比率");
                    }else{
                        diyangbilvTitleText.setText("低氧比率（TS92%）");
                        diyangbilvSubTitleText.setText("<92%的氧饱和度时间占监测时间的比率");
                    }
                    float TempS90Num = Float.parseFloat(data.diagnosis.result.spo2.crit_90.pct); //氧饱和度低于90%的时间百分比
                    float TempS92Num = Float.parseFloat(data.diagnosis.result.spo2.crit_92.pct); //氧饱和度低于92%的时间百分比
                    float TempS95Num = Float.parseFloat(data.diagnosis.result.spo2.crit_95.pct); //氧饱和度低于95%的时间百分比
                    float ts90;
                    // For patients older than 12, ts90 takes the under-90 share; otherwise it
                    // takes the under-92 share. Either way it is rounded to one decimal like the
                    // ODI, and the name stays ts90 in both cases.
                    if(age > 12){
                        ts90 =Float.parseFloat(df.format(TempS90Num));
                    }else{
                        ts90 =Float.parseFloat(df.format(TempS92Num));
                    }


                    // A share above 1 percent selects the red marker, while exactly 1 or less
                    // stays green. This matches the first segment boundary in setTS90Data.
                    if(ts90 > 1){
                        diyangbilv_current.setImageResource(R.drawable.diyangbilv_red);
                    }else{
                        diyangbilv_current.setImageResource(R.drawable.diyangbilv_green);
                    }


                    // post queues the bar layout behind pending view work so that the background's
                    // measured width is available. Read before measuring, that width would be 0.
                    bgDiyangbilvText.post(new Runnable() {
                        @Override
                        public void run() {
                            int diyangbilvWidth = bgDiyangbilvText.getMeasuredWidth();
                            setTS90Data(ts90,diyangbilvWidth,df);
                        }
                    });


                    /*血氧饱和度列表 */
                    int lsao2MinNum = Math.round(Float.parseFloat(data.diagnosis.result.spo2.min.value));
                    // When the rounded minimum is below 80, the chart floor is 5 points under it;
                    // otherwise the scale is fixed at 80 to 100. left_num is the span from the
                    // floor up to 100, so a minimum of 70 gives floor 65 and span 35.
                    float lsao2_min;
                    float left_num;
                    if(lsao2MinNum < 80){
                        lsao2_min = lsao2MinNum -5;
                        left_num = 100 - lsao2_min;
                    }else{
                        left_num = 20;
                        lsao2_min = 80;
                    }

                    // Each label sits at 100 dp minus its share of the span. With floor 80 and
                    // span 20, the 80, 85 and 90 labels get 100, 75 and 50 dp. With floor 65 and
                    // span 35 they get about 57, 43 and 29 dp.
                    setTopMargin(Utils.dip2px(CMS50SDashboardActivity.this,100 - ((80 - lsao2_min) / left_num *100)),lsao2_80_text);
                    setTopMargin(Utils.dip2px(CMS50SDashboardActivity.this,100 - ((85 - lsao2_min) / left_num *100)),lsao2_85_text);
                    setTopMargin(Utils.dip2px(CMS50SDashboardActivity.this,100 - ((90 - lsao2_min) / left_num *100)),lsao2_90_text);

                    // The adapter also receives the rounded minimum. Without a min_list, the grid
                    // gets no adapter.
                    if(data.diagnosis.result.spo2.min_list != null){
                        myGridView.setAdapter(new Lsao2ListAdapter(CMS50SDashboardActivity.this,data.diagnosis.result.spo2.min_list,lsao2MinNum));
                    }
                    // The minimum is shown rounded to a whole percent, and its time is shown
                    // exactly as received.
                    minLsao2Text.setText(lsao2MinNum + "%");
                    minLsao2TimeText.setText(data.diagnosis.result.spo2.min.t);

                    /*饼状图 */
                    float pu40Num = Float.parseFloat(data.diagnosis.result.pulse.pu40.pct); //脉率低于40次/min的时间百分比
                    float pu90Num = Float.parseFloat(data.diagnosis.result.pulse.pu90.pct); //脉率高于90次/min的时间百分比
                    float pu40_90Num = Float.parseFloat(data.diagnosis.result.pulse.pu40_90.pct); //脉率在40~90次/min的时间百分比

                    // LinkedHashMap keeps the three pulse bands in insertion order, low, middle,
                    // high, and PieChartUtil receives them in that order.
                    LinkedHashMap<String,Float> mMap = new LinkedHashMap<>();
                    mMap.put("＜40次/min",pu40Num);
                    mMap.put("40次/min~90次/min",pu40_90Num);
                    mMap.put("＞90次/min",pu90Num);
                    PieChartUtil.getPitChart().setPieChart(pieChart,mMap,"",true);



                    /*医学建议 */
                    if(data.severity_new == 10){
                        // severity_new equal to 10 takes precedence over any severity name and
                        // selects the too-short-monitoring advice.
                        zhidaojianyiContent.setText("请于睡眠状态下连续监测4小时以上，短时间数据不足以评估。");
                    }else{
                        // Advice is picked by severity_name alone, which must exactly match one of
                        // the four labels: normal, mild, moderate or severe. The risk_message
                        // fallback used for the severity text is not consulted here.
                        if("正常".equals(data.severity_name)){
                            zhidaojianyiContent.setText("初步筛查为睡眠呼吸暂停综合征阴性，请定期监测睡眠呼吸问题。");
                        }else if("轻度".equals(data.severity_name)){
                            zhidaojianyiContent.setText("疑似睡眠呼吸暂停综合征轻度，请结合症状（夜间打鼾、白天嗜睡）、体征（超重肥胖、下颌后缩）积极干预并定期开展夜间睡眠呼吸检查。");
                        }else if("中度".equals(data.severity_name)){
                            zhidaojianyiContent.setText("睡眠呼吸暂停综合征中度，可表现白天明显困倦、嗜睡现象，工作效率减低，甚至易发生交通事故。部分人亦出现烦躁、易怒、焦虑的情绪情感障碍；常并发高血压、糖尿病，引发并加重心脑血管缺血性病变。无创气道正压通气治疗是成人睡眠呼吸暂停的首选初始治疗手段，有适应证者建议在专业人士指导下家庭应用无创呼吸机治疗。");
                        }else if("重度".equals(data.severity_name)){
                            zhidaojianyiContent.setText("睡眠呼吸暂停综合征重度，可表现白天明显困倦、嗜睡现象，工作效率减低，甚至易发生交通事故；部分人亦出现烦躁、易怒、焦虑的情绪情感障碍；常并发高血压、糖尿病，引发并加重心脑血管缺血性病变。夜间无创气道正压通气治疗是成人睡眠呼吸暂停的首选初始治疗手段，有适应证者建议在专业人士指导下家庭应用无创呼吸机治疗。");
                        }else{
                            // Any other name clears the advice text.
                            zhidaojianyiContent.setText("");
                        }
                    }

                }

            }
        });


    }

    /**
     * Sets the label's top margin to its current top plus px, minus 10 dp. The FrameLayout params
     * are built from the old ones, copying only width and height, so any other margin and the
     * gravity start at defaults. With floor 80, the 90 label ends up at its top plus 40 dp.
     */
    private void setTopMargin(int px,TextView o){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(o.getLayoutParams());
        layoutParams.topMargin = o.getTop() + px - Utils.dip2px(this,10);
        o.setLayoutParams(layoutParams);
    }

    /**
     * Lays out the low-oxygen bar on a piecewise scale. The range 0–1 percent fills the first 25
     * percent of the width; 1–5, 5–20, 20–40, 40–80 and 80–100 then take 11, 14, 20, 22 and 8
     * percent, with ticks at 25, 36, 50, 70 and 92 percent. Within a band the position is linear,
     * so 10 percent gives 0.36 + (5/15) × 0.14 ≈ 0.407, about 407 px on a 1000 px bar.
     */
    private void setTS90Data(float ts90Num,int diyangbilvWidth,DecimalFormat df){
        currentPositionText.setText(df.format(ts90Num)+"%");

        // Tick labels are placed the same way for every value, before the branch below sets
        // segment widths.
        setLeftMargin(diyangbilvWidth, percent1Text,0.25f);
        setLeftMargin(diyangbilvWidth, percent5Text,0.36f);
        setLeftMargin(diyangbilvWidth, percent20Text,0.5f);
        setLeftMargin(diyangbilvWidth, percent40Text,0.7f);
        setLeftMargin(diyangbilvWidth, percent80Text,0.92f);

        // 按所在区间分段设置各色块宽度及当前位置
        if(ts90Num > 1 && ts90Num <= 5){
            // Each band fills every segment below it to its full share and the current segment in
            // proportion, while segments above keep their layout widths. For example, 3 percent
            // gives 0.25, then (2/4) × 0.11 = 0.055, so the marker sits at 0.305.
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,(((ts90Num - 1) /4) * 0.11f));
            // Positions are set after widths because each helper builds fresh params that copy
            // only width and height. Setting a width after the margin would reset the margin to 0.
            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.25f + (((ts90Num - 1) /4) * 0.11f));
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.25f + (((ts90Num - 1) /4) * 0.11f));
        }else if(ts90Num > 5 && ts90Num <= 20){
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,0.11f);
            setViewWidth(diyangbilvWidth,dayu5Text,(((ts90Num - 5) /15) * 0.14f));

            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setPositionLeft(diyangbilvWidth,dayu5Text,0.36f);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.36f + (((ts90Num - 5) /15) * 0.14f));
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.36f + (((ts90Num - 5) /15) * 0.14f));
        }else if(ts90Num > 20 && ts90Num <= 40){
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,0.11f);
            setViewWidth(diyangbilvWidth,dayu5Text,0.14f);
            setViewWidth(diyangbilvWidth,dayu20Text,(((ts90Num - 20) /20) * 0.2f));

            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setPositionLeft(diyangbilvWidth,dayu5Text,0.36f);
            setPositionLeft(diyangbilvWidth,dayu20Text,0.5f);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.5f + (((ts90Num - 20) /20) * 0.2f));
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.5f + (((ts90Num - 20) /20) * 0.2f));
        }else if(ts90Num > 40 && ts90Num <= 80){
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,0.11f);
            setViewWidth(diyangbilvWidth,dayu5Text,0.14f);
            setViewWidth(diyangbilvWidth,dayu20Text,0.2f);
            setViewWidth(diyangbilvWidth,dayu40Text,(((ts90Num - 40) /40) * 0.22f));

            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setPositionLeft(diyangbilvWidth,dayu5Text,0.36f);
            setPositionLeft(diyangbilvWidth,dayu20Text,0.5f);
            setPositionLeft(diyangbilvWidth,dayu40Text,0.7f);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.7f + (((ts90Num - 40) /40) * 0.22f));
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.7f + (((ts90Num - 40) /40) * 0.22f));
        }else if(ts90Num > 80 && ts90Num <= 97){
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,0.11f);
            setViewWidth(diyangbilvWidth,dayu5Text,0.14f);
            setViewWidth(diyangbilvWidth,dayu20Text,0.2f);
            setViewWidth(diyangbilvWidth,dayu40Text,0.22f);
            setViewWidth(diyangbilvWidth,dayu80Text,(((ts90Num - 80) /20) * 0.08f));

            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setPositionLeft(diyangbilvWidth,dayu5Text,0.36f);
            setPositionLeft(diyangbilvWidth,dayu20Text,0.5f);
            setPositionLeft(diyangbilvWidth,dayu40Text,0.7f);
            setPositionLeft(diyangbilvWidth,dayu80Text,0.92f);
            // From above 80 percent the value label is pinned at 0.85 of the width while the
            // marker keeps moving. At 90 percent, for example, the marker sits at 0.96 and the
            // label stays at 0.85.
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.85f);
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.92f + (((ts90Num - 80) /20) * 0.08f));
        }else if(ts90Num > 97){
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f);
            setViewWidth(diyangbilvWidth,dayu1Text,0.11f);
            setViewWidth(diyangbilvWidth,dayu5Text,0.14f);
            setViewWidth(diyangbilvWidth,dayu20Text,0.2f);
            setViewWidth(diyangbilvWidth,dayu40Text,0.22f);
            setViewWidth(diyangbilvWidth,dayu80Text,(((ts90Num - 80) /20) * 0.08f));

            setPositionLeft(diyangbilvWidth,dayu1Text,0.25f);
            setPositionLeft(diyangbilvWidth,dayu5Text,0.36f);
            setPositionLeft(diyangbilvWidth,dayu20Text,0.5f);
            setPositionLeft(diyangbilvWidth,dayu40Text,0.7f);
            setPositionLeft(diyangbilvWidth,dayu80Text,0.92f);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.85f);
            // Above 97 the marker stops at 0.975 of the width, but the last segment still grows
            // with the value; 100 percent gives it 0.08.
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.975f);
        }else{
            // For 1 percent or less, zero included, only the first segment scales with the value.
            // For example, 0.6 percent gives 0.15 of the width for the segment, the marker and the
            // label.
            setViewWidth(diyangbilvWidth,xiaoyu1Text,0.25f * ts90Num);
            setCurDiyangleftMarginImage(diyangbilvWidth, diyangbilv_current, 0.25f * ts90Num);
            setLinearLayoutPositionLeft(diyangbilvWidth,currentPositionText,0.25f * ts90Num);
        }

        // The 1 percent boundary image always sits at the first tick, a quarter of the way along,
        // whatever the value.
        setleftMarginImage(diyangbilvWidth,diyangbilv_1_image,0.25f);
    }

    /**
     * Fixes the tick label's width at 100 px and sets its left margin to its current left plus num
     * of the bar, minus 25 px. These are raw pixels, not dp.
     */
    private void setLeftMargin(int bar,TextView o,float num){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(o.getLayoutParams());
        layoutParams.width = 100;
        layoutParams.leftMargin = o.getLeft() +  Math.round((float) bar * num) - 25;
        o.setLayoutParams(layoutParams);

    }

    /**
     * Places the image num of the way along the bar, 5 dp further left and 10 dp above its current
     * top. CENTER_VERTICAL is added again because the params built from the old ones carry no
     * RelativeLayout rules.
     */
    private void setleftMarginImage(int what,ImageView o,float num){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(o.getLayoutParams());
        layoutParams.leftMargin =o.getLeft() + Math.round((float) what * num) - Utils.dip2px(this,5);
        layoutParams.topMargin =o.getTop() - Utils.dip2px(this,10);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        o.setLayoutParams(layoutParams);
    }

    /**
     * Places the marker the same way as setleftMarginImage, but first sizes it to a 20 dp square
     * and centre-crops its drawable to fill that square.
     */
    private void setCurDiyangleftMarginImage(int what,ImageView o,float num){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(o.getLayoutParams());
        layoutParams.width = Utils.dip2px(this,20);
        layoutParams.height = Utils.dip2px(this,20);
        layoutParams.leftMargin =o.getLeft() + Math.round((float) what * num) - Utils.dip2px(this,5);
        layoutParams.topMargin =o.getTop() - Utils.dip2px(this,10);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        o.setScaleType(ImageView.ScaleType.CENTER_CROP);
        o.setLayoutParams(layoutParams);
    }

    /**
     * Sets a segment's width to num of the bar, rounded to whole pixels. The new params keep only
     * the old width and height, so any earlier margin or rule on this view is dropped.
     */
    private void setViewWidth(int diyangbilvWidth,TextView o,float num){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(o.getLayoutParams());
        layoutParams.width = Math.round((float)diyangbilvWidth * num);
        o.setLayoutParams(layoutParams);
    }

    /**
     * Moves a segment num of the bar past its current left edge. The width set just before is
     * kept, because the new params copy it.
     */
    private void setPositionLeft(int diyangbilvWidth,TextView o,float num){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(o.getLayoutParams());
        layoutParams.leftMargin = o.getLeft() + Math.round((float) diyangbilvWidth * num);
        o.setLayoutParams(layoutParams);
    }

    /**
     * Applies the same offset to the value label using LinearLayout params. Like the other helpers
     * it adds to the label's current left, so the result is measured from where the label sits
     * now.
     */
    private void setLinearLayoutPositionLeft(int diyangbilvWidth,TextView o,float num){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(o.getLayoutParams());
        layoutParams.leftMargin = o.getLeft() + Math.round((float) diyangbilvWidth * num);
        o.setLayoutParams(layoutParams);
    }
    /**
     * This activity is the click listener for all five buttons, and onClick dispatches on the view
     * id.
     */
    @Override
    public void setListener() {
        lookBtn.setOnClickListener(this);
        onlineBtn.setOnClickListener(this);
        lookQushiBtn.setOnClickListener(this);
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.download_button:

                // Opens ReportViewActivity with the intent's pdf_url, which is null when the
                // caller supplied none.
                Intent intent = new Intent(this,ReportViewActivity.class);
                intent.putExtra("pdf_url",pdf_url);
                startActivity(intent);
                break;
            case R.id.look_qushi_button:
                Intent qushiIntent = new Intent(this,CMS50SQushiActivity.class);
                qushiIntent.putExtra("uid",uid);
                // age is the value from the last successful response, or 0 if none has arrived
                // yet.
                qushiIntent.putExtra("age",age);
                startActivity(qushiIntent);
                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            case R.id.screenShot:
                // The dispatcher calls screenShot directly when both storage permissions are held.
                // Otherwise it requests them and later reaches screenShot, OnShow, OnDenied or
                // OnNeverAsk.
                CMS50SDashboardActivityPermissionsDispatcher.screenShotWithPermissionCheck(this);
                break;
            case R.id.share:
                CMS50SDashboardActivityPermissionsDispatcher.shareWithPermissionCheck(this);
                break;
        }
    }

    /**
     * Reached only through the dispatcher. When ButtonUtils flags a fast repeat for this button's
     * id, a toast appears instead of another capture of the scroll view.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot()
    {
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot))
        {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        }
        else
        {
            ScreenSHotAndShare.screenShot(this,scrollView);
        }
    }

    /**
     * Uses the same repeat guard as screenShot, keyed by the share id, and passes the same scroll
     * view to sharePic.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share()
    {
        if (ButtonUtils.isFastDoubleClick(R.id.share))
        {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        }
        else
        {
            ScreenSHotAndShare.sharePic(this,scrollView);
        }
    }

    /**
     * 报告在线解读跳转方法
     */
    private void enterChatFragment(){
        // The bundle carries the stored NewUser, the report's pdf_url and type 2 to ChatActivity.
        NewUser user = Preferences.getUser();

        Bundle bundle = new Bundle();
        bundle.putInt("type",2);
        bundle.putString("pdfurl",pdf_url);
        bundle.putSerializable("user",user);

        // IntentBuilder targets ChatActivity with a fixed service IM number and attaches the
        // bundle to the intent.
        Intent intent = new IntentBuilder(this)
                .setServiceIMNumber("oim0000000017")
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle)
                .build();
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the dispatcher complete a pending screenShot or share.
        // Without this call, a grant would never reach those methods.
        CMS50SDashboardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs when a rationale is due. The dialog cannot be cancelled with back or an outside tap.
     * Its positive button opens this app's settings page through AppUtils, and neither button acts
     * on the PermissionRequest.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {

        new AlertDialog.Builder(this)
                .setPositiveButton("好的",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();

    }

    /**
     * Runs after a plain denial. Nothing else happens, so the user must tap the button again to be
     * asked again.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        Toast.makeText(this,"截图分享需要文件存储权限",Toast.LENGTH_LONG).show();
    }

    /**
     * Runs once the user has chosen never to be asked again. The system no longer shows the
     * prompt, so this dialog's settings button is the remaining way to grant access.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk()
    {
        new AlertDialog.Builder(this)
                .setPositiveButton("好的",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();
    }
}
