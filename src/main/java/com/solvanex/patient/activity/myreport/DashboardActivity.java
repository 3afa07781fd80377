/*
 * Shows one blood-oxygen report: it reads the report id, type and PDF address from the launching
 * intent, fetches the report summary through BaseVolley, fills the table, date and risk or
 * conclusion texts, and turns a gauge needle to a position derived from the odi_4 index. initData
 * reads mDownloadBtn, so findIDs must have filled the widgets before it runs. The layout is set
 * before initActionBar looks up the title bar. Screenshot and share clicks go through the
 * PermissionsDispatcher class for this activity, which checks both storage permissions first. The
 * permission results come back through onRequestPermissionsResult to the annotated handlers at the
 * end.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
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
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ReportDownloadData;
import com.solvanex.patient.data.ReportNewBootPageData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ButtonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.ScreenSHotAndShare;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class DashboardActivity extends BaseActivity {
    private static final String TAG = "DashboardActivity";

    private String report_id;
    private String report_type;
    private String pdf_url;
    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;
    private View mPointer;
    private TextView mPointTextView;
    private TextView mPointLevelView;
    private LinearLayout mLinearLayout;
    private LinearLayout ll_newresult, ll_oldresult;
    private TextView mSleepTime;
    private TextView mSleepStartTime;
    private TextView mSleepEndTime;
    private TextView mSleepShallowTime;
    private TextView mSleepDeepTime;
    private ReportDownloadData mData;

    private TextView mLastTime;
    private TextView mDownloadBtn;
    private TextView mOnlineBtn;
    private TextView mReportTitle;

    private long mReportTime;

    private int mCurrentOdi4;

    private Handler mDelayHandler = new Handler();
    private int mRefreshPointerInterval;
    /**
     * Full sweep of the gauge in degrees; a needle at MAX_ODI4 would rotate this far from its
     * start.
     */
    private static int MAX_ANGLE = 280;
    /**
     * Highest odi_4 the gauge shows; larger values are clamped to this before the angle is
     * computed.
     */
    private static int MAX_ODI4 = 40;
    /**
     * Needle rotation time in milliseconds.
     */
    private static int POINTER_ANIM_DURATION = 400;
    private RotateAnimation mPointerAnim;
    private boolean mIsSpo2Report = true;

    private TextView mOxygen, mOxygen_value, mOxygen_three;//氧合情况
    private TextView mLast_SPO2, mLast_SPO2_value, mLast_SPO2_three;//释氧放氧程度
    private TextView mSPO2, mSPO2_value, mSPO2_three;//血氧90一下总时间
    private TextView mPulse, mPulse_value, mPulse_three;//每分钟脉率
    private TextView tv_newresult;

    private TextView mTextView_pormpt;
    private TextView mRiskSeverity, mRiskPause, mRiskPulse;
    private AllReportData spoReportData;
    private BaseVolley volley;
    private ScrollView scrollView;
    private TextView screenShot, share;


    @Override
    public void setContentView() {
        // initActionBar must come after this call, because its findViewById lookups need the
        // inflated layout.
        setContentView(R.layout.reprot);
        initActionBar();
    }

    @Override
    public void findIDs() {
        initWidgets();
    }

    @Override
    public void initData() {
        // The request below is issued once here; its callback fills every report view, so nothing
        // is shown from the server until it answers.
        volley = BaseVolley.getInstance(DashboardActivity.this);
        Intent intent = getIntent();
        report_id = intent.getStringExtra("report_id");
        report_type = intent.getStringExtra("report_type");
        // The PDF button is shown for "50k" reports or when the stored user info has report_config
        // "1"; any other case, including a missing type, hides it.
        if (report_type != null && report_type.equals("50k")) {
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else if ("1".equals(Preferences.getUserInfo().report_config)) {
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else {
            //pdf不显示
            mDownloadBtn.setVisibility(View.GONE);
        }

        pdf_url = intent.getStringExtra("pdf_url");

        volley.getNewReportBootPage(report_id, new BaseVolley.ResponseListener<ReportNewBootPageData>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Toast.makeText(DashboardActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<ReportNewBootPageData> response) {
                // A missing payload and a failed result get the same toast, and no view is
                // changed.
                if (response.data == null || !response.isSuccess()) {
                    Toast.makeText(DashboardActivity.this, "数据错误，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                ReportNewBootPageData data = response.data;

                // Each value is written only when it is non-blank, so the layout's default text
                // stays for any field the server leaves empty.
                if (null != data.diagnosis && null != data.diagnosis.result) {
                    if (StringUtils.isNotEmptyWithTrim(data.diagnosis.result.start_d)) {
                        // Every slash in start_d becomes a dash before display.
                        mLastTime.setText(data.diagnosis.result.start_d.replaceAll("/", "-"));
                    }

                    if (null != data.diagnosis.result.event && StringUtils.isNotEmptyWithTrim(data.diagnosis.result.event.odi_4.i)) {
                        mOxygen_value.setText(data.diagnosis.result.event.odi_4.i);
                    }
                    if (null != data.diagnosis.result.hypoxemia && StringUtils.isNotEmptyWithTrim(data.diagnosis.result.hypoxemia.minSpo2)) {
                        mLast_SPO2_value.setText(data.diagnosis.result.hypoxemia.minSpo2);
                    }
                    if (null != data.diagnosis.result.spo2 && StringUtils.isNotEmptyWithTrim(data.diagnosis.result.spo2.crit_90.pct)) {
                        mSPO2_value.setText(data.diagnosis.result.spo2.crit_90.pct);
                    }
                    if (null != data.diagnosis.result.pulse && StringUtils.isNotEmptyWithTrim(data.diagnosis.result.pulse.avg)) {
                        mPulse_value.setText(data.diagnosis.result.pulse.avg);
                    }
                    if (StringUtils.isNotEmptyWithTrim(data.diagnosis.result.start_t)) {
                        mSleepStartTime.setText(data.diagnosis.result.start_t);
                    }
                    if (StringUtils.isNotEmptyWithTrim(data.diagnosis.result.end_t)) {
                        mSleepEndTime.setText(data.diagnosis.result.end_t);
                    }
                }
                // With a conclusion text the new-result block replaces the old one; if zdresult
                // exists but its content is blank, neither block's visibility is changed here.
                if (null != data.zdresult) {
                    if (StringUtils.isNotEmptyWithTrim(data.zdresult.content)) {
                        tv_newresult.setText(data.zdresult.content);
                        ll_newresult.setVisibility(View.VISIBLE);
                        ll_oldresult.setVisibility(View.GONE);
                    }
                } else {
                    ll_newresult.setVisibility(View.GONE);
                    ll_oldresult.setVisibility(View.VISIBLE);
                    // The old-result block shows the three risk lines, each kept at its layout
                    // text when null or empty.
                    if (null != data.risk_message) {
                        if (null != data.risk_message.severity && !data.risk_message.severity.equals("")) {
                            mRiskSeverity.setText(data.risk_message.severity);
                        }
                        if (null != data.risk_message.spo2_min && !data.risk_message.spo2_min.equals("")) {
                            mRiskPause.setText(data.risk_message.spo2_min);
                        }
                        if (null != data.risk_message.pulse_summary && !data.risk_message.pulse_summary.equals("")) {
                            mRiskPulse.setText(data.risk_message.pulse_summary);
                        }
                    }

                }

                // The needle angle is computed from the odi_4 index, clamped to 0..MAX_ODI4; a
                // missing, blank or negative value leaves the needle and level labels untouched.
                if (null == data.diagnosis || null == data.diagnosis.result || null == data.diagnosis.result.event
                        || !StringUtils.isNotEmptyWithTrim(data.diagnosis.result.event.odi_4.i)) {
                    return;
                }
                // The raw string is parsed here only for the needle; the number label below parses
                // it again.
                float point = Float.parseFloat(data.diagnosis.result.event.odi_4.i);
                if (point < 0) {
                    return;
                }

                if (point > MAX_ODI4) {
                    point = MAX_ODI4;
                }
                // Severity code 10 hides the number and parks the needle at zero, showing only the
                // level name in its own color.
                if (data.severity_new == 10) {
                    // pointer stays at its starting position
                    point = 0;
                    mPointTextView.setVisibility(View.GONE);
                    mPointLevelView.setTextColor(getResources().getColor(R.color.color_feigongneng));
                    if (StringUtils.isNotEmptyWithTrim(data.severity_name)) {
                        mPointLevelView.setText(data.severity_name);
                    }
                } else {
                    mPointTextView.setVisibility(View.VISIBLE);
                    // The label rounds the raw value, not the adjusted needle value, so an odi_4
                    // of 45 reads "45" while the needle stops at the 38 cap.
                    mPointTextView.setText(String.valueOf(Math.round(Float.parseFloat(data.diagnosis.result.event.odi_4.i))));
                    // 0-9 轻度以下
                    if (point >= 0 && point < 10) {
                        // Values in this band move the needle one unit lower, 5 becomes 4, and
                        // zero is left alone so the needle never goes below its start.
                        if (point > 0) {
                            point--;
                        }
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_normal));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_normal));
                        mPointLevelView.setText("轻度以下氧饱和度下降");
                    } else if (point >= 10 && point < 20) {// 10-19 轻度
                        // Example: odi_4 15 becomes 14, scale 14 / 40 = 0.35, so the needle turns
                        // 0.35 × 280 = 98 degrees.
                        point--;
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_light));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_light));
                        mPointLevelView.setText("OSA，轻度");
                    } else if (point >= 20 && point < 30) {//20-29 中度
                        // Only exactly 20 is nudged, to 19.5, giving 19.5 / 40 × 280 = 136.5
                        // degrees; 21 to 29 keep their value.
                        if (point == 20) {
                            point -= 0.5;
                        }
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_medium));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_medium));
                        mPointLevelView.setText("OSA，中度");
                    } else if (point >= 30) {
                        // Values above 38, including the clamped 40, stop at 38, so the needle
                        // reaches at most 38 / 40 × 280 = 266 degrees, short of the full sweep.
                        if (point > 38) {
                            point = 38f;
                        }
                        mPointTextView.setTextColor(getResources().getColor(R.color.report_serve));
                        mPointLevelView.setTextColor(getResources().getColor(R.color.report_serve));
                        mPointLevelView.setText("OSA，重度");
                    }
                }
                // Fraction of the sweep, from 0 to 0.95 after the adjustments above.
                float scale = point / MAX_ODI4;

                // Rotation runs from the needle's resting angle to the target, pivoting on the
                // centre of the pointer view.
                mPointerAnim = new RotateAnimation(0, scale * MAX_ANGLE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                mPointerAnim.setInterpolator(new LinearInterpolator());
                mPointerAnim.setDuration(POINTER_ANIM_DURATION);
                // Keeps the needle at its end angle once the animation finishes; without it the
                // view returns to its resting angle.
                mPointerAnim.setFillAfter(true);
                mPointer.startAnimation(mPointerAnim);
            }
        });
    }

    @Override
    public void setListener() {
        // The PDF viewer gets the pdf_url taken from the intent, which may be null if the launcher
        // did not supply it.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a network warning; the viewer start below follows in both cases.
                if (!Utils.isNetworkConnected(getApplicationContext())) {
                    Toast.makeText(DashboardActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(DashboardActivity.this, ReportViewActivity.class);
                intent.putExtra("pdf_url", pdf_url);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the back arrow and bottom divider and sets the fixed title; the back arrow simply
     * finishes this activity.
     */
    private void initActionBar() {
        title = findViewById(R.id.bar_title);
        title.setText("动态血氧报告");
        barLeftImage = findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barBottomLine = findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    /**
     * Binds all report views by id and attaches click handlers; it must run before initData and
     * setListener, which use these fields.
     */
    private void initWidgets() {
        mSleepTime = findViewById(R.id.sleep_time);
        mSleepShallowTime = findViewById(R.id.sleep_shallow_time);
        mSleepDeepTime = findViewById(R.id.sleep_deep);
        mSleepStartTime = findViewById(R.id.sleep_start);
        mSleepEndTime = findViewById(R.id.sleep_end);

        mLastTime = findViewById(R.id.report_date);
        mReportTitle = findViewById(R.id.report_title);
        mDownloadBtn = findViewById(R.id.download_button);
        mOnlineBtn = findViewById(R.id.online_jiedu_button);

        mPointer = findViewById(R.id.report_pointer);
        mPointTextView = findViewById(R.id.report_pointer_text);
        mPointLevelView = findViewById(R.id.report_pointer_level);
        mLinearLayout = findViewById(R.id.report_ll_sleep);
        ll_newresult = findViewById(R.id.ll_newresult);
        ll_oldresult = findViewById(R.id.ll_oldresult);
        //血氧表格部分
        mOxygen = findViewById(R.id.report_tv_oxygen);
        mOxygen_value = findViewById(R.id.report_tv_oxygen_value);
        mOxygen_three = findViewById(R.id.report_tv_oxygen_three);
        mLast_SPO2 = findViewById(R.id.report_tv_last_SPO2);
        mLast_SPO2_value = findViewById(R.id.report_tv_last_SPO2_value);
        mLast_SPO2_three = findViewById(R.id.report_tv_last_SPO2_three);
        mSPO2 = findViewById(R.id.report_tv_SPO2);
        mSPO2_value = findViewById(R.id.report_tv_SPO2_value);
        mSPO2_three = findViewById(R.id.report_tv_spo2_three);
        mPulse = findViewById(R.id.report_tv_pulse);
        mPulse_value = findViewById(R.id.report_tv_pulse_value);
        mPulse_three = findViewById(R.id.report_tv_pulse_three);
        tv_newresult = findViewById(R.id.newresult);
        mTextView_pormpt = findViewById(R.id.report_tv_pormpt);
        // setFlags replaces the paint's whole flag set with the underline flag alone, rather than
        // adding it to the existing flags.
        mTextView_pormpt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextView_pormpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The explanation screen is given a fixed file path, not the report's own PDF.
                Intent intent = new Intent(DashboardActivity.this, ReportJieduActivity.class);
                intent.putExtra("pdf_file_path", "/adult_2020.pdf");
                startActivity(intent);
            }
        });
        mRiskSeverity = findViewById(R.id.risk_1);
        mRiskPause = findViewById(R.id.risk_2);
        mRiskPulse = findViewById(R.id.risk_3);
        scrollView = findViewById(R.id.sc_report);
        screenShot = findViewById(R.id.screenShot);
        share = findViewById(R.id.share);
        // These three views share this activity's onClick, which tells them apart by view id.
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
        mOnlineBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Screenshot and share are not called directly; the dispatcher calls them only after both
        // storage permissions are granted, or else routes to the rationale, denied or never-ask
        // handlers.
        switch (v.getId()) {
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            case R.id.screenShot:
                DashboardActivityPermissionsDispatcher.screenShotWithPermissionCheck(DashboardActivity.this);
                break;
            case R.id.share:
                DashboardActivityPermissionsDispatcher.shareWithPermissionCheck(DashboardActivity.this);
                break;
        }
    }

    /**
     * Runs only with both storage permissions held; the fast-click check is keyed by the button
     * id, so a quick second tap shows a toast instead of a second capture.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot() {
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            // Captures the scroll view, so the image covers the report content inside it.
            ScreenSHotAndShare.screenShot(DashboardActivity.this, scrollView);
        }
    }

    /**
     * Same permission and double-click guard as screenShot, keyed by the share button's id.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share() {
        if (ButtonUtils.isFastDoubleClick(R.id.share)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.sharePic(DashboardActivity.this, scrollView);
        }
    }


    /**
     * Opens the customer-service chat with a bundle of type 2, the report PDF address and the
     * stored user object; the user must be serializable to fit in the bundle.
     */
    private void enterChatFragment() {
        NewUser user = Preferences.getUser();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("pdfurl", pdf_url);
        bundle.putSerializable("user", user);

        // IntentBuilder targets ChatActivity on the given service IM number and carries the bundle
        // as its payload.
        startActivity(new IntentBuilder(DashboardActivity.this)
                .setServiceIMNumber("oim0000000017")
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle)
                .build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding the grant results lets the dispatcher finish the pending screenShot or share
        // call or pick the denied or never-ask path.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DashboardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk() {
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .setMessage("您已禁止文件读取权限，是否现在去开启")
                .show();
    }
}
