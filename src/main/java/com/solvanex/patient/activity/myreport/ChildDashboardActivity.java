/*
 * Shows one oxygen-saturation report, fetched by the report id passed in the launching intent, and
 * lets the user download its PDF, open a trend screen, start an online chat or screenshot and
 * share the page. The lifecycle overrides set the layout and action bar, bind every widget to a
 * field, read the intent extras and request the report, then attach the remaining click listeners.
 * The network callback fills the score table, the sleep times and either the new result text or
 * the older risk lines, and turns a dial pointer by an angle chosen from the McGill score.
 * Screenshot and share go through a generated PermissionsDispatcher helper that asks for storage
 * permission before running the annotated methods.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.AllReportData;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ReportDownloadData;
import com.solvanex.patient.data.ReportNewBootPageData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ButtonUtils;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.ScreenSHotAndShare;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import org.json.JSONObject;
import org.json.JSONTokener;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes PermissionsDispatcher generate ChildDashboardActivityPermissionsDispatcher,
 * which the click handler and onRequestPermissionsResult call into.
 */
@RuntimePermissions
public class ChildDashboardActivity extends BaseActivity {

    private static final String TAG = "ChildDashboardActivity";
    /**
     * Length of the dial pointer rotation in milliseconds, applied to every animation built in the
     * report callback.
     */
    private static int POINTER_ANIM_DURATION = 400; // 400 ms
    private static int MAX_ANGLE = 288;
    private static float MAX_ODI4 = 40.0f;

    /**
     * Shared request helper obtained in initData; all report data for this screen comes through
     * its getNewReportBootPage call.
     */
    private BaseVolley volley;
    private TextView screenShot, share;
    private TextView mReportTitle, mDownloadBtn, mOnlineBtn, lookQushiBtn;
    private ScrollView scrollView;
    private TextView title;
    private ImageView barLeftImage, barBottomLine;
    private TextView mLastTime;
    private TextView mSleepTime, mSleepEndTime, mSleepShallowTime, mSleepDeepTime, mSleepStartTime;
    private TextView mRiskSeverity, mRiskPause, mRiskPulse;
    private View mPointer;
    private RotateAnimation mPointerAnim;
    private Handler mDelayHandler = new Handler();
    private TextView mPointTextView, mPointLevelView;
    private LinearLayout ll_newresult, ll_oldresult;
    private TextView tv_newresult;
    private TextView mcGill, mcGill_value, mcGill_three;
    private TextView mOxygen, mOxygen_value, mOxygen_three;
    private TextView mLast_SPO2, mLast_SPO2_value, mLast_SPO2_three;
    private TextView mSPO2, mSPO2_value, mSPO2_three;
    private TextView mPulse, mPulse_value, mPulse_three;
    private TextView mTextView_pormpt;

    /**
     * pdf_url is read once from the intent and reused by both the download button and the chat
     * bundle; report_id is the key for the report request.
     */
    private String pdf_url,report_id,report_type;

    private ReportDownloadData mData;
    private int mRefreshPointerInterval;
    private int mCurrentOdi4;
    private AllReportData spoReportData;
    private long mReportTime;
    private LinearLayout mLinearLayout;
    private boolean mIsSpo2Report = true;

    /**
     * Child's age in whole years, derived from the patient birthday when the report arrives; it
     * stays 0 if parsing fails or the response has not come yet, and that value is still passed to
     * the trend screen.
     */
    private int age;
    /**
     * A non-null uid from the intent is what makes the trend button visible, and it is forwarded
     * to the trend screen.
     */
    private String uid;

    /**
     * Sets the report layout first, because initActionBar looks up its bar views by id and would
     * find nothing without it.
     */
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_child_report);
        initActionBar();
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("动态血氧报告");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        // The back arrow only finishes this activity; nothing is saved or returned.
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
    public void findIDs() {
        initWidgets();
    }

    /**
     * Every widget lookup has to happen here before initData runs, since the network callback and
     * the visibility logic write straight into these fields.
     */
    private void initWidgets() {
        mSleepTime = (TextView) findViewById(R.id.sleep_time);
        mSleepShallowTime = (TextView) findViewById(R.id.sleep_shallow_time);
        mSleepDeepTime = (TextView) findViewById(R.id.sleep_deep);
        mSleepStartTime = (TextView) findViewById(R.id.sleep_start);
        mSleepEndTime = (TextView) findViewById(R.id.sleep_end);
        mLastTime = (TextView) findViewById(R.id.report_date);

        mReportTitle = (TextView) findViewById(R.id.report_title);
        mDownloadBtn = (TextView) findViewById(R.id.download_button);
        mOnlineBtn = (TextView) findViewById(R.id.online_jiedu_button);
        lookQushiBtn = (TextView) findViewById(R.id.look_qushi_button);
        mPointer = (View) findViewById(R.id.report_pointer);
        mPointTextView = (TextView) findViewById(R.id.report_pointer_text);
        mPointLevelView = (TextView) findViewById(R.id.report_pointer_level);
        mLinearLayout = (LinearLayout) findViewById(R.id.report_ll_sleep);

        ll_newresult = (LinearLayout) findViewById(R.id.ll_newresult);
        ll_oldresult = (LinearLayout) findViewById(R.id.ll_oldresult);

        mcGill = (TextView) findViewById(R.id.report_tv_mcgill);
        mcGill_value = (TextView) findViewById(R.id.report_tv_mcgill_value);
        mcGill_three = (TextView) findViewById(R.id.report_tv_mcgill_three);

        mOxygen = (TextView) findViewById(R.id.report_tv_oxygen);
        mOxygen_value = (TextView) findViewById(R.id.report_tv_oxygen_value);
        mOxygen_three = (TextView) findViewById(R.id.report_tv_oxygen_three);

        mLast_SPO2 = (TextView) findViewById(R.id.report_tv_last_SPO2);
        mLast_SPO2_value = (TextView) findViewById(R.id.report_tv_last_SPO2_value);
        mLast_SPO2_three = (TextView) findViewById(R.id.report_tv_last_SPO2_three);

        mSPO2 = (TextView) findViewById(R.id.report_tv_SPO2);
        mSPO2_value = (TextView) findViewById(R.id.report_tv_SPO2_value);
        mSPO2_three = (TextView) findViewById(R.id.report_tv_spo2_three);

        mPulse = (TextView) findViewById(R.id.report_tv_pulse);
        mPulse_value = (TextView) findViewById(R.id.report_tv_pulse_value);
        mPulse_three = (TextView) findViewById(R.id.report_tv_pulse_three);
        tv_newresult = (TextView) findViewById(R.id.newresult);

        mTextView_pormpt = (TextView) findViewById(R.id.report_tv_pormpt);
        // Adds the underline flag to the prompt text's paint so it reads as a link; the click
        // listener below opens the interpretation screen with a fixed PDF path.
        mTextView_pormpt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        mTextView_pormpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChildDashboardActivity.this, ReportJieduActivity.class);
                intent.putExtra("pdf_file_path", "/children_2020.pdf");
                startActivity(intent);
            }
        });

        mRiskSeverity = (TextView) findViewById(R.id.risk_1);
        mRiskPause = (TextView) findViewById(R.id.risk_2);
        mRiskPulse = (TextView) findViewById(R.id.risk_3);

        scrollView = (ScrollView) findViewById(R.id.sc_report);
        screenShot = (TextView) findViewById(R.id.screenShot);
        share = (TextView) findViewById(R.id.share);
        // These three views share the activity's onClick switch; the trend button joins it in
        // setListener, while the download button gets its own listener.
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
        mOnlineBtn.setOnClickListener(this);
    }

    /**
     * Reads the intent extras, decides which buttons show, and starts the asynchronous report
     * request; the UI is filled only inside the callback.
     */
    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        Intent intent = getIntent();
        report_id = intent.getStringExtra("report_id");
        report_type = intent.getStringExtra("report_type");

        // A report_type of exactly "50k" always shows the download button; any other or missing
        // type falls back to the user's report_config flag.
        if(report_type!=null&&report_type.equals("50k")){
            mDownloadBtn.setVisibility(View.VISIBLE);
        }else {
            // Writing the literal first keeps a null report_config from throwing; only the value
            // "1" shows the button.
            if("1".equals(Preferences.getUserInfo().report_config)){
                mDownloadBtn.setVisibility(View.VISIBLE);
            }else {
                mDownloadBtn.setVisibility(View.GONE);
            }
        }
        uid = intent.getStringExtra("uid");
        if(uid!=null) {
            lookQushiBtn.setVisibility(View.VISIBLE);
        }else{
            lookQushiBtn.setVisibility(View.GONE);
        }

        pdf_url = intent.getStringExtra("pdf_url");

        // The listener runs after the request completes; on a transport error only a retry toast
        // appears and the screen keeps its layout defaults.
        volley.getNewReportBootPage(report_id, new BaseVolley.ResponseListener<ReportNewBootPageData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChildDashboardActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<ReportNewBootPageData> response) {
                // Both a non-null payload and a success flag are required; otherwise a data error
                // toast is shown and nothing is filled in.
                if (response.data != null && response.isSuccess()) {
                    ReportNewBootPageData data = response.data;

                    try {//获取年龄
                        // patientInfo is serialized back to JSON and tokenized so that age is only
                        // parsed when it forms a JSON object; an array or plain value skips the
                        // block.
                        Object allInNet = new JSONTokener(JsonUtils.toJson(data.patientInfo)).nextValue();
                        if (allInNet instanceof JSONObject){
                            NewPatientInfo newPatientInfo = JsonUtils.fromJson(JsonUtils.toJson(data.patientInfo), NewPatientInfo.class);

                            String birthStr = "";
                            // Drops any time part, so "2015-06-01 00:00:00" becomes "2015-06-01",
                            // and the next step turns it into "2015/06/01" for DateUtils.getage.
                            if (newPatientInfo.Birthday.contains(" ")){
                                birthStr = newPatientInfo.Birthday.split(" ")[0];
                            } else {
                                birthStr = newPatientInfo.Birthday;
                            }
                            if (birthStr.contains("-")) {
                                birthStr = birthStr.replace("-", "/");
                            }
                            // A non-numeric result from getage throws NumberFormatException, which
                            // the catch below logs, leaving age unchanged.
                            age = Integer.parseInt(DateUtils.getage(birthStr));

                        }
                    } catch (Exception e) {
                        // Any failure in the age parse, including a null Birthday, is only logged
                        // so the rest of the report still renders.
                        Log.e(TAG, "onResponse: Error = "+e.getMessage() );
                    }


                    // Slashes in the start date are shown as dashes, for example "2020/05/01"
                    // displays as "2020-05-01".
                    if (data.diagnosis.result != null && StringUtils.isNotEmptyWithTrim(data.diagnosis.result.start_d)) {
                        mLastTime.setText(data.diagnosis.result.start_d.replaceAll("/", "-"));
                    }
                    // The McGill score is an int, so appending an empty string turns it into text;
                    // it is written even when result is null.
                    mcGill_value.setText(data.diagnosis.mcgillscore+"");
                    if(data.diagnosis.result!=null) {
                        // Each value is written only when its section exists and the string is not
                        // blank, so a missing field leaves the layout's default text in place.
                        if (data.diagnosis.result.event!=null&&StringUtils.isNotEmptyWithTrim(data.diagnosis.result.event.odi_4.i)) {
                            mOxygen_value.setText(data.diagnosis.result.event.odi_4.i);
                        }
                        if (data.diagnosis.result.hypoxemia!=null&&StringUtils.isNotEmptyWithTrim(data.diagnosis.result.hypoxemia.minSpo2)) {
                            mLast_SPO2_value.setText(data.diagnosis.result.hypoxemia.minSpo2);
                        }
                        if (data.diagnosis.result.spo2!=null&&StringUtils.isNotEmptyWithTrim(data.diagnosis.result.spo2.crit_90.pct)) {
                            mSPO2_value.setText(data.diagnosis.result.spo2.crit_90.pct);
                        }
                        if (data.diagnosis.result.pulse!=null&&StringUtils.isNotEmptyWithTrim(data.diagnosis.result.pulse.avg)) {
                            mPulse_value.setText(data.diagnosis.result.pulse.avg);
                        }
                        if (StringUtils.isNotEmptyWithTrim(data.diagnosis.result.start_t)) {
                            mSleepStartTime.setText(data.diagnosis.result.start_t);
                        }
                        if (StringUtils.isNotEmptyWithTrim(data.diagnosis.result.end_t)) {
                            mSleepEndTime.setText(data.diagnosis.result.end_t);
                        }
                    }


                    // A non-blank zdresult content shows the new result panel and hides the old
                    // one; if zdresult exists but its content is blank, neither panel's visibility
                    // is changed.
                    if(data.zdresult!=null){
                       if(StringUtils.isNotEmptyWithTrim(data.zdresult.content)){
                           tv_newresult.setText(data.zdresult.content);
                           ll_newresult.setVisibility(View.VISIBLE);
                           ll_oldresult.setVisibility(View.GONE);
                       }
                    }else{
                        // Without zdresult the older three-line risk summary is shown, and each
                        // line is set only when its message is non-null and non-empty.
                        ll_newresult.setVisibility(View.GONE);
                        ll_oldresult.setVisibility(View.VISIBLE);
                        if (data.risk_message != null) {
                            if (data.risk_message.severity != null && !data.risk_message.severity.equals("")) {
                                mRiskSeverity.setText(data.risk_message.severity);
                            }
                            if (data.risk_message.spo2_min != null && !data.risk_message.spo2_min.equals("")) {
                                mRiskPause.setText(data.risk_message.spo2_min);
                            }
                            if (data.risk_message.pulse_summary != null && !data.risk_message.pulse_summary.equals("")) {
                                mRiskPulse.setText(data.risk_message.pulse_summary);
                            }
                        }
                    }

                    // Rotation angle for the dial pointer, with one step of 68 degrees per McGill
                    // level; any score other than 1 to 4 keeps 0, so the pointer stays put and the
                    // level text and colours are not set.
                    int score_four = 0;
                    mPointTextView.setText(data.diagnosis.mcgillscore+ "");
                    // Each level sets the score and label colour together and picks the label
                    // text; for example a score of 3 gives 170 degrees and the medium colour.
                    if (data.diagnosis.mcgillscore ==1){
                        score_four = 34;
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_normal));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_normal));
                        mPointLevelView.setText("轻度以下氧饱和度下降");
                    }else if (data.diagnosis.mcgillscore ==2){
                        score_four = 102;
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_light));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_light));
                        mPointLevelView.setText("轻度氧饱和度下降");
                    }else if (data.diagnosis.mcgillscore ==3){
                        score_four = 170;
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_medium));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_medium));
                        mPointLevelView.setText("中度氧饱和度下降");
                    }else if (data.diagnosis.mcgillscore ==4){
                        score_four = 238;
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_serve));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_serve));
                        mPointLevelView.setText("重度氧饱和度下降");
                    }


                    // Rotates from 0 to the chosen angle around the pointer's own centre, so a
                    // score of 4 swings it 238 degrees in 400 ms at constant speed.
                    mPointerAnim = new RotateAnimation(0, score_four,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    mPointerAnim.setInterpolator(new LinearInterpolator());
                    mPointerAnim.setDuration(POINTER_ANIM_DURATION);
                    // Fill-after keeps the pointer at its final angle after the animation ends
                    // instead of snapping back to 0.
                    mPointerAnim.setFillAfter(true);
                    mPointer.startAnimation(mPointerAnim);
                } else {
                    Toast.makeText(ChildDashboardActivity.this, "数据错误，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The download button opens the PDF viewer with the URL from the intent; the connectivity
     * check only shows a toast and does not stop it opening.
     */
    @Override
    public void setListener() {
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isNetworkConnected(getApplicationContext())) {
                    Toast.makeText(ChildDashboardActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent(ChildDashboardActivity.this, ReportViewActivity.class);
                intent.putExtra("pdf_url", pdf_url);
                startActivity(intent);
            }
        });

        // The trend button is routed into the shared onClick switch rather than an anonymous
        // listener.
        lookQushiBtn.setOnClickListener(this);
    }


    /**
     * One switch handles the four views registered with this activity; the trend case passes uid
     * and the parsed age, so an age of 0 is sent if the report has not loaded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.look_qushi_button:
                Intent intent = new Intent(this,CMS50SQushiActivity.class);
                intent.putExtra("uid",uid);
                intent.putExtra("age",age);
                startActivity(intent);
                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            case R.id.screenShot://截屏
                // The generated helper runs screenShot at once if storage permission is already
                // held, otherwise it requests it and defers to the permission callbacks.
                ChildDashboardActivityPermissionsDispatcher.screenShotWithPermissionCheck(this);
                break;
            case R.id.share://分享
                ChildDashboardActivityPermissionsDispatcher.shareWithPermissionCheck(this);
                break;
        }
    }

    /**
     * Runs only through the dispatcher after storage permission is granted; it captures the
     * report's ScrollView.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot() {
        // A fast repeat tap on the same button id gets a warning toast instead of a second
        // capture.
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot)) {
            Toast.makeText(ChildDashboardActivity.this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.screenShot(this, scrollView);
        }
    }

    /**
     * Same guard as screenShot but hands the ScrollView to the share helper instead of only saving
     * it.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share() {
        if (ButtonUtils.isFastDoubleClick(R.id.share)) {
            Toast.makeText(ChildDashboardActivity.this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.sharePic(this, scrollView);
        }
    }

    /**
     * Builds the bundle the chat screen reads: type 2, the report's PDF URL and the stored user
     * object, which must be Serializable to go into the bundle.
     */
    private void enterChatFragment() {
        NewUser user = Preferences.getUser();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("pdfurl", pdf_url);
        bundle.putSerializable("user", user);
        startActivity(new IntentBuilder(this)
                .setServiceIMNumber("YOUR_SERVICE_IM_NUMBER")
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle)
                .build());
    }


    /**
     * Forwarding the result lets the generated helper call screenShot or share on grant, or the
     * denied and never-ask handlers otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChildDashboardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Rationale dialog shown before a repeat permission request; its positive button opens the
     * app's system settings page and the negative one just closes it.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {
        // Not cancelable, so the user has to tap one of the two buttons to dismiss it.
        new AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.launchAppDetailsSettings();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();
    }

    /**
     * Called when the user refuses the storage request; it only explains that screenshots and
     * sharing need storage access.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }

    /**
     * Once the system stops asking, the only way to grant storage access is the settings page,
     * which the positive button opens.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk() {
        new AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.launchAppDetailsSettings();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();
    }
}
