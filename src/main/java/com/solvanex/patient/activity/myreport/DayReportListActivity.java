/*
 * Lists one day's reports of one type for a patient, page by page, and opens the matching report
 * screen when a row is tapped. The day, report type, patient id and display name arrive as intent
 * extras. Each fetch sends these with the login tokens and a page number, and the response either
 * replaces the list (refresh) or is appended to it (load more). The page and start counters
 * advance before a load-more request and step back if it fails, and size tracks how many records
 * remain after the current page. A tapped row is routed by its casetype, its diagnostic JSON and
 * whether it is a child report.
 */
package com.solvanex.patient.activity.myreport;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.myreport.DaySpoReportListAdapter;
import com.solvanex.patient.data.NewReportData;
import com.solvanex.patient.data.NewReportDataDetail;
import com.solvanex.patient.data.ReportDiagnostic;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyDialog;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DayReportListActivity extends BaseActivity implements
        OnRefreshListener, OnLoadMoreListener,DaySpoReportListAdapter.OnItemClickListener{

    private static final String TAG = "DayReportListActivity";
    private String uid,familyname;
    private ImageView barLeftImage;
    private ImageView barBottomLine;

    private SwipeToLoadLayout swipeToLoadLayout;
    private View refreshFooterView;
    private TextView title;
    private TextView emptyView;
    private ProgressBar mProgressBar;
    private String casetype;
    /**
     * Day whose reports are listed; it is sent to the server in seconds and shown in the title as
     * month and day.
     */
    private long start_time;
    /**
     * Offset of the current page's first record, which stays equal to (page - 1) * limit; it is
     * used only to work out size.
     */
    private int start = 0;
    private int limit = 20;
    /**
     * Records left after the current page, computed as count minus start minus limit. With 45
     * records and a limit of 20 it is 25 after page 1, 5 after page 2 and -15 after page 3, at
     * which point onLoadMore stops asking.
     */
    private int size;
    private  RecyclerView recyclerView;
    /**
     * Handed to the adapter; responses clear it or append to it in place and then notify the
     * adapter, and the field is never reassigned.
     */
    private ArrayList<NewReportDataDetail> reportDatas = new ArrayList<NewReportDataDetail>();
    private DaySpoReportListAdapter mSpoAdapter;
    private BaseVolley volley;
    /**
     * Page number sent to the server, starting at 1.
     */
    private int page =1;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_day_report_list);
    }

    @Override
    public void findIDs() {
        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        recyclerView = (RecyclerView)findViewById(R.id.swipe_target);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        mSpoAdapter = new DaySpoReportListAdapter(this,reportDatas); //分页加载
        recyclerView.setAdapter(mSpoAdapter);

        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        refreshFooterView = (View) findViewById(R.id.swipe_load_more_footer);
        // When scrolling stops and the list cannot move further down, a load-more starts just as
        // if the footer had been pulled up.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    swipeToLoadLayout.setLoadingMore(true);
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_view);
        mProgressBar = (ProgressBar)findViewById(R.id.loading);

        int buildVersion =  Build.VERSION.SDK_INT;
        // API 23 and above get a different indeterminate drawable.
        if(buildVersion > 22) {
            Drawable drawable = getApplicationContext().getResources()
                .getDrawable(R.drawable.loading_api23);
            mProgressBar.setIndeterminateDrawable(drawable);
        }
        // The spinner stays visible until the first response or error hides it.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(this);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        start_time = intent.getLongExtra("time",0); //毫秒
        casetype = intent.getStringExtra("casetype");
        uid = intent.getStringExtra("uid");
        familyname = intent.getStringExtra("familyname");
        // Looks up the title and bar views, so the layout must already be inflated when initData
        // runs.
        initActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        page = 1;
        start = 0;
        initReportData(true,start,limit);
    }

    /**
     * The start and limit parameters hide the fields of the same names. The response handler reads
     * these parameter values, so size is computed with the offset this request was made with.
     */
    private void initReportData(final boolean isRefresh,int start,int limit) {
        if (isRefresh) {
            emptyView.setVisibility(View.GONE);
            swipeToLoadLayout.setVisibility(View.VISIBLE);
        }
        User user = Preferences.getUserInfo();
        Map<String,String> map = new HashMap<String,String>();
        // A blank uid falls back to the logged-in patient and is stored in the field, so later
        // fetches and opened report screens use it too.
        if(StringUtils.isEmptyWithTrim(uid)) {
            uid = user.patient_uid;
        }
        map.put("uid",uid);
        // casetype is left out of the request when it is blank.
        if(StringUtils.isNotEmptyWithTrim(casetype)) {
            map.put("casetype",casetype);
        }
        map.put("page",""+page);
        map.put("limit",""+limit);
        // Milliseconds to seconds, for example 1,700,000,000,000 becomes 1,700,000,000.
        map.put("day",""+start_time/1000);
        map.put("oauth_token", user.oauthToken);
        map.put("oauth_token_secret", user.oauthTokenSecret);
        volley.getNewAllReport(map, new BaseVolley.ResponseListener<NewReportData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "onErrorResponse: "+error.getErrorCode()+":::"+error.getMessage());
                showInfoNotify("请求错误，请重试");
                // Only a failed load-more rolls back the counters, so the next pull asks for the
                // same page again; for example, a failed page 3 (start 40) returns to page 2
                // (start 20). The qualified names are needed because the parameters hide the
                // fields.
                if (!isRefresh && page > 1) {
                    DayReportListActivity.this.start = DayReportListActivity.this.start - DayReportListActivity.this.limit;
                    page = page - 1;
                }
                mProgressBar.setVisibility(View.GONE);
                onLoad();
            }

            @Override
            public void onResponse(Result<NewReportData> response) {
                // A failed response, or one without data, leaves the list and size untouched; the
                // spinners are still stopped below.
                if (response.data == null || !response.isSuccess()) {

                } else {
                    if (response.data.plist.size() > 0) {
                        // count is parsed from its string form and combined with this request's
                        // start and limit.
                        int count = Integer.parseInt(response.data.count);
                        size = count - start - limit;
                        // On refresh the list is cleared only once a non-empty page has arrived,
                        // so a failed refresh keeps the old rows.
                        if (isRefresh)
                            reportDatas.clear();
                        for (int i = 0; i < response.data.plist.size(); i++) {
                            reportDatas.add(response.data.plist.get(i));
                        }
                        mSpoAdapter.notifyDataSetChanged();
                    } else {
                        // A page with no rows hides the list and shows the empty view, and size
                        // keeps its previous value.
                        emptyView.setVisibility(View.VISIBLE);
                        swipeToLoadLayout.setVisibility(View.GONE);

                    }

                }
                // Reached on every response, so the loading indicators are always turned off.
                mProgressBar.setVisibility(View.GONE);
                onLoad();
            }
        });
    }

    @Override
    public void setListener() {

        mSpoAdapter.setOnItemClickListener(this);
    }

    /**
     * Stops both the refresh and the load-more animations; it is called after every response and
     * every error.
     */
    private void onLoad() {
        swipeToLoadLayout.setRefreshing(false);
        swipeToLoadLayout.setLoadingMore(false);
    }

    private void initActionBar() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        String time = sdf.format(new Date(start_time));
        title = (TextView) findViewById(R.id.bar_title);
        // A blank family name is shown as the word for "me".
        if(StringUtils.isEmptyWithTrim(familyname)) {
            familyname = "我";
        }
        // casetype must match one of these strings exactly, including the comma order;
        // "3,20,22"+","+"24" is "3,20,22,24". Any other value leaves the title as the layout set
        // it.
        if(casetype.equals("3,20,22"+","+"24")) {
            title.setText(familyname+"的动态血氧");
        }else if(casetype.equals("5")) {
            title.setText(familyname+"的肺功能");
        }else if(casetype.equals("19,21")) {
            title.setText(familyname+"的单导心电");
        }else if(casetype.equals("4")){
            title.setText(familyname+"的脉率统计");
        }else if(casetype.equals("23")){
            title.setText(familyname+"的动态血压");
        }else if (casetype.equals("25")){
            title.setText(familyname+"的多参监护");
        }else if (casetype.equals("26")){
            title.setText(familyname+"的低氧血症");
        }else if (casetype.equals("27")){
            title.setText(familyname+"的体征监测");
        }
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


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh resets to page 1 and replaces the list.
        start = 0;
        page = 1;
        initReportData(true,start,limit);
    }

    @Override
    public void onLoadMore() {
        // A size of zero or less means the last page has already arrived, so no request is made
        // and the footer is closed.
        if(size<=0) {
            swipeToLoadLayout.setLoadingMore(false);
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
        } else {
            // start and page are moved before the request and are moved back if it fails.
            start = start + limit;
            page = page + 1;
            initReportData(false,start,limit);
        }

    }

    private void showLookReportDialog() {
        MyDialog.Builder builder = new MyDialog.Builder(this);
        builder.setMessage("该报告为儿童报告，需要医生确认后方可查看");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        MyDialog myDialog = builder.create();
        myDialog.show();
    }

    // 点击item事件
    @Override
    public void onItemClick(View view, int position) {
        // Child reports (is_child "1") still awaiting confirmation (is_child_confirmed "0") show a
        // notice dialog instead of opening; every other row opens through lookReport.
        NewReportDataDetail report = reportDatas.get(position);
        if(report.is_child.equals("1")&&report.is_child_confirmed.equals("0")) {
            showLookReportDialog();
        }else {
            lookReport(report);
        }
    }
    /**
     * Chooses a screen from casetype. Every branch passes pdf_url, and any type not matched below
     * opens ReportViewActivity with only that extra.
     */
    private void lookReport(NewReportDataDetail report) {
        if(report.casetype.equals("3")||report.casetype.equals("20")) {
            // Within types 3 and 20, a report named as pulse-rate statistics always goes to
            // ReportViewActivity.
            if(report.typename.equals("脉率统计")) {
                Intent intent = new Intent(this,ReportViewActivity.class);
                intent.putExtra("pdf_url",report.reportfilename);
                startActivity(intent);
            }else {
                if(StringUtils.isNotEmptyWithTrim(report.report_diagnostic)) {
                    // Only diagnostics whose raw text begins exactly with {"diagnosis are parsed
                    // as JSON. Leading whitespace or a different first key sends the report to
                    // ReportViewActivity instead.
                    if(report.report_diagnostic.startsWith("{\"diagnosis")) {
                        if(report.is_child.equals("1")){
                            ReportDiagnostic r = new Gson().fromJson(report.report_diagnostic,ReportDiagnostic.class);
                            // For a child report, a mcgillscore of 0 opens the adult
                            // DashboardActivity and any other score opens ChildDashboardActivity;
                            // adult reports always open DashboardActivity.
                            if(r.diagnosis.mcgillscore==0) {
                                Intent intent = new Intent(this, DashboardActivity.class);
                                // Only casetype 20 adds report_type "50k"; casetype 3 sends none.
                                if (report.casetype.equals("20"))
                                    intent.putExtra("report_type", "50k");
                                intent.putExtra("report_id", report.id);
                                intent.putExtra("pdf_url",report.reportfilename);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(this,ChildDashboardActivity.class);
                                if(report.casetype.equals("20")) {
                                    intent.putExtra("report_type","50k");
                                }
                                intent.putExtra("report_id", report.id);
                                intent.putExtra("pdf_url",report.reportfilename);
                                startActivity(intent);
                            }
                        }else {
                            Intent intent = new Intent(this, DashboardActivity.class);
                            if(report.casetype.equals("20"))
                                intent.putExtra("report_type","50k");
                            intent.putExtra("report_id", report.id);
                            intent.putExtra("pdf_url",report.reportfilename);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(this,ReportViewActivity.class);
                        intent.putExtra("pdf_url",report.reportfilename);
                        startActivity(intent);
                    }
                }else {
                    Intent intent = new Intent(this,ReportViewActivity.class);
                    intent.putExtra("pdf_url",report.reportfilename);
                    startActivity(intent);
                }
            }
        }else if (report.casetype.equals("5")) {
            // Written as "1".equals so that a null version falls through to ReportViewActivity.
            if ("1".equals(report.version)) {
                Intent intent = new Intent(this, P10DashboardActivity.class);
                intent.putExtra("report_id", report.id);
                intent.putExtra("pdf_url",report.reportfilename);
                startActivity(intent);
            }else {
                Intent intent = new Intent(this, ReportViewActivity.class);
                intent.putExtra("pdf_url", report.reportfilename);
                startActivity(intent);
            }
        }else if(report.casetype.equals("22")) {
                // Follows the same rule as types 3 and 20, but with CMS50SDashboardActivity and no
                // pulse-rate check or report_type; the child screen gets type "philips".
                if(StringUtils.isNotEmptyWithTrim(report.report_diagnostic)) {
                    if(report.report_diagnostic.startsWith("{\"diagnosis")) {
                        if(report.is_child.equals("1")){
                            ReportDiagnostic r = new Gson().fromJson(report.report_diagnostic,ReportDiagnostic.class);
                            if(r.diagnosis.mcgillscore==0) {
                                Intent intent = new Intent(this, CMS50SDashboardActivity.class);
                                intent.putExtra("report_id", report.id);
                                intent.putExtra("pdf_url",report.reportfilename);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(this,ChildDashboardActivity.class);
                                intent.putExtra("report_id", report.id);
                                intent.putExtra("pdf_url",report.reportfilename);
                                intent.putExtra("type","philips");
                                startActivity(intent);
                            }
                        }else {
                            Intent intent = new Intent(this, CMS50SDashboardActivity.class);
                            intent.putExtra("report_id", report.id);
                            intent.putExtra("pdf_url",report.reportfilename);
                            startActivity(intent);
                        }

                    }else {
                        Intent intent = new Intent(this,ReportViewActivity.class);
                        intent.putExtra("pdf_url",report.reportfilename);
                        startActivity(intent);
                    }
                }else {
                    Intent intent = new Intent(this,ReportViewActivity.class);
                    intent.putExtra("pdf_url",report.reportfilename);
                    startActivity(intent);
                }

        }else if(report.casetype.equals("24")) {
            // Same as type 22, except uid is also passed and the child screen gets type "50S".
            if(StringUtils.isNotEmptyWithTrim(report.report_diagnostic)) {
                if(report.report_diagnostic.startsWith("{\"diagnosis")) {
                    if(report.is_child.equals("1")){
                        ReportDiagnostic r = new Gson().fromJson(report.report_diagnostic,ReportDiagnostic.class);
                        if(r.diagnosis.mcgillscore==0) {
                            Intent intent = new Intent(this, CMS50SDashboardActivity.class);
                            intent.putExtra("report_id", report.id);
                            intent.putExtra("pdf_url", report.reportfilename);
                            intent.putExtra("uid",uid);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(this,ChildDashboardActivity.class);
                            intent.putExtra("report_id", report.id);
                            intent.putExtra("pdf_url",report.reportfilename);
                            intent.putExtra("uid",uid);
                            intent.putExtra("type","50S");
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(this, CMS50SDashboardActivity.class);
                        intent.putExtra("report_id", report.id);
                        intent.putExtra("pdf_url", report.reportfilename);
                        intent.putExtra("uid",uid);
                        startActivity(intent);
                    }

                }else {
                    Intent intent = new Intent(this,ReportViewActivity.class);
                    intent.putExtra("pdf_url",report.reportfilename);
                    startActivity(intent);
                }
            }else {
                Intent intent = new Intent(this,ReportViewActivity.class);
                intent.putExtra("pdf_url",report.reportfilename);
                startActivity(intent);
            }
        }else if (report.casetype.equals("23") ) {
            // The blood-pressure type opens its own screen without any diagnostic check.
            Intent intent = new Intent(this,BPWReportActivity.class);
            intent.putExtra("report_id",report.id);
            intent.putExtra("pdf_url",report.reportfilename);
            intent.putExtra("uid",uid);
            startActivity(intent);
        }else if (report.casetype.equals("26") ) {
            // Types 26 and 27 also pass report_time along with uid.
            Intent intent = new Intent(this,NewSpoReportActivity.class);
            intent.putExtra("report_id",report.id);
            intent.putExtra("pdf_url",report.reportfilename);
            intent.putExtra("report_time",report.report_time);
            intent.putExtra("uid",uid);
            startActivity(intent);
        }else if (report.casetype.equals("27") ) {
            Intent intent = new Intent(this,DuoCanReportActivity.class);
            intent.putExtra("report_id",report.id);
            intent.putExtra("pdf_url",report.reportfilename);
            intent.putExtra("report_time",report.report_time);
            intent.putExtra("uid",uid);
            startActivity(intent);
        }else {
            // Any unmatched type, including 4, 19, 21 and 25, opens ReportViewActivity.
            Intent intent = new Intent(this,ReportViewActivity.class);
            intent.putExtra("pdf_url",report.reportfilename);
            startActivity(intent);
        }
    }
}
