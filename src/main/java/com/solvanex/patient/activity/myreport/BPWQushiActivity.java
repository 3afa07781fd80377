/*
 * Shows a patient's blood-pressure report history as a line chart plus a list, filtered by period
 * (this week, this month, last three months or a custom date range) and by which measurement is
 * charted. findIDs sets up the views and chart, and initData sets the default dates and the tag
 * row, then getData fetches every record once. getData keeps one record per day in ascending time
 * order and sorts them into the period lists. Period buttons, tags and the custom-range popup then
 * redraw only from those in-memory lists. selectTag, chartTag and iAxisValueFormatterDatas carry
 * the current period, measurement and the records the x-axis formatter reads; initData depends on
 * views from findIDs and on strLists from setContentView.
 */
package com.solvanex.patient.activity.myreport;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.BPWDongtaiListAdapter;
import com.solvanex.patient.data.BPWDongtaiDetailData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Each period list is filled once by getData; afterwards every period switch only swaps which list
 * feeds the adapter, the chart and iAxisValueFormatterDatas.
 */
public class BPWQushiActivity extends BaseActivity {

    private static final String TAG = "BPWQushiActivity";
    //血压动态切换集合
    private TagFlowLayout mTagFlowLayout;

    private BPWDongtaiListAdapter bpwDongtaiListAdapter;
    //血压动态ListView
    private ListView bpwDongtaiListView;
    /**
     * Created in initData after the click listener is registered; the listener reads it only on a
     * click, by which point it is assigned.
     */
    private TagAdapter mAdapter;
    //标签的文字集合
    private ArrayList<String> strLists;
    //网络请求
    private BaseVolley volley;
    //患者UID
    private String patient_uid;
    //血压动态列表数据集合
    private ArrayList<BPWDongtaiDetailData> bpwDongtaiDetailDatas = new ArrayList<>();
    //本周的数据集合
    private ArrayList<BPWDongtaiDetailData> bpwDongtaiBenzhouDatas = new ArrayList<>();
    //本月的数据集合
    private ArrayList<BPWDongtaiDetailData> bpwDongtaiBenyueDatas = new ArrayList<>();
    //最近三个月的数据集合
    private ArrayList<BPWDongtaiDetailData> bpwDongtaitreeMonthDatas = new ArrayList<>();
    //自定义获得得到的集合
    private ArrayList<BPWDongtaiDetailData> bpwDongtaiCustomDatas = new ArrayList<>();
    private ScrollView mScrollView;
    //本周的RadioButton
    private TextView benzhouText;
    //本月的RadioButton
    private TextView benyueText;
    //最近三个月的RadioButton
    private TextView threeMonthText;
    //自定义的RadiButton
    private TextView customText;
    //自定义的布局视图
    private View customView;
    //自定义的图标
    private ImageView customImage;
    //分割线
    private TextView textLineView;
    private ProgressBar loading;

    /**
     * Built in initPop; onClick uses it for the custom button, so initPop must have run before
     * that button is tapped.
     */
    private PopupWindow pop;

    //判断pop是否显示
    private boolean isShowPop = false;

    private TextView startTimeText;
    private TextView endTimeText;
    //pop 的确定按钮是否被点击
    private boolean isOkBtn = false;

    //自定义选择的开始时间
    private String popStartTime;
    //自定义选择的结束时间
    private String popEndTime;
    //本周的时间
    private String benzhouStartTime;
    //本月的时间
    private String benyueStartTime;
    //三个月的时间
    private String zuijinsangeyueStartTime;
    //当前的日期
    private String currentDay;

    /**
     * Null means no picker is being shown; it is reset to null on date set, on the negative button
     * and on cancel, so the next tap builds a new dialog with fresh min and max dates.
     */
    private DatePickerDialog datePickerDialog = null;

    private ImageView barLeftImage;
    private ImageView barBottomLine;
    private TextView title;

    //判断有没有数据
    private TextView listEmptyText;

    //血压动态切换的文字
    private String chartTag = "24h平均血压";
    /**
     * Kept so the formatter and the custom renderer configured in findIDs share the same axis
     * object.
     */
    private XAxis xAxis;
    //选择了第几个标签, 本周 0, 本月 1, 最近三个月 2, 自定义 3
    private int selectTag = 0;
    private LineChart chart;
    /**
     * Copy of the records currently charted; the x-axis formatter reads it to turn an index back
     * into a date when only one point is drawn, so it must be refreshed whenever the shown list
     * changes.
     */
    private ArrayList<BPWDongtaiDetailData> iAxisValueFormatterDatas = new ArrayList<>();

    private RelativeLayout rl_loading;


    @Override
    public void setContentView() {
        // strLists is built here, before initData creates the tag adapter from it; each string
        // must match a case in setData's switch on chartTag.
        setContentView(R.layout.activity_bpw_qushi);

        initActionBar();

        strLists = new ArrayList<>();

        strLists.add("24h平均血压");
        strLists.add("日间平均血压");
        strLists.add("夜间平均血压");
        strLists.add("清晨平均血压");
        strLists.add("夜间收缩压下降幅度");

    }

    @Override
    public void findIDs() {

        // Null if the launching intent has no "uid" extra; it is passed as-is to the network
        // request.
        patient_uid = getIntent().getStringExtra("uid");

        mScrollView = (ScrollView) findViewById(R.id.m_scrollview);
        mTagFlowLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
        bpwDongtaiListView = (ListView) findViewById(R.id.bpw_dongtai_listview);
        benzhouText = (TextView) findViewById(R.id.benzhou_radio_id);
        benyueText = (TextView) findViewById(R.id.benyue_radio_id);
        threeMonthText = (TextView) findViewById(R.id.three_month_radio_id);
        customText = (TextView) findViewById(R.id.custom_radio_id);
        customView = findViewById(R.id.custom_id);
        customImage = (ImageView) findViewById(R.id.custom_arrow_id);
        textLineView = (TextView) findViewById(R.id.text_line_id);
        listEmptyText = (TextView) findViewById(R.id.list_empty_text);

        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

        //解决ScrollView与ListView的滑动冲突
        bpwDongtaiListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the ListView's own handling.
                return false;
            }
        });

        loading = (ProgressBar) findViewById(R.id.loading);
        // Only API 23 and above (above LOLLIPOP_MR1) get a different indeterminate drawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { //API 23 以上兼容
            Drawable indeterminateDrawable = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(indeterminateDrawable);
        }

        chart = (LineChart) findViewById(R.id.chart1);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setScaleEnabled(true);
        chart.setNoDataText("暂无数据");
        chart.setDrawGridBackground(false);
        // Extra bottom space under the axis is where CustomXAxisRenderer draws the second label
        // row.
        chart.setExtraBottomOffset(20f);
        chart.setExtraRightOffset(30f);
        chart.setExtraLeftOffset(10f);

        // Both data sets depend on the left axis, so the renderer maps x values with the left-axis
        // transformer.
        Transformer rightTrans = chart.getTransformer(YAxis.AxisDependency.LEFT);

        CustomXAxisRenderer customXAxisRenderer = new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), rightTrans);

        chart.setXAxisRenderer(customXAxisRenderer);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(true);

        xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(getResources().getColor(R.color.color_515151));
        xAxis.setCenterAxisLabels(false);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setDrawLabels(true);

        // A granularity of 1 stops labels between the integer x values used in the single-point
        // case.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                Log.e(TAG, "getFormattedValue: " + v);
                // With exactly one record, setData plots it at x = 0 rather than at its timestamp,
                // so the index is mapped back to the record's start_time (seconds, times 1000 for
                // milliseconds). For example v = 0 formats the first record; any other index
                // returns an empty label.
                if (iAxisValueFormatterDatas.size() == 1) {
                    long startTime;
                    int index = (int) v;
                    if (index >= 0 && index < iAxisValueFormatterDatas.size()) {
                        startTime = 1000 * Long.parseLong(iAxisValueFormatterDatas.get(index).start_time);
                        return DateUtils.stampToDateMonth(startTime);
                    } else {
                        return "";
                    }
                } else {
                    // With several records x already holds start_time in seconds, so it is scaled
                    // to milliseconds before formatting.
                    return DateUtils.stampToDateMonth((long) v * 1000);
                }
            }
        });

        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setEnabled(true);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setTextColor(getResources().getColor(R.color.color_333333));

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);
    }

    /**
     * Builds two line sets over the same records: set1 from the diastolic field and set2 from the
     * systolic field, picked by chartTag. The x value is the record's start_time in seconds, or
     * the index when only one record exists; the caller must pass a non-empty list, which both
     * setNodata methods check.
     */
    private void setData(ArrayList<BPWDongtaiDetailData> data) {

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();// 蓝色的线
        ArrayList<Entry> yVals2 = new ArrayList<Entry>();// 绿色的线

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            float dia = 0;
            BPWDongtaiDetailData detailData = data.get(i);
            float x = Float.parseFloat(detailData.start_time);

            // An unmatched chartTag leaves tag at -1, so every point keeps the value 0.
            int tag = -1;
            switch (chartTag) {

                case "24h平均血压":
                    tag = 0;
                    break;
                case "日间平均血压":
                    tag = 1;
                    break;
                case "夜间平均血压":
                    tag = 2;
                    break;
                case "清晨平均血压":
                    tag = 3;
                    break;
                case "夜间收缩压下降幅度":
                    tag = 4;
                    break;
            }

            switch (tag) {
                case 0:
                    // Fields other than TS are parsed without a null check; a null value makes
                    // Float.parseFloat throw and a non-numeric one throws NumberFormatException.
                    dia = Float.parseFloat(detailData.AllDayDBP);
                    break;
                case 1:
                    dia = Float.parseFloat(detailData.DayDBP);
                    break;
                case 2:
                    dia = Float.parseFloat(detailData.NightDBP);
                    break;
                case 3:
                    dia = Float.parseFloat(detailData.MorningDBP2);
                    break;
                case 4:

                    // For the night systolic-drop tag both loops read TS, and a missing TS is
                    // plotted as 0.
                    if (detailData.TS != null) {
                        dia = Float.parseFloat(detailData.TS);
                    }
                    break;
            }

            // A single point plotted at its timestamp would sit alone on a huge x range, so it is
            // placed at index 0 and the formatter converts it back.
            if (data.size() == 1) {
                yVals1.add(new Entry(i, dia));
            } else {
                yVals1.add(new Entry(x, dia));
            }

        }

        LineDataSet set1 = new LineDataSet(yVals1, "舒张压");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setValueTextColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(1.5f);
        set1.setDrawCircles(true);
        set1.setColor(getResources().getColor(R.color.color_007AFF));
        set1.setCircleColor(getResources().getColor(R.color.color_007AFF));
        set1.setDrawHorizontalHighlightIndicator(true);
        set1.setDrawValues(false);
        set1.setDrawCircleHole(false);
        set1.setHighlightEnabled(false);

        // Same walk as the first loop, but reading the systolic fields into yVals2.
        for (int i = 0; i < data.size(); i++) {
            float sys = 0;
            BPWDongtaiDetailData detailData = data.get(i);
            float x = Float.parseFloat(detailData.start_time);

            int tag = -1;
            switch (chartTag) {

                case "24h平均血压":
                    tag = 0;
                    break;
                case "日间平均血压":
                    tag = 1;
                    break;
                case "夜间平均血压":
                    tag = 2;
                    break;
                case "清晨平均血压":
                    tag = 3;
                    break;
                case "夜间收缩压下降幅度":
                    tag = 4;
                    break;
            }

            switch (tag) {
                case 0:
                    sys = Float.parseFloat(detailData.AllDaySBP);
                    break;
                case 1:
                    sys = Float.parseFloat(detailData.DaySBP);
                    break;
                case 2:
                    sys = Float.parseFloat(detailData.NightSBP);
                    break;
                case 3:
                    sys = Float.parseFloat(detailData.MorningSBP2);
                    break;
                case 4:
                    if (detailData.TS != null) {
                        sys = Float.parseFloat(detailData.TS);
                    }
                    break;
            }

            if (data.size() == 1) {
                yVals2.add(new Entry(i, sys));
            } else {
                yVals2.add(new Entry(x, sys));
            }

        }

        LineDataSet set2 = new LineDataSet(yVals2, "收缩压");
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set2.setColor(getResources().getColor(R.color.main_color));
        set2.setValueTextColor(ColorTemplate.getHoloBlue());
        set2.setLineWidth(1.5f);
        set2.setCircleColor(getResources().getColor(R.color.main_color));
        set2.setDrawCircles(true);
        set2.setDrawHorizontalHighlightIndicator(true);
        set2.setDrawValues(false);
        set2.setDrawCircleHole(false);

        // set2 is always added; set1 is left out for the night systolic-drop tag because both
        // loops read the same TS value and would draw identical lines.
        lineDataSets.add(set2);
        if (!chartTag.equals("夜间收缩压下降幅度")) {
            lineDataSets.add(set1);
        }

        LineData data1 = new LineData(lineDataSets);
        data1.setValueTextColor(Color.BLACK);
        data1.setValueTextSize(9f);
        // Replacing the data and invalidating redraws the chart with the new sets and recomputes
        // the axis ranges.
        chart.setData(data1);
        chart.invalidate();
    }

    @Override
    public void initData() {

        showLoading();

        // Dates are kept as "yyyy-MM-dd" strings because the popup shows them as-is and
        // showDatePickerDialog splits them on "-".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        benzhouStartTime = sdf.format(DateUtils.getBeginDayOfWeek());
        // The popup's default range is this week's start to today until another period or a
        // confirmed custom range changes it.
        popStartTime = benzhouStartTime;

        benyueStartTime = sdf.format(DateUtils.getBeginDayOfMonth());

        currentDay = sdf.format(DateUtils.getDayEnd());
        popEndTime = currentDay;

        volley = BaseVolley.getInstance(this);

        // The adapter starts on the week list; getData fills that list and calls refresh once the
        // response arrives.
        bpwDongtaiListAdapter = new BPWDongtaiListAdapter(this, bpwDongtaiBenzhouDatas);
        bpwDongtaiListView.setAdapter(bpwDongtaiListAdapter);

        mTagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {

                //不再切换相同的item
                String text = strLists.get(position);
                // Tapping the tag already shown only re-marks that position as selected and
                // returns false, leaving the chart as it is.
                if (text.equals(chartTag)) {

                    mAdapter.setSelectedList(position);

                    return false;
                }
                chartTag = text;

                // The chart redraws with the new measurement from the list of the current period;
                // iAxisValueFormatterDatas already holds that list, so it is left unchanged.
                if (selectTag == 0) {
                    setNodataChart(bpwDongtaiBenzhouDatas);
                } else if (selectTag == 1) {
                    setNodataChart(bpwDongtaiBenyueDatas);
                } else if (selectTag == 2) {
                    setNodataChart(bpwDongtaitreeMonthDatas);
                } else if (selectTag == 3) {
                    setNodataChart(bpwDongtaiCustomDatas);
                }

                return true;
            }
        });

        mAdapter = new TagAdapter<String>(strLists) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView textView = (TextView) LayoutInflater.from(BPWQushiActivity.this).inflate(R.layout.activity_bpw_qushi_tagflowlayout_item, null);
                textView.setText(s);
                return textView;
            }
        };
        mTagFlowLayout.setAdapter(mAdapter);
        // Position 0 matches the initial chartTag value, so the selected tag and the chart agree
        // on first display.
        mAdapter.setSelectedList(0);

        // getData is asynchronous; initPop runs right after it, before any response is handled.
        getData();

        initPop();

    }

    /**
     * Used when only the measurement changes: an empty list sets the no-data text and colour,
     * while a non-empty one redraws through setData. It does not touch the list view or the empty
     * text and does not clear data already in the chart.
     */
    private void setNodataChart(ArrayList<BPWDongtaiDetailData> benzhouDatas) {

        if (benzhouDatas.size() == 0) {
            chart.setNoDataText("暂无数据");
            chart.setNoDataTextColor(getResources().getColor(R.color.main_color));
            chart.invalidate();
        } else {
            setData(benzhouDatas);
            chart.notifyDataSetChanged();
        }

    }

    /**
     * Called once from initData. The response handler appends to the member lists without clearing
     * them first, so a second call would add the records again.
     */
    private void getData() {
        volley.getBPWDongtaiData(patient_uid, new BaseVolley.ResponseListener<BPWDongtaiDetailData[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "onErrorResponse: " + error.getMessage());

                // On error the lists stay empty and only the loading overlay is hidden.
                hideLoading();

            }

            @Override
            public void onResponse(Result<BPWDongtaiDetailData[]> response) {

                if (response.data != null) {

                    ArrayList<BPWDongtaiDetailData> bpwDongtaiDetailDatas1 = new ArrayList<>();

                    // Hidden here, then shown again further down if the week list ends up empty.
                    listEmptyText.setVisibility(View.INVISIBLE);

                    for (int i = 0; i < response.data.length; i++) {
                        bpwDongtaiDetailDatas1.add(response.data[i]);
                    }

                    //从晚到早排序
                    Collections.sort(bpwDongtaiDetailDatas1, new Comparator<BPWDongtaiDetailData>() {
                        @Override
                        public int compare(BPWDongtaiDetailData o1, BPWDongtaiDetailData o2) {
                            return o2.start_time.compareTo(o1.start_time);
                        }
                    });

                    //判断取得的值中是否有相同的天(秒)的数据
                    for (int i = 0; i < bpwDongtaiDetailDatas1.size(); i++) {
                        BPWDongtaiDetailData data = bpwDongtaiDetailDatas1.get(i);
                        long millis = 1000 * Long.parseLong(data.start_time);
                        if (i > 0) {
                            BPWDongtaiDetailData bpwDongtaiDetailData = bpwDongtaiDetailDatas1.get(i - 1);
                            long preStartTime = Long.parseLong(bpwDongtaiDetailData.start_time);
                            if (DateUtils.isTheSameDay(millis / 1000, preStartTime)) {//毫秒换回秒,和上一条数据的秒比较
                                continue;
                            }
                        }
                        // Appended to the member list, which is a different list from the local
                        // one being walked.
                        BPWQushiActivity.this.bpwDongtaiDetailDatas.add(data);
                    }

                    //早到晚排序
                    Collections.reverse(BPWQushiActivity.this.bpwDongtaiDetailDatas);

                    for (int i = 0; i < BPWQushiActivity.this.bpwDongtaiDetailDatas.size(); i++) {

                        BPWDongtaiDetailData dongtaiDetailData = BPWQushiActivity.this.bpwDongtaiDetailDatas.get(i);
                        long startTime = 1000 * Long.parseLong(dongtaiDetailData.start_time);

                        // A record goes into each period list whose DateUtils check accepts its
                        // millisecond time, so one record can sit in several lists.
                        if (DateUtils.isThisWeek(startTime)) {
                            BPWQushiActivity.this.bpwDongtaiBenzhouDatas.add(dongtaiDetailData);
                        }
                        if (DateUtils.isThisMonth(startTime)) {
                            BPWQushiActivity.this.bpwDongtaiBenyueDatas.add(dongtaiDetailData);
                        }
                        if (DateUtils.isThreeMonth(startTime)) {
                            BPWQushiActivity.this.bpwDongtaitreeMonthDatas.add(dongtaiDetailData);
                        }
                    }

                } else {
                    Log.d(TAG, "onResponse: " + response.msg);
                    listEmptyText.setVisibility(View.VISIBLE);
                }

                //有数据就不显示下面的提示
                if (bpwDongtaiBenzhouDatas.size() == 0) {
                    listEmptyText.setVisibility(View.VISIBLE);
                }

                // The screen opens on the week period, so the list, the formatter data and the
                // chart are all fed from the week list.
                bpwDongtaiListAdapter.refresh(bpwDongtaiBenzhouDatas);

                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(bpwDongtaiBenzhouDatas);

                setNodataChart(bpwDongtaiBenzhouDatas);

                // Also reached when data is null, so the overlay is hidden in both cases.
                hideLoading();
            }
        });
    }

    /**
     * 设置自定义找到的数据
     */
    private void getCustomData(long startTime, long endTime) {

        // Marks the custom period so later tag taps and popup dismissals use the custom list.
        selectTag = 3;

        // Cleared each time, unlike the lists getData fills, so repeated confirmations do not
        // stack results.
        bpwDongtaiCustomDatas.clear();

        for (int i = 0; i < bpwDongtaiDetailDatas.size(); i++) {

            BPWDongtaiDetailData dongtaiDetailData = bpwDongtaiDetailDatas.get(i);
            long millis = 1000 * Long.parseLong(dongtaiDetailData.start_time);

            //判断取得的值中是否有相同的天(秒)的数据
            if (i > 0) {
                BPWDongtaiDetailData bpwDongtaiDetailData = bpwDongtaiDetailDatas.get(i - 1);
                long preStartTime = Long.parseLong(bpwDongtaiDetailData.start_time);
                if (DateUtils.isTheSameDay(millis / 1000, preStartTime)) {//毫秒换回秒,和上一条数据的秒比较
                    continue;
                }
            }

            // The range is half-open: a record exactly at endTime is excluded. Record times are
            // milliseconds, so the bounds must be milliseconds too.
            if (millis >= startTime && millis < endTime) {
                bpwDongtaiCustomDatas.add(dongtaiDetailData);
            }
        }

        // The chart and empty text update before the adapter and formatter data are switched.
        setNodataListAndChart(bpwDongtaiCustomDatas);

        this.bpwDongtaiListAdapter.refresh(bpwDongtaiCustomDatas);

        iAxisValueFormatterDatas.clear();
        iAxisValueFormatterDatas.addAll(bpwDongtaiCustomDatas);

    }

    /**
     * Used on period changes: an empty list shows the empty text and clears the chart before
     * setting the no-data text, so old lines do not remain; otherwise it redraws through setData.
     */
    private void setNodataListAndChart(ArrayList<BPWDongtaiDetailData> benzhouDatas) {

        if (benzhouDatas.size() == 0) {
            listEmptyText.setVisibility(View.VISIBLE);
            chart.clear();
            chart.setNoDataText("暂无数据");
            chart.setNoDataTextColor(getResources().getColor(R.color.main_color));
            chart.invalidate();
        } else {
            setData(benzhouDatas);
            chart.notifyDataSetChanged();
        }

    }

    @Override
    public void setListener() {

        // Clicks are routed to this activity's onClick, which switches on the view id.
        benzhouText.setOnClickListener(this);
        benyueText.setOnClickListener(this);
        threeMonthText.setOnClickListener(this);
        customView.setOnClickListener(this);

    }

    private void initActionBar() {

        title = (TextView) findViewById(R.id.bar_title);
        title.setText("血压报告趋势图");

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

        // Each click first hides the empty text; setNodataListAndChart shows it again if the
        // chosen list is empty.
        listEmptyText.setVisibility(View.INVISIBLE);

        // Reset so that a popup dismissal which follows without OK restores the previous
        // highlight.
        isOkBtn = false;

        switch (v.getId()) {
            case R.id.benzhou_radio_id:

                setNodataListAndChart(bpwDongtaiBenzhouDatas);
                this.bpwDongtaiListAdapter.refresh(bpwDongtaiBenzhouDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(bpwDongtaiBenzhouDatas);
                setBg(benzhouText);

                selectTag = 0;
                // Moving the popup's default range to the chosen period means opening the custom
                // popup next shows that period's dates.
                popStartTime = benzhouStartTime;
                popEndTime = currentDay;

                break;
            case R.id.benyue_radio_id:

                setNodataListAndChart(bpwDongtaiBenyueDatas);
                this.bpwDongtaiListAdapter.refresh(bpwDongtaiBenyueDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(bpwDongtaiBenyueDatas);
                setBg(benyueText);

                selectTag = 1;
                popStartTime = benyueStartTime;
                popEndTime = currentDay;

                break;
            case R.id.three_month_radio_id:

                setNodataListAndChart(bpwDongtaitreeMonthDatas);
                this.bpwDongtaiListAdapter.refresh(bpwDongtaitreeMonthDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(bpwDongtaitreeMonthDatas);
                setBg(threeMonthText);

                selectTag = 2;
                popStartTime = DateUtils.getThreeMonthDate();
                popEndTime = currentDay;

                break;

            case R.id.custom_id:

                // The custom button toggles the popup; isShowPop is cleared in the dismiss
                // listener, so it also turns false when the popup closes by other means.
                if (isShowPop) {
                    pop.dismiss();
                } else {
                    pop.showAsDropDown(textLineView);

                    startTimeText.setText(popStartTime);
                    endTimeText.setText(popEndTime);

                    isShowPop = true;
                    // While the popup is open the custom button is highlighted with an up arrow,
                    // whatever period is active.
                    setCustomBg(R.drawable.jiantou_up);
                }

                break;

        }

    }

    /**
     * Unmarks the three period buttons, highlights the custom button and shows the given arrow
     * image.
     */
    private void setCustomBg(int resId) {

        benzhouText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        benzhouText.setTextColor(getResources().getColor(R.color.color_333333));

        benyueText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        benyueText.setTextColor(getResources().getColor(R.color.color_333333));

        threeMonthText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        threeMonthText.setTextColor(getResources().getColor(R.color.color_333333));

        customView.setBackground(getResources().getDrawable(R.drawable.bpw_checked_bg));
        customText.setTextColor(getResources().getColor(R.color.white));

        customImage.setImageDrawable(getResources().getDrawable(resId));

    }

    /**
     * Resets all four buttons to the normal style and down arrow, then highlights only the given
     * one.
     */
    private void setBg(TextView tag) {

        benzhouText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        benzhouText.setTextColor(getResources().getColor(R.color.color_333333));

        benyueText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        benyueText.setTextColor(getResources().getColor(R.color.color_333333));

        threeMonthText.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        threeMonthText.setTextColor(getResources().getColor(R.color.color_333333));

        customView.setBackground(getResources().getDrawable(R.drawable.bpw_normal_bg));
        customText.setTextColor(getResources().getColor(R.color.color_333333));
        customImage.setImageDrawable(getResources().getDrawable(R.drawable.jiantou_down));

        tag.setBackground(getResources().getDrawable(R.drawable.bpw_checked_bg));
        tag.setTextColor(getResources().getColor(R.color.white));
    }

    private void initPop() {

        View view = LayoutInflater.from(BPWQushiActivity.this).inflate(R.layout.bpw_dongtai_custom_popwindow, null);

        // The fourth argument makes the popup focusable; with the transparent background and
        // outside-touchable settings below, touches outside it dismiss it.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        pop.setContentView(view);

        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        pop.setOutsideTouchable(true);
        pop.setTouchable(true);

        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                isShowPop = false;

                // Without OK the highlight goes back to the period that was active before opening;
                // for the custom period the white down arrow replaces the up arrow.
                if (!isOkBtn) {
                    switch (selectTag) {
                        case 0:
                            setBg(benzhouText);
                            break;
                        case 1:
                            setBg(benyueText);
                            break;
                        case 2:
                            setBg(threeMonthText);
                            break;
                        case 3:
                            setCustomBg(R.drawable.jiantou_white_down);
                            break;
                    }

                }

            }
        });

        View startTimeView = (View) view.findViewById(R.id.start_time_id);
        View endTimeView = (View) view.findViewById(R.id.end_time_id);
        TextView okBtnText = (TextView) view.findViewById(R.id.ok_btn_id);
        View popEmptyText = view.findViewById(R.id.pop_empty_id);
        startTimeText = (TextView) view.findViewById(R.id.start_time_text);
        endTimeText = (TextView) view.findViewById(R.id.end_time_text);

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A dialog is built only when none exists, so a second tap reshows the open one
                // instead of creating another.
                if (datePickerDialog == null) {

                    showDatePickerDialog(startTimeText);

                    DatePicker datePicker = datePickerDialog.getDatePicker();

                    // The start picker's latest allowed date is the chosen end date when
                    // DateUtils.getTime can convert it, otherwise now.
                    String time = DateUtils.getTime(endTimeText.getText().toString());

                    if (time == null || time.equals("")) {
                        long currentTime = System.currentTimeMillis();
                        // 365 * 24 * 60 * 60 is 31,536,000, which fits in an int, and the trailing
                        // 1000l makes the last multiplication long, giving 31,536,000,000 ms;
                        // dates from up to a year ago can be picked.
                        datePicker.setMinDate(currentTime - 365 * 24 * 60 * 60 * 1000l);
                        datePicker.setMaxDate(currentTime);
                    } else {
                        long end = Long.parseLong(time);
                        datePicker.setMinDate(System.currentTimeMillis() - 365 * 24 * 60 * 60 * 1000l);
                        datePicker.setMaxDate(end);
                    }

                }

                datePickerDialog.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (datePickerDialog == null) {

                    showDatePickerDialog(endTimeText);

                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    long currentTimeMillis = System.currentTimeMillis();
                    // The end picker allows from a year ago up to now, with no lower bound taken
                    // from the start date.
                    datePicker.setMinDate(currentTimeMillis - 365 * 24 * 60 * 60 * 1000l);
                    datePicker.setMaxDate(currentTimeMillis);

                }

                datePickerDialog.show();
            }
        });

        okBtnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start text becomes the start time and the end text goes through
                // getAllDayTime; either returning null shows the invalid-date toast.
                String start = DateUtils.getTime(startTimeText.getText().toString());
                String end = DateUtils.getAllDayTime(endTimeText.getText().toString());

                if (start != null && end != null) {

                    long startTime = Long.parseLong(start);
                    long endTime = Long.parseLong(end);

                    // The range is accepted only when DateUtils.equation of the two bounds is from
                    // 0 to 365; otherwise a toast asks for a new selection.
                    if (DateUtils.equation(startTime, endTime) < 366 && DateUtils.equation(startTime, endTime) >= 0) {
                        // Set before dismiss because the dismiss listener reads it and would
                        // otherwise restore the old period highlight.
                        isOkBtn = true;
                        customImage.setImageDrawable(getResources().getDrawable(R.drawable.jiantou_white_down));
                        pop.dismiss();

                        //查询自定义时间段的数据
                        getCustomData(startTime, endTime);

                        // The confirmed range is kept so reopening the popup shows it.
                        popStartTime = startTimeText.getText().toString();
                        popEndTime = endTimeText.getText().toString();

                    } else {
                        Toast.makeText(BPWQushiActivity.this, "所选日期必须大于一天小于一年，请重新选择", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(BPWQushiActivity.this, "请选择正确的日期", Toast.LENGTH_SHORT).show();
                }
            }
        });

        popEmptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the area outside the popup's content closes it, taking the dismiss
                // listener's no-OK path.
                pop.dismiss();
            }
        });

    }

    public void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // Hides only the container; the ProgressBar keeps the visibility set in showLoading.
        rl_loading.setVisibility(View.GONE);
    }

    /**
     * 显示日期选择对话框
     */
    private void showDatePickerDialog(final TextView textView) {

        int year;
        int month;
        int day;

        // The text must be empty or "yyyy-MM-dd"; any other non-empty form makes the split or
        // parse fail.
        String s = textView.getText().toString().trim();
        String[] split = s.split("-");

        if (s != null && !s.equals("")) {
            year = Integer.parseInt(split[0]);
            // DatePickerDialog months are zero-based, so the parsed month is lowered by one; an
            // empty text starts the picker on today.
            month = Integer.parseInt(split[1]) - 1;
            day = Integer.parseInt(split[2]);
        } else {
            Calendar ca = Calendar.getInstance();      // 获取当前日期
            year = ca.get(Calendar.YEAR);
            month = ca.get(Calendar.MONTH);
            day = ca.get(Calendar.DAY_OF_MONTH);
        }

        datePickerDialog = new DatePickerDialog(BPWQushiActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {

                // calendar.set changes only the date, so the current time of day is kept and
                // choosing today still passes isValidBirthday.
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.set(y, m, d);

                int month = m + 1;

                String date;
                String CHINESE_YEAR_FORMAT;
                String CHINESE_month_FORMAT;
                String CHINESE_day_FORMAT;

                // m is zero-based, so m < 9 means the month is 1 to 9 and is padded: m = 8 becomes
                // "09", while m = 9 becomes "10".
                if (m < 9) {
                    CHINESE_month_FORMAT = "0" + month;
                } else {
                    CHINESE_month_FORMAT = "" + month;
                }

                if (d < 10) {
                    CHINESE_day_FORMAT = "0" + d;
                } else {
                    CHINESE_day_FORMAT = "" + d;
                }

                CHINESE_YEAR_FORMAT = "" + y;

                date = CHINESE_YEAR_FORMAT + "-" + CHINESE_month_FORMAT + "-" + CHINESE_day_FORMAT;

                // A date after now shows a toast and leaves the text unchanged.
                if (!isValidBirthday(calendar.getTime())) {
                    Toast.makeText(BPWQushiActivity.this, "请选择正确的日期", Toast.LENGTH_SHORT).show();
                } else {
                    textView.setText(date);
                }

                // Cleared after each choice so the next tap rebuilds the dialog with current min
                // and max dates.
                datePickerDialog = null;

            }
        }, year, month, day);

        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePickerDialog = null;
            }
        });

        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                datePickerDialog = null;
            }
        });

    }

    /**
     * 选择的日期不晚于当前日期时返回true
     */
    private boolean isValidBirthday(Date date) {
        Date nowDate = new Date(System.currentTimeMillis());
        // compareTo is zero or positive when date is at or before now.
        if (nowDate.compareTo(date) >= 0) {
            return true;
        }
        return false;
    }


    public class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis,
                                   Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

            // The axis text size is the gap between the two label rows.
            float length = mXAxis.getTextSize();

            // A label holding a space, such as "a b", is drawn as "a" at y and "b" one text size
            // plus 5 below; a label with no space is drawn as one row.
            String[] valueFormatter = formattedLabel.split(" ");
            // New paints are made on every label draw, both in the same colour, 10dp size and axis
            // typeface.
            Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mAxisLabelPaint.setColor(getResources().getColor(R.color.color_868686));
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(10));
            mAxisLabelPaint.setTypeface(mXAxis.getTypeface());

            Paint mAxisLabelPaintTime = new Paint(Paint.ANTI_ALIAS_FLAG);
            mAxisLabelPaintTime.setColor(getResources().getColor(R.color.color_868686));
            mAxisLabelPaintTime.setTextAlign(Paint.Align.LEFT);
            mAxisLabelPaintTime.setTextSize(Utils.convertDpToPixel(10));
            mAxisLabelPaintTime.setTypeface(mXAxis.getTypeface());

            // Only the first two space-separated parts are drawn; any further part is not shown.
            if (valueFormatter.length > 1) {
                Utils.drawXAxisValue(c, valueFormatter[0], x, y, mAxisLabelPaint, anchor, angleDegrees);
                Utils.drawXAxisValue(c, valueFormatter[1], x, y + length + 5, mAxisLabelPaintTime, anchor, angleDegrees);
            } else {
                Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

}
