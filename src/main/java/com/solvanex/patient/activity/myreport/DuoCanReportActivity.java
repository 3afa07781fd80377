/*
 * Shows one multi-parameter physiological report screen. It reads report_id, pdf_url and
 * report_time from the launching intent, fetches the report summary through BaseVolley, and fills
 * in the check date and time, the averages and three rating rows for temperature, low-oxygen
 * events and pulse rate. Each row moves a value label and a marker image along a bar cut into four
 * equal bands, and sets a status text and icon. The buttons open the PDF viewer, start a
 * consultant chat carrying the PDF address, or capture or share the scroll view behind a
 * storage-permission check. initData and setListener use views bound in findIDs, so findIDs has to
 * run before them.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.Hypoxemia;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ReportNewBootPageData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ButtonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.ScreenSHotAndShare;
import com.solvanex.patient.utils.Utils;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The PermissionsDispatcher annotation processor reads this and the method annotations below to
 * generate DuoCanReportActivityPermissionsDispatcher, which supplies the WithPermissionCheck entry
 * points and the result handler used in this class.
 */
@RuntimePermissions
public class DuoCanReportActivity extends BaseActivity {


    private TextView title;
    private TextView LookBtn;
    private TextView online;
    private TextView screenShot;
    private TextView share;
    private ScrollView scrollView;
    private String report_id;
    private BaseVolley volley;
    /**
     * Holds the last successful response; it stays null until the fetch succeeds.
     */
    private ReportNewBootPageData reportNewBootPageData;
    /**
     * Starts as an empty object and is replaced by the response's own hypoxemia object on success.
     */
    private Hypoxemia hypoxemia=new Hypoxemia();
    /**
     * pr and spo hold the averages rounded to whole numbers and temp holds the raw maximum
     * temperature; getReportData sets them and then uses them to pick each row's band.
     */
    long pr ;
    long spo ;
    double temp ;
    private String report_time;



    private TextView tv_checkdate,tv_checktime,tv_ewen,tv_pjybhd,tv_pjxl,tv_hypoxemiaCount,
    tv_tempvalue,tv_spovalue,tv_prvalue;

    private ImageView iv_tempvalue,iv_spovalue,iv_prvalue;
    private LinearLayout ll_temp,ll_spo,ll_pr;
    /**
     * Passed on unchanged to the PDF viewer and to the chat bundle.
     */
    private  String      pdf_url  ;

    @Override
    public void setContentView() {
        // The layout has to be set before findIDs, or every findViewById below returns null.
        setContentView(R.layout.activity_report_duocan);
    }

    @Override
    public void findIDs() {
        // Each cast assumes the layout's view type; a different type in the XML throws
        // ClassCastException here.
        title = ((TextView) findViewById(R.id.bar_title));
        LookBtn = (TextView) findViewById(R.id.download_button);
        online = (TextView) findViewById(R.id.online_jiedu_button);
        screenShot = (TextView)findViewById(R.id.screenShot);
        share = (TextView)findViewById(R.id.share);
        scrollView =(ScrollView)findViewById(R.id.sc_report_duocan);
        /*上方信息*/
        tv_checkdate=(TextView)findViewById(R.id.tv_checkdate);
        tv_checktime=(TextView)findViewById(R.id.tv_checktime);
        tv_ewen=(TextView)findViewById(R.id.tv_ewen);
        tv_pjybhd= (TextView)findViewById(R.id.tv_pjybhd);
        tv_pjxl= (TextView)findViewById(R.id.tv_pjxl);
        tv_hypoxemiaCount=(TextView)findViewById(R.id.tv_hypoxemiaCount);
        tv_tempvalue = (TextView)findViewById(R.id.tv_tempvalue);
        iv_tempvalue = (ImageView)findViewById(R.id.iv_tempvalue);
        ll_temp      = (LinearLayout)findViewById(R.id.ll_temp);
        tv_spovalue  = (TextView)findViewById(R.id.tv_spovalue);
        iv_spovalue  = (ImageView)findViewById(R.id.iv_spovalue);
        ll_spo       = (LinearLayout)findViewById(R.id.ll_spo);
        tv_prvalue   = (TextView)findViewById(R.id.tv_prvalue);
        iv_prvalue   = (ImageView)findViewById(R.id.iv_prvalue);
        ll_pr        = (LinearLayout)findViewById(R.id.ll_pr);
        iv_tempstautes=(ImageView)findViewById(R.id.iv_tempstautes);
        iv_spostautes=(ImageView)findViewById(R.id.iv_spostautes);
        iv_prstautes=(ImageView)findViewById(R.id.iv_prstautes);
        tv_tempsize=(TextView)findViewById(R.id.tv_tempsize);
        tv_sposize=(TextView)findViewById(R.id.tv_sposize);
        tv_prsize=(TextView)findViewById(R.id.tv_prsize);
    }
    /**
     * Declared after findIDs but assigned inside it; field order in the class has no effect on
     * that.
     */
    private ImageView iv_tempstautes,iv_spostautes,iv_prstautes;
    private TextView tv_tempsize,tv_sposize,tv_prsize;
    @Override
    public void initData() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title.setText("多参数生理指标监测报告");
        volley = new BaseVolley(this);
        // getStringExtra returns null for an absent extra, and that null is passed on as it is.
        report_id = getIntent().getStringExtra("report_id");
        pdf_url = getIntent().getStringExtra("pdf_url");
        report_time = getIntent().getStringExtra("report_time");
        // The request is asynchronous, so the report views keep their layout defaults until the
        // response callback fills them.
        getReportData();

    }

    @Override
    public void setListener() {
        LookBtn.setOnClickListener(this);
        online.setOnClickListener(this);
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.download_button:
                // Hands the PDF address to ReportViewActivity under the same "pdf_url" key.
                intent =new Intent(DuoCanReportActivity.this  , ReportViewActivity.class);
                intent.putExtra("pdf_url" ,pdf_url);
                startActivity(intent);

                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            // The generated method calls screenShot at once when both storage permissions are
            // held; otherwise it requests them and the outcome comes back through
            // onRequestPermissionsResult.
            case R.id.screenShot:
                //截图
                DuoCanReportActivityPermissionsDispatcher.screenShotWithPermissionCheck(this);
                break;
            case R.id.share:
                //分享
                DuoCanReportActivityPermissionsDispatcher.shareWithPermissionCheck(this);
                break;
            default:
                break;
        }
    }

    /**
     * Reached only through the dispatcher once permission is granted; a press that ButtonUtils
     * reports as a fast repeat for this id gets a toast and no capture.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot(){
        if(ButtonUtils.isFastDoubleClick(R.id.screenShot)){
            Toast.makeText(DuoCanReportActivity.this ,"请勿重复点击按钮",Toast.LENGTH_SHORT).show();
        }else {
        ScreenSHotAndShare.screenShot(DuoCanReportActivity.this, scrollView);}
    }
    /**
     * Same debounce-then-act path as screenShot, but passes the scroll view to sharePic.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share(){
        if(ButtonUtils.isFastDoubleClick(R.id.share)){
            Toast.makeText(DuoCanReportActivity.this ,"请勿重复点击按钮",Toast.LENGTH_SHORT).show();
        }else {
        ScreenSHotAndShare.sharePic(DuoCanReportActivity.this, scrollView);}
    }
    /**
     * 进入环信会话聊天界面
     */
    private void enterChatFragment() {
        // Builds the chat bundle from type 2, the report's PDF address and the user stored in
        // Preferences.
        NewUser user = Preferences.getUser();
        Bundle bundle = new Bundle();
        bundle.putInt("type" , 2);
        bundle.putString("pdfurl",pdf_url);
        bundle.putSerializable("user",user);
        IntentBuilder intentBuilder = new IntentBuilder(this). //传入上下文
                setServiceIMNumber("oim0000000017").                                //传入顾问组的im账号
                setTargetClass(ChatActivity.class).                                 //传入聊天页面
                setBundle(bundle);                                //传入聊天页面所带参数
        // The built intent targets ChatActivity with the consultant-group IM account and this
        // bundle.
        Intent intent = intentBuilder.build();
        startActivity(intent);
    }
    private void getReportData() {
        // The UI is filled only when the result reports success and carries data; otherwise, and
        // on a network error, nothing on screen changes.
        volley.getNewReportBootPage(report_id, new BaseVolley.ResponseListener<ReportNewBootPageData>() {
            @Override
            public void onResponse(Result<ReportNewBootPageData> response) {
                if (response.isSuccess() && response.data != null) {
                    reportNewBootPageData = new ReportNewBootPageData();
                    reportNewBootPageData = response.data;
                    // Assumes diagnosis, result and hypoxemia are all present; any of them being
                    // null throws a NullPointerException inside this callback.
                    hypoxemia = reportNewBootPageData.diagnosis.result.hypoxemia;
                    tv_checkdate.setText(reportNewBootPageData.diagnosis.result.start_d);
                    tv_checktime.setText(reportNewBootPageData.diagnosis.result.start_t);

                    temp= hypoxemia.maxTemp;
                     // avgSpo2 and avgPR arrive as strings; parseDouble throws on null or
                     // non-numeric text, and Math.round rounds half up, e.g. "97.5" becomes 98.
                     spo= Math.round(Double.parseDouble(hypoxemia.avgSpo2));
                     pr= Math.round(Double.parseDouble(hypoxemia.avgPR));
                    // Concatenating a double keeps its decimal form, so 37 shows as "37.0".
                    tv_ewen.setText(""+(temp));
                    tv_pjybhd.setText(""+(spo));
                    tv_pjxl.setText(""+(pr));
                    tv_hypoxemiaCount.setText( hypoxemia.hypoxemiaCount );

                    /*体温*/
                    tv_tempvalue.setText(hypoxemia.maxTemp + "℃");
                    // getMeasuredWidth gives the width from the last measure pass; if the row has
                    // not been measured yet it is 0 and the marker offset shrinks to the fixed 25
                    // px.
                    int w_temp = ll_temp.getMeasuredWidth();
                        //正常(低于36.8℃)
                    if (temp < 36.8) {
                        // 0.5/4 puts the label and marker over the centre of the first of four
                        // bands; e.g. w = 400 gives round(400 × 0.125) = 50, so leftMargin = left
                        // + 50 + 25.
                        setLeftMargin(w_temp, tv_tempvalue, 0.5f / 4f);
                        setleftMarginImage(w_temp, iv_tempvalue, 0.5f / 4f);
                        tv_tempsize.setText("正常范围");
                        iv_tempstautes.setBackground(getResources().getDrawable(R.drawable.gantanhaogreen));
                    }
                    //预警(36.8~37.2℃)
                    else if (36.8 <= temp && temp <= (37.0 + 0.2)) {
                        // Second band, centre at 1.5/4 of the row width, with the yellow marker
                        // drawable.
                        iv_tempvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_yellow));
                        setLeftMargin(w_temp, tv_tempvalue, 1.5f / 4f);
                        setleftMarginImage(w_temp, iv_tempvalue, 1.5f / 4f);
                        tv_tempsize.setText("预警");
                        iv_tempstautes.setBackground(getResources().getDrawable(R.drawable.gantanyellow));
                    }
                    //轻度异常(37.3~38.0℃)
                    else if ((37 + 0.3) <= temp && temp <= ((38.0))) {
                        // Third band, centre at 2.5/4, with the orange marker drawable.
                        iv_tempvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_oranger));
                        setLeftMargin(w_temp, tv_tempvalue, 2.5f / 4f);
                        setleftMarginImage(w_temp, iv_tempvalue, 2.5f / 4f);
                        tv_tempsize.setText("轻度异常");
                        iv_tempstautes.setBackground(getResources().getDrawable(R.drawable.introduction_zhuyidapx));
                    }
                    //严重异常
                    else {
                        // Every temperature the three tests above reject, such as 38.5, lands
                        // here: fourth band at 3.5/4 with the red marker.
                        iv_tempvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_red));
                        setLeftMargin(w_temp, tv_tempvalue, 3.5f / 4f);
                        setleftMarginImage(w_temp, iv_tempvalue, 3.5f / 4f);
                        tv_tempsize.setText("严重异常");
                        iv_tempstautes.setBackground(getResources().getDrawable(R.drawable.gantanred));
                    }

                    /*血氧*/
                    tv_spovalue.setText(hypoxemia.hypoxemiaCount + "阵次");
                    // This row is rated from the event count and the alarm threshold, not from the
                    // average spo. A count of "0" is always normal; otherwise the exact string
                    // "95", "93" or "90" picks the band, so "95.0" or any other text falls through
                    // to the final normal branch.
                    int w_spo = ll_spo.getMeasuredWidth();
                    //正常(无低氧阵次)
                    if ("0".equals(hypoxemia.hypoxemiaCount)) {
                        setLeftMargin(w_spo, tv_spovalue, 0.5f / 4f);
                        setleftMarginImage(w_spo, iv_spovalue, 0.5f / 4f);
                        tv_sposize.setText("正常范围");
                        iv_spostautes.setBackground(getResources().getDrawable(R.drawable.gantanhaogreen));
                    }
                    //预警
                    else if ("95".equals(hypoxemia.hypoxemiaAlarmValue)) {
                        iv_spovalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_yellow));
                        setLeftMargin(w_spo, tv_spovalue, 1.5f / 4f);
                        setleftMarginImage(w_spo, iv_spovalue, 1.5f / 4f);
                        tv_sposize.setText("预警");
                        iv_spostautes.setBackground(getResources().getDrawable(R.drawable.gantanyellow));
                    }
                    //轻度异常
                    else if ("93".equals(hypoxemia.hypoxemiaAlarmValue)) {
                        iv_spovalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_oranger));
                        setLeftMargin(w_spo, tv_spovalue, 2.5f / 4f);
                        setleftMarginImage(w_spo, iv_spovalue, 2.5f / 4f);
                        tv_sposize.setText("轻度异常");
                        iv_spostautes.setBackground(getResources().getDrawable(R.drawable.introduction_zhuyidapx));
                    }
                    //严重异常
                    else if ("90".equals(hypoxemia.hypoxemiaAlarmValue)) {
                        iv_spovalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_red));
                        setLeftMargin(w_spo, tv_spovalue, 3.5f / 4f);
                        setleftMarginImage(w_spo, iv_spovalue, 3.5f / 4f);
                        tv_sposize.setText("严重异常");
                        iv_spostautes.setBackground(getResources().getDrawable(R.drawable.gantanred));
                    } else {
                        // Fallback for a non-zero count with an unmatched alarm value: shown as
                        // the first band, normal.
                        setLeftMargin(w_spo, tv_spovalue, 0.5f / 4f);
                        setleftMarginImage(w_spo, iv_spovalue, 0.5f / 4f);
                        tv_sposize.setText("正常范围");
                        iv_spostautes.setBackground(getResources().getDrawable(R.drawable.gantanhaogreen));
                    }

                    /*脉率PR*/
                    int w_pr = ll_pr.getMeasuredWidth();
                    tv_prvalue.setText(pr+ "次/分");
                    // pr is a whole number, so the ranges 0–100, 101–119, 120–159 and 160 and up
                    // leave no gaps for non-negative values; e.g. avgPR "100.6" rounds to 101 and
                    // lands in the warning band.
                    if (0 <= pr && pr <=100) {
                        setLeftMargin(w_pr, tv_prvalue, 0.5f / 4f);
                        setleftMarginImage(w_pr, iv_prvalue, 0.5f / 4f);
                        tv_prsize.setText("正常范围");
                        iv_prstautes.setBackground(getResources().getDrawable(R.drawable.gantanhaogreen));
                    }
                    //预警(101~119/min)
                    else if (101 <= pr && pr <= 119) {
                        iv_prvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_yellow));
                        setLeftMargin(w_pr, tv_prvalue, 1.5f / 4f);
                        setleftMarginImage(w_pr, iv_prvalue, 1.5f / 4f);
                        tv_prsize.setText("预警");
                        iv_prstautes.setBackground(getResources().getDrawable(R.drawable.gantanyellow));
                    }
                    //轻度异常(120~159/min)
                    else if (120 <= pr && pr <= 159) {
                        iv_prvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_oranger));
                        setLeftMargin(w_pr, tv_prvalue, 2.5f / 4f);
                        setleftMarginImage(w_pr, iv_prvalue, 2.5f / 4f);
                        tv_prsize.setText("轻度异常");
                        iv_prstautes.setBackground(getResources().getDrawable(R.drawable.introduction_zhuyidapx));
                    }
                    //严重异常(160/min及以上)
                    else if (pr >= 160) {
                        iv_prvalue.setImageDrawable(getResources().getDrawable(R.drawable.diyangbilv_red));
                        setLeftMargin(w_pr, tv_prvalue, 3.5f / 4f);
                        setleftMarginImage(w_pr, iv_prvalue, 3.5f / 4f);
                        tv_prsize.setText("严重异常");
                        iv_prstautes.setBackground(getResources().getDrawable(R.drawable.gantanred));
                    } else {
                        // Reached only for negative pr, which is drawn as normal.
                        setLeftMargin(w_pr, tv_prvalue, 0.5f / 4f);
                        setleftMarginImage(w_pr, iv_prvalue, 0.5f / 4f);
                        tv_prsize.setText("正常范围");
                        iv_prstautes.setBackground(getResources().getDrawable(R.drawable.gantanhaogreen));
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });



    }

    /**
     * getLayoutParams is statically typed ViewGroup.LayoutParams, so this constructor copies only
     * width and height from it. The new leftMargin is the view's current left edge inside its
     * parent, plus the band offset, plus a fixed 25 px. The parent has to be a RelativeLayout for
     * these params to apply.
     */
    private void setLeftMargin(int w,TextView tv_view ,float one_four) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tv_view.getLayoutParams());
        params.leftMargin = tv_view.getLeft() + Math.round(w * one_four) + 25;
        tv_view.setLayoutParams(params);
    }
    private void setleftMarginImage(int w,ImageView iv_view ,float one_four) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_view.getLayoutParams());
        params.leftMargin = iv_view.getLeft() + Math.round(w * one_four) + 25;
        // Raises the marker by 10 dp, converted to pixels, above its current top edge.
        params.topMargin=iv_view.getTop()-Utils.dip2px(DuoCanReportActivity.this,10);
        iv_view.setLayoutParams(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the generated dispatcher route the outcome: a grant runs the pending screenShot or
        // share, a denial calls OnDenied, and a "never ask again" answer calls OnNeverAsk.
        DuoCanReportActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Called before a repeat request once the user has denied before. The positive button opens
     * this app's system settings page through AppUtils and the negative one only closes the
     * dialog; setCancelable(false) means one of the two has to be chosen.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {
        // 用户之前拒绝过权限请求时回调，提示用户去开启此权限
        new AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.launchAppDetailsSettings();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).setMessage("您已禁止文件读取权限，是否现在去开启").show();
    }
    /**
     * Called after a plain denial; only a toast explains why storage access is needed.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        // 此时权限已经请求完毕，被拒绝
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }
    /**
     * Called once the user has blocked further prompts; it shows the same settings dialog as
     * OnShow, because the system will no longer show its own request.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk() {
        // 如果选择了不再提示，则进行回调
        new AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.launchAppDetailsSettings();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).setMessage("您已禁止文件读取权限，是否现在去开启").show();
    }
}
