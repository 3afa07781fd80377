/*
 * Shows one hypoxemia monitoring report and the actions available on it. initData reads the report
 * id and PDF URL from the launching Intent and fetches the report summary; the response callback
 * then fills the text views bound in findIDs, so those views must exist before the response
 * arrives. The buttons open the PDF in ReportViewActivity, start a customer-service chat that
 * carries the PDF URL and the stored user, or capture or share the scroll view as an image.
 * Capture and share go through NewSpoReportActivityPermissionsDispatcher, which checks storage
 * permissions and then calls back into screenShot, share, OnShow, OnDenied or OnNeverAsk.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * This annotation pairs the activity with NewSpoReportActivityPermissionsDispatcher, which calls
 * the annotated methods below directly from the same package, so none of them can be made private.
 */
@RuntimePermissions
public class NewSpoReportActivity extends BaseActivity {

    private TextView title;
    /**
     * Comes from the Intent and is passed on unchanged to both the PDF viewer and the chat bundle;
     * it is null if the extra was not supplied.
     */
    private String pdf_url;
    private TextView tv_avgSpo2, tv_minSpo2, tv_hypoxemiaCount, tv_avgPR, tv_starttime, tv_endtime, tv_reporttime, tv_result;
    /**
     * Starts as an empty object and is replaced by the one in a successful response; only the
     * response callback reads it.
     */
    private Hypoxemia hypoxemia = new Hypoxemia();
    private TextView LookBtn;
    private TextView online;
    private TextView screenShot, share;
    private ScrollView scrollView;
    /**
     * report_id is the key sent to getNewReportBootPage.
     */
    private String report_id, uid;
    private BaseVolley volley;
    private String report_time;
    private ImageView iv_result;
    /**
     * Stays null until a response passes the success check in getReportData.
     */
    private ReportNewBootPageData reportNewBootPageData;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_newsporeport);
    }

    @Override
    public void findIDs() {
        // The back arrow is wired here rather than in setListener, and its click reaches onClick,
        // which finishes the activity.
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        tv_avgSpo2 = (TextView) findViewById(R.id.tv_avgSpo2);
        tv_minSpo2 = (TextView) findViewById(R.id.tv_minSpo2);
        tv_hypoxemiaCount = (TextView) findViewById(R.id.tv_hypoxemiaCount);
        tv_avgPR = (TextView) findViewById(R.id.tv_avgPR);
        tv_starttime = (TextView) findViewById(R.id.tv_starttime);
        tv_endtime = (TextView) findViewById(R.id.tv_endtime);
        tv_reporttime = (TextView) findViewById(R.id.tv_reporttime);
        tv_result = (TextView) findViewById(R.id.tv_result);
        iv_result = (ImageView) findViewById(R.id.iv_result);
        //使用pdf查看
        LookBtn = (TextView) findViewById(R.id.download_button);
        online = (TextView) findViewById(R.id.online_jiedu_button);
        screenShot = (TextView) findViewById(R.id.screenShot);
        share = (TextView) findViewById(R.id.share);
        scrollView = (ScrollView) findViewById(R.id.sc_report_newspo);
    }

    @Override
    public void initData() {
        title.setText("低氧血症监测报告");
        // getStringExtra returns null for a missing extra, and that null reaches the request
        // unchanged.
        report_id = getIntent().getStringExtra("report_id");
        pdf_url = getIntent().getStringExtra("pdf_url");
        uid = getIntent().getStringExtra("uid");
        report_time = getIntent().getStringExtra("report_time");

        // volley must be created before getReportData, which uses it at once.
        volley = new BaseVolley(this);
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
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.download_button:
                Intent intent1 = new Intent(this, ReportViewActivity.class);
                intent1.putExtra("pdf_url", pdf_url);
                startActivity(intent1);
                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            case R.id.screenShot:
                // The click does not call screenShot directly, so storage permissions are checked
                // first: screenShot runs now if both are held, otherwise after the permission
                // result or not at all.
                NewSpoReportActivityPermissionsDispatcher.screenShotWithPermissionCheck(NewSpoReportActivity.this);
                break;
            case R.id.share:
                NewSpoReportActivityPermissionsDispatcher.shareWithPermissionCheck(NewSpoReportActivity.this);
                break;
            default:
                break;
        }
    }

    private void getReportData() {
        // The request is asynchronous; initData returns before any view is filled, and the views
        // show their layout defaults until the callback runs.
        volley.getNewReportBootPage(report_id, new BaseVolley.ResponseListener<ReportNewBootPageData>() {
            @Override
            public void onResponse(Result<ReportNewBootPageData> result) {
                // Both the success flag and non-null data are required; on any other result
                // nothing on screen changes.
                if (result.isSuccess() && result.data != null) {
                    reportNewBootPageData = new ReportNewBootPageData();
                    reportNewBootPageData = result.data;

                    // The chain assumes diagnosis, result and hypoxemia are all present; if any is
                    // null a NullPointerException is thrown here and no later view is filled.
                    hypoxemia = reportNewBootPageData.diagnosis.result.hypoxemia;
                    tv_avgSpo2.setText(hypoxemia.avgSpo2);
                    tv_minSpo2.setText(hypoxemia.minSpo2);
                    tv_avgPR.setText(hypoxemia.avgPR);
                    tv_hypoxemiaCount.setText(hypoxemia.hypoxemiaCount);
                    tv_starttime.setText(reportNewBootPageData.diagnosis.result.start_t);
                    tv_endtime.setText(reportNewBootPageData.diagnosis.result.end_t);
                    tv_reporttime.setText(reportNewBootPageData.diagnosis.result.start_d);
                    tv_result.setText(reportNewBootPageData.diagnosis.content);
                    // indexOf != -1 is a substring test: content containing 未见异常 anywhere hides
                    // the warning icon and uses color_zhengcheng, while any other text, including
                    // an empty string, shows the icon in main_color. Null content throws here.
                    if (reportNewBootPageData.diagnosis.content.indexOf("未见异常") != -1) {
                        iv_result.setVisibility(View.GONE);
                        tv_result.setTextColor(getResources().getColor(R.color.color_zhengcheng));
                    } else {
                        iv_result.setVisibility(View.VISIBLE);
                        tv_result.setTextColor(getResources().getColor(R.color.main_color));
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot() {
        // The fast-click check is keyed by this button's id, so a second tap within its window
        // only shows a toast and captures nothing.
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            // The capture is taken of the scroll view, so it includes report content that is
            // scrolled off screen.
            ScreenSHotAndShare.screenShot(this, scrollView);
        }

    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share() {
        // This check uses its own id, so a tap on share right after a tap on screenShot is not
        // blocked.
        if (ButtonUtils.isFastDoubleClick(R.id.share)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.sharePic(this, scrollView);
        }
    }

    private void enterChatFragment() {
        // putSerializable accepts only Serializable values, so NewUser must stay Serializable for
        // this bundle to compile.
        NewUser user = Preferences.getUser();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("pdfurl", pdf_url);
        bundle.putSerializable("user", user);
        //坐席的kefuid
        String kefuid = "oim0000000017";
        // The builder targets ChatActivity with the fixed service IM number and attaches the
        // bundle built above.
        IntentBuilder intentBuilder = new IntentBuilder(this)
                .setServiceIMNumber(kefuid)
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle);
        startActivity(intentBuilder.build());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to the dispatcher is what resumes screenShot or share after the system
        // permission dialog; without it, granting the permission would not run the action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NewSpoReportActivityPermissionsDispatcher.onRequestPermissionsResult(NewSpoReportActivity.this, requestCode, grantResults);
    }

    /**
     * Shown when the dispatcher finds that a rationale is due. The dialog cannot be dismissed by
     * tapping outside it; the positive button opens the app's system settings page and the
     * negative button only closes the dialog.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).setMessage("您已禁止文件读取权限，是否现在去开启").show();


    }

    /**
     * Runs after a denial that can still be asked again, and also when a pending request's cancel
     * is called.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs when the permissions are denied and the system no longer reports that a rationale
     * should be shown; it offers the same settings shortcut as OnShow.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk() {
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.launchAppDetailsSettings();
                    }
                })
                .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).setMessage("您已禁止文件读取权限，是否现在去开启").show();
    }

}
