/*
 * Shows a dashboard for the report whose id arrives in the launching intent. setContentView reads
 * the report_id and pdf_url extras, and findIDs binds the views; both must have run before
 * initData, which records the screen size and calls getdata. The response callback fills the text
 * views and places the marker image iv_sp10line and two labels inside rl_pic, using the report
 * type and the fev1_p value. It also derives shijiage and feiage from the patient info and hands
 * the data to the grid adapter. The buttons open the PDF viewer, start a chat, or capture or share
 * the scroll view once P10DashboardActivityPermissionsDispatcher confirms both storage
 * permissions.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.myreport.P10NewDashboardAdapter;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewUser;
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
import com.solvanex.patient.widget.MyGridView;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class P10DashboardActivity extends BaseActivity {
    private BaseVolley volley;
    private P10NewDashboardAdapter mAdapter;
    private TextView LookBtn;
    private TextView online;
    private TextView title;
    private MyGridView myGridView;
    /**
     * Read from the launching intent and sent to getNewReportBootPage; if the extra is missing it
     * stays null.
     */
    private String report_id;
    private ImageView barLeftImage;
    private ImageView barBottomLine;
    private TextView screenShot;
    private TextView share;
    private TextView tv_feiage;
    private TextView tv_shijiage;
    private TextView tv_tishi;
    private TextView tv_stytle;
    private TextView tv_level;
    private ImageView iv_sp10line;
    private ImageView iv_sp10report;
    private RelativeLayout rl_pic;
    private ScrollView scrollView;

    private int width;
    private int high;
    private int shijiage;//实际年龄
    /**
     * Kept between responses: when fev1_r is empty or "0" the formulas are skipped and the earlier
     * value, initially 0, is what gets compared and shown.
     */
    private double feiage;
    private int highmargin;
    private int imageheigh;
    private float heigh;
    private float newwidth;
    private int wid;
    /**
     * One hundredth of the screen width in pixels, so multiplying it by a number gives that many
     * percent of the width; a 1080-pixel screen gives 10.8.
     */
    private float newwid;
    /**
     * Distance in pixels of the marker from the right edge. Only types 1 to 5 set it; otherwise it
     * keeps its value from an earlier response, or 0.
     */
    private float newleftmargin;
    /**
     * Passed to ReportViewActivity by the download button and put in the chat bundle.
     */
    private String pdf_url;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_p10dashboard_new);
        initActionBar();
        // The extras read below are what getdata and the button handlers use later.
        volley = BaseVolley.getInstance(this);
        Intent intent = getIntent();
        report_id = intent.getStringExtra("report_id");
        pdf_url = intent.getStringExtra("pdf_url");
    }

    @Override
    public void findIDs() {
        myGridView = (MyGridView) findViewById(R.id.m_gridview);
        LookBtn = findViewById(R.id.download_button);
        online = findViewById(R.id.online_jiedu_button);
        tv_feiage = findViewById(R.id.tv_feiage);
        tv_shijiage = findViewById(R.id.tv_shijiage);
        tv_tishi = findViewById(R.id.tv_tishi);
        tv_stytle = findViewById(R.id.tv_stytle);
        tv_level = findViewById(R.id.tv_level);
        iv_sp10line = findViewById(R.id.iv_sp10line);
        iv_sp10report = findViewById(R.id.iv_sp10report);
        rl_pic = findViewById(R.id.rl_pic);
        screenShot = findViewById(R.id.screenShot);
        share = findViewById(R.id.share);
        scrollView = findViewById(R.id.sc_report_sp10);
    }

    @Override
    public void initData() {

        // Uses the full display size rather than the layout size, so every margin computed in
        // getdata is a fraction of the whole screen width.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        newwidth = wm.getDefaultDisplay().getWidth();
        heigh = wm.getDefaultDisplay().getHeight();
        wid = width / 100;
        newwid = newwidth / 100.0f;
        getdata();
    }

    private void getdata() {
        volley.getNewReportBootPage(report_id, new BaseVolley.ResponseListener<ReportNewBootPageData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(P10DashboardActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<ReportNewBootPageData> result) {
                // Needs both a success flag and data; otherwise only a toast is shown and the
                // views keep their layout defaults.
                if (result.data != null && result.isSuccess()) {
                    // Made visible first so each branch below only has to hide it: an empty
                    // typename, type "6", or a type 3 to 5 report without a usable fev1_p all hide
                    // the marker.
                    iv_sp10line.setVisibility(View.VISIBLE);
                    final ReportNewBootPageData reportNewBootPageData = result.data;
                    if (StringUtils.isNotEmptyWithTrim(reportNewBootPageData.zdresult.content)) {
                        tv_tishi.setText(reportNewBootPageData.zdresult.content);
                    }
                    if (StringUtils.isNotEmptyWithTrim(reportNewBootPageData.zdresult.typename)) {
                        tv_stytle.setText(reportNewBootPageData.zdresult.typename);
                    } else {
                        iv_sp10line.setVisibility(View.GONE);
                    }
                    // Joins every level with "/" and no trailing separator, e.g. levels A and B
                    // give "A/B". An empty array leaves the text after the prefix empty.
                    String strlevel = "";
                    for (int i = 0; i < reportNewBootPageData.zdresult.analy_result.length; i++) {
                        if (i == reportNewBootPageData.zdresult.analy_result.length - 1) {
                            strlevel += reportNewBootPageData.zdresult.analy_result[i].level;
                        } else {
                            strlevel += reportNewBootPageData.zdresult.analy_result[i].level + "/";
                        }
                    }
                    tv_level.setText("肺量计检查质量等级：" + strlevel);

                    // These are sizes from the last measure pass, and the vertical margins below
                    // derive from them, so they depend on the images in rl_pic having been
                    // measured before the response arrives.
                    highmargin = iv_sp10report.getMeasuredHeight();
                    imageheigh = iv_sp10line.getMeasuredHeight();
                    ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams((ViewGroup.LayoutParams) iv_sp10line
                            .getLayoutParams());

                    // Types 1 and 2 use fixed shares of 95 and 85 percent of the width; on 1080
                    // pixels that is 1026 and 918.
                    if ("1".equals(reportNewBootPageData.zdresult.type)) {
                        newleftmargin = newwid * 95;
                    }
                    if ("2".equals(reportNewBootPageData.zdresult.type)) {
                        newleftmargin = newwid * 85;

                    }
                    if ("6".equals(reportNewBootPageData.zdresult.type)) {
                        iv_sp10line.setVisibility(View.GONE);
                    }
                    if ("3".equals(reportNewBootPageData.zdresult.type) || "4".equals(reportNewBootPageData.zdresult.type) || "5".equals(reportNewBootPageData.zdresult.type)) {
                        // The value must be non-empty, not "0" and below 80, and then becomes the
                        // percentage directly, e.g. 60 on a 1080-pixel screen gives 60 * 10.8 =
                        // 648.
                        if (StringUtils.isNotEmptyWithTrim(reportNewBootPageData.items.fev1_p.value) && !"0".equals(reportNewBootPageData.items.fev1_p.value) && Float.parseFloat(reportNewBootPageData.items.fev1_p.value.trim()) < 80) {
                            newleftmargin = Float.parseFloat(reportNewBootPageData.items.fev1_p.value.trim()) * newwid;
                        } else {
                            iv_sp10line.setVisibility(View.GONE);
                        }

                    }

                    // patientInfo is serialized and tokenized so the age section runs only when it
                    // is a JSON object. Any other shape skips both ages, while the grid and layout
                    // steps after the try still run.
                    try {
                        Object json = new JSONTokener(JsonUtils.toJson(reportNewBootPageData.patientInfo))
                                .nextValue();
                        if (json instanceof JSONObject) {
                            NewPatientInfo patientinfo = JsonUtils.fromJson(
                                    JsonUtils.toJson(reportNewBootPageData.patientInfo),
                                    NewPatientInfo.class);
                            Log.i("DashboardActivity", "userName = " + patientinfo.getUserName());
                            // The birthday takes priority over the stored age. If neither is
                            // present, shijiage keeps its earlier value, initially 0, which then
                            // falls into the "--" branch.
                            if (StringUtils.isNotEmptyWithTrim(patientinfo.getBirthday())) {
                                shijiage = Integer.parseInt(DateUtils.getage(patientinfo.getBirthday()));
                                tv_shijiage.setText(shijiage + "");
                            } else if (patientinfo.getAge() != 0) {
                                shijiage = patientinfo.getAge();
                                tv_shijiage.setText("" + shijiage);
                            }
                            // Only ages 20 to 84 inclusive get a computed feiage; outside that
                            // range tv_feiage shows "--".
                            if (shijiage < 20 || shijiage > 84) {
                                tv_feiage.setText("--");
                            } else {
                                // Gender "1.0" picks the first coefficient set. Example with
                                // Height 170 and fev1_r 3.0: 170 * 1.13 - 3.0 * 31.5 - 39.375 =
                                // 58.225, while the other set gives 170 * 1.402 - 3.0 * 40.0 -
                                // 77.28 = 41.06.
                                if ("1.0".equals(patientinfo.getGender())) {
                                    if (!"0".equals(reportNewBootPageData.items.fev1_r.value) && StringUtils.isNotEmptyWithTrim(reportNewBootPageData.items.fev1_r.value)) {
                                        feiage = Double.parseDouble(patientinfo
                                                .Height) * 1.13 - Double.parseDouble(reportNewBootPageData.items.fev1_r.value) * 31.5 - 39.375;
                                    }

                                } else {
                                    if (!"0".equals(reportNewBootPageData.items.fev1_r.value) && StringUtils.isNotEmptyWithTrim(reportNewBootPageData.items.fev1_r.value)) {
                                        feiage = Double.parseDouble(patientinfo
                                                .Height) * 1.402 - Double.parseDouble(reportNewBootPageData.items.fev1_r.value) * 40.0 - 77.28;
                                    }

                                }
                                // The double is turned into text and passed to
                                // StringUtils.stringToInt. Above 84 a fixed text is shown, above
                                // 20 the number itself, and at 20 or below tv_feiage is left as it
                                // was.
                                if (StringUtils.stringToInt("" + feiage) > 84) {
                                    tv_feiage.setText("大于84岁。");
                                } else if (StringUtils.stringToInt("" + feiage) > 20) {
                                    tv_feiage.setText("" + StringUtils.stringToInt("" + feiage));
                                }

                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The grid gets the whole response and builds its cells from it.
                    mAdapter = new P10NewDashboardAdapter(P10DashboardActivity.this, reportNewBootPageData);
                    myGridView.setAdapter(mAdapter);
                    // The left margin is the width minus newleftmargin minus 6, so the marker sits
                    // newleftmargin pixels from the right edge; type 2 on 1080 pixels gives 1080 -
                    // 918 - 6 = 156. For the top margin, heights of 700 and 70 give 630 - 100 =
                    // 530.
                    mlp.setMargins((int) (newwidth - newleftmargin - 6), (highmargin - imageheigh) - highmargin / 7, 0, 0);
                    // Params rebuilt from mlp carry its size and margins but no RelativeLayout
                    // rules, so the image is placed by these margins alone.
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(mlp);
                    iv_sp10line.setLayoutParams(relativeParams);
                    RelativeLayout.LayoutParams rltp_stytle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // tv_stytle starts at half the screen width and a quarter of iv_sp10report's
                    // height down; tv_level below starts at a fortieth of the width and a
                    // fourteenth of that height.
                    rltp_stytle.setMargins((int) newwidth / 2, highmargin / 4, 0, 0);
                    tv_stytle.setLayoutParams(rltp_stytle);
                    RelativeLayout.LayoutParams rltp_level = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rltp_level.setMargins((int) newwidth / 40, highmargin / 14, 0, 0);
                    tv_level.setLayoutParams(rltp_level);

                } else {
                    Toast.makeText(P10DashboardActivity.this, "数据错误，请重试", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void setListener() {
        LookBtn.setOnClickListener(this);
        online.setOnClickListener(this);
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    /**
     * Screenshot and share go through the dispatcher, which calls screenShot or share here only
     * after both storage permissions are held.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_button:
                Intent intent = new Intent(this, ReportViewActivity.class);
                intent.putExtra("pdf_url", pdf_url);
                startActivity(intent);
                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            case R.id.screenShot:
                P10DashboardActivityPermissionsDispatcher.screenShotWithPermissionCheck(this);
                break;
            case R.id.share:
                P10DashboardActivityPermissionsDispatcher.shareWithPermissionCheck(this);
                break;
        }
    }

    /**
     * Called by the dispatcher once the permissions are held. The double-click check is given this
     * button's id: on a quick repeat only a toast is shown, otherwise
     * ScreenSHotAndShare.screenShot receives the scroll view.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot() {
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();

        } else {
            ScreenSHotAndShare.screenShot(this, scrollView);
        }


    }

    /**
     * Same guard as screenShot but under the share button's id, then hands the scroll view to
     * ScreenSHotAndShare.sharePic.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE})
    public void share() {
        if (ButtonUtils.isFastDoubleClick(R.id.share)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.sharePic(this, scrollView);
        }


    }

    /**
     * Opens ChatActivity through the helpdesk IntentBuilder with a fixed service IM number. The
     * bundle carries type 2, this report's pdf_url and the user stored in Preferences.
     */
    private void enterChatFragment() {
        NewUser user = Preferences.getUser();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("pdfurl", pdf_url);
        bundle.putSerializable("user", user);
        Intent intent = new IntentBuilder(P10DashboardActivity.this)
                .setServiceIMNumber("oim0000000017")
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle)
                .build();
        startActivity(intent);
    }

    /**
     * Called from setContentView right after the layout is set, because it looks up the bar views;
     * tapping the left image finishes the activity.
     */
    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("肺功能报告");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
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


    /**
     * Results are forwarded to the dispatcher, which matches its own request codes 15 and 16 and
     * ignores any others.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        P10DashboardActivityPermissionsDispatcher.onRequestPermissionsResult(this,
                requestCode, grantResults);
    }

    /**
     * Rationale hook, reached when the system says an explanation is due. Both buttons close the
     * non-cancelable dialog; the positive one also opens this app's system settings page through
     * AppUtils.
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE})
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

    /**
     * Reached when the user refused but can still be asked again, or when a rationale request is
     * cancelled.
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }

    /**
     * Reached when a refusal comes back with no rationale due, which the dispatcher treats as
     * never-ask-again; it shows the same settings dialog as OnShow.
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest
            .permission.WRITE_EXTERNAL_STORAGE})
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

    /**
     * Tests ranges top-down with strict bounds on both sides. For example, 75 gives the first
     * label, 30 the last, and a value matching no branch gives the empty string.
     */
    private String checkCD(int zhanbi) {
        if (70 < zhanbi && zhanbi < 80) {
            return "轻度";
        } else if (60 < zhanbi && zhanbi < 69) {
            return "中度";
        } else if (50 < zhanbi && zhanbi < 59) {
            return "中重度";
        } else if (35 < zhanbi && zhanbi < 40) {
            return "重度";
        } else if (zhanbi < 35) {
            return "极重度";
        } else {
            return "";
        }
    }
}
