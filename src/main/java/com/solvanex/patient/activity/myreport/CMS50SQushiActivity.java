/*
 * Loads a patient's oximetry report records once, keeps one record per calendar day, and shows a
 * chosen date range as a list and as a line chart of one chosen metric. initData works out the
 * range start dates, binds the adapter and tag row, then starts the asynchronous getData and
 * builds the custom-range popup with initPop. The response sorts and de-duplicates the records
 * into cms50SDetailDatas and sorts them into the week, month and three-month lists. onClick then
 * switches between those lists, and the popup's OK button filters cms50SDetailDatas into
 * cms50SCustomDatas. selectTag (the current range), chartTag (the current metric) and
 * iAxisValueFormatterDatas (the records on screen) are shared by the list, the chart, the x-axis
 * formatter and the popup, so every range switch must update all of them.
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
import android.widget.FrameLayout;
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
import com.solvanex.patient.adapter.CMS50SDataListAdapter;
import com.solvanex.patient.data.CMS50SDeailData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyPopWindow;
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
 * 趋势图
 */
public class CMS50SQushiActivity extends BaseActivity {
    private final static String TAG = "CMS50SQushiActivity";
    private ImageView barLeftImage, barBottomLine, customImage;
    private BaseVolley volley;
    private TextView title, benzhouText, benyueText, threeMonthText, customText, textLineView,
            listEmptyText;
    private ListView cms50sListView;
    private CMS50SDataListAdapter cms50sListAdapter;
    /**
     * All records kept after per-day de-duplication, in ascending start_time order. getData fills
     * it once, and the custom-range filter reads from it.
     */
    private ArrayList<CMS50SDeailData> cms50SDetailDatas = new ArrayList<>();
    /**
     * Range subsets of cms50SDetailDatas. A single record can appear in the week, month and
     * three-month lists at the same time; the custom list is rebuilt on each accepted popup range.
     */
    private ArrayList<CMS50SDeailData> cms50SBenzhouDatas = new ArrayList<>();
    private ArrayList<CMS50SDeailData> cms50SBenyueDatas = new ArrayList<>();
    private ArrayList<CMS50SDeailData> cms50StreeMonthDatas = new ArrayList<>();
    private ArrayList<CMS50SDeailData> cms50SCustomDatas = new ArrayList<>();
    private LineChart chart;
    private XAxis xAxis;
    private PopupWindow pop;
    /**
     * True while the custom-range popup is open. onClick sets it when showing the popup and the
     * dismiss listener clears it, so a second tap on the custom button closes the popup.
     */
    private boolean isShowPop = false;
    private View customView;
    private RelativeLayout rl_loading;
    private ProgressBar loading;
    private String patient_uid;
    private int age;
    private DatePickerDialog datePickerDialog = null;
    private TextView startTimeText;
    private TextView endTimeText;
    private String benzhouStartTime;
    private String popStartTime;
    private String popEndTime;
    private String benyueStartTime;
    private String currentDay;
    /**
     * Current range: 0 week, 1 month, 2 three months, 3 custom. A tag click uses it to pick the
     * list to redraw, and a popup dismiss uses it to restore the button styling.
     */
    private int selectTag = 0;
    /**
     * Set only when the OK button accepts a range, and cleared on every onClick, so the dismiss
     * listener can tell an accepted range from a cancelled popup.
     */
    private boolean isOkBtn = false;
    private ScrollView mScrollView;
    //标签图
    private TagFlowLayout mTagFlowLayout;
    private ArrayList<String> strLists;
    private TagAdapter mAdapter;
    /**
     * Must equal one of the strLists entries. setData switches on it, and an unmatched value
     * leaves every y at 0 and the legend name empty.
     */
    private String chartTag = "氧减指数";
    /**
     * Copy of the list currently charted. The x-axis formatter reads it only when it holds exactly
     * one record, which mirrors the single-record branch in setData.
     */
    private ArrayList<CMS50SDeailData> iAxisValueFormatterDatas=new ArrayList<>();

    @Override
    public void setContentView() {
        // The order of strLists entries gives the tag positions: position 0 is preselected in
        // initData and equals the initial chartTag.
        setContentView(R.layout.activity_cms_50s_qushi);
        initActionBar();
        strLists = new ArrayList<>();
        strLists.add("氧减指数");
        strLists.add("低氧比率");
        strLists.add("脉率波动指数");
        strLists.add("最低氧饱和度");
    }

    /**
     * Sets the bar title and makes the left image a back button that finishes the activity.
     */
    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("血氧报告趋势图");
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
    public void findIDs() {
        // The uid is passed to getCMS50SData. age defaults to 0 when the extra is missing, which
        // makes setData choose the odi_3 and crit_92 fields because age > 12 is false.
        patient_uid = getIntent().getStringExtra("uid");
        age = getIntent().getIntExtra("age", 0);
        mScrollView = (ScrollView) findViewById(R.id.m_scrollview);
        mTagFlowLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
        cms50sListView = (ListView) findViewById(R.id.cms50s_listview);
        benzhouText = (TextView) findViewById(R.id.benzhou_radio_id);
        benyueText = (TextView) findViewById(R.id.benyue_radio_id);
        threeMonthText = (TextView) findViewById(R.id.three_month_radio_id);
        customText = (TextView) findViewById(R.id.custom_radio_id);
        customView = findViewById(R.id.custom_id);
        customImage = (ImageView) findViewById(R.id.custom_arrow_id);
        textLineView = (TextView) findViewById(R.id.text_line_id);
        listEmptyText = (TextView) findViewById(R.id.list_empty_text);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        // While a finger is down or moving, the list asks the enclosing ScrollView not to
        // intercept, so the list can scroll on its own; ACTION_UP hands control back. Returning
        // false lets the ListView still process the event.
        cms50sListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //允许父ScrollView拦截Touch事件
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    //请求父ScrollView不要拦截Touch事件
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        loading = (ProgressBar) findViewById(R.id.loading);
        // API 23 and above get a different indeterminate drawable for the spinner.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable16 = this.getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable16);
        }
        chart = (LineChart) findViewById(R.id.chart1);
        chart.getDescription().setEnabled(false);
        // 禁止触摸
        chart.setTouchEnabled(false);
        // enable scaling
        chart.setScaleEnabled(true);
        chart.setNoDataText("暂无数据");
        chart.setDrawGridBackground(false);
        // The extra bottom offset leaves room for the second label line that CustomXAxisRenderer
        // draws below the first.
        chart.setExtraBottomOffset(20f);
        chart.setExtraRightOffset(30f);
        chart.setExtraLeftOffset(10f);
        // The custom renderer is given the left-axis transformer, which is the axis every data set
        // here depends on, so label positions match the plotted points.
        Transformer trans = chart.getTransformer(YAxis.AxisDependency.LEFT);
        chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), trans));
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(true);

        // 横坐标
        xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);

        xAxis.setTextColor(getResources().getColor(R.color.color_515151));
        xAxis.setCenterAxisLabels(false);//这个属性为设置坐标轴的label是否居中显示
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setDrawLabels(true);//是否绘制标签
        // Granularity 1 keeps the labels on whole-number steps. In the single-record case the only
        // x value is index 0.
        xAxis.setGranularity(1f);
        //设置x轴显示的内容
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Two modes, matching setData. With one record, x is the index, so 0 maps back to
                // that record's start_time; for example, value 0.0 casts to 0 and formats
                // start_time*1000, while -1 or 1 return an empty label. With more records, x is
                // already start_time in seconds, so it is multiplied by 1000 into milliseconds.
                if(iAxisValueFormatterDatas.size()==1){
                    int x = (int) value;
                    if (x >= 0 && x < iAxisValueFormatterDatas.size()) {
                        return DateUtils.stampToDateMonth(Long.parseLong(iAxisValueFormatterDatas.get(x).start_time) * 1000);
                    }
                    return "";
                }else {
                    return DateUtils.stampToDateMonth((long) value * 1000);
                }
            }
        });
        // 纵坐标
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setTextColor(getResources().getColor(R.color.color_333333));
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

    }

    @Override
    public void initData() {
        // The loading overlay stays up until getData's response or error calls hideLoading.
        showLoading();
        // 获取本周日期
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String beginDayOfWeek = formatter.format(DateUtils.getBeginDayOfWeek());
        benzhouStartTime = beginDayOfWeek;
        popStartTime = beginDayOfWeek;
        // 获取本月开始日期
        String beginDayOfMonth = formatter.format(DateUtils.getBeginDayOfMonth());
        benyueStartTime = beginDayOfMonth;
        // 当天时间
        String dayStart = formatter.format(DateUtils.getDayEnd());
        currentDay = dayStart;
        popEndTime = dayStart;

        volley = BaseVolley.getInstance(CMS50SQushiActivity.this);
        // 设置本周数据
        cms50sListAdapter = new CMS50SDataListAdapter(CMS50SQushiActivity.this, cms50SBenzhouDatas, age);
        cms50sListView.setAdapter(cms50sListAdapter);

        // 设置tag
        mTagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                String str = strLists.get(position);
                if (str.equals(chartTag)) {
                    mAdapter.setSelectedList(new int[]{position});
                    return false;
                } else {
                    chartTag = str;
                    if (selectTag == 0) {
                        setNodataChart(cms50SBenzhouDatas);
                    } else if (selectTag == 1) {
                        setNodataChart(cms50SBenyueDatas);
                    } else if (selectTag == 2) {
                        setNodataChart(cms50StreeMonthDatas);
                    } else if (selectTag == 3) {
                        setNodataChart(cms50SCustomDatas);
                    }
                    return true;
                }
            }
        });
        // mAdapter is assigned inside the call so the click listener above can reach it; that
        // listener only runs on a later tap, after this assignment.
        mTagFlowLayout.setAdapter(mAdapter = new TagAdapter<String>(strLists) {

            @Override
            public View getView(FlowLayout parent, int position, String t) {
                TextView tv = (TextView) LayoutInflater.from(CMS50SQushiActivity.this).inflate(R.layout.activity_bpw_qushi_tagflowlayout_item, null);
                tv.setText(t);
                return tv;
            }
        });
        // Preselects position 0 so the highlighted tag matches the initial chartTag.
        mAdapter.setSelectedList(new int[]{0});
        // getData returns before the response; initPop runs at once and creates startTimeText and
        // endTimeText, which the custom branch of onClick needs.
        getData();
        initPop();
    }

    /**
     * Used for metric switches and the first draw. Unlike setNodataListAndChart, it leaves
     * listEmptyText alone and, for an empty list, only sets the no-data text without calling
     * chart.clear().
     */
    private void setNodataChart(ArrayList<CMS50SDeailData> list) {
        if (list.size() == 0) {
            chart.setNoDataText("暂无数据");
            chart.setNoDataTextColor(getResources().getColor(R.color.main_color));
            chart.invalidate();
        } else {
            setData(list);
            chart.notifyDataSetChanged();
        }
    }

    private void getData() {
        volley.getCMS50SData(patient_uid, new BaseVolley.ResponseListener<CMS50SDeailData[]>() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.d(TAG, "onErrorResponse: " + e.getMessage());
                hideLoading();
            }

            @Override
            public void onResponse(Result<CMS50SDeailData[]> response) {
                // With no data, all lists stay empty. The shared code after this branch still
                // refreshes the adapter with the empty week list, shows the empty label and hides
                // the loading overlay.
                if (response.data == null) {
                    Log.d(TAG, "onResponse: " + response.msg);
                    listEmptyText.setVisibility(View.VISIBLE);
                } else {
                    // 过滤掉一天内的多余数据
                    ArrayList<CMS50SDeailData> originalList = new ArrayList<>();
                    listEmptyText.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < response.data.length; i++) {
                        originalList.add(response.data[i]);
                    }
                    // Sorts newest first by comparing start_time as strings. This matches numeric
                    // order only while all timestamps have the same number of digits. A blank
                    // right-hand start_time makes the pair compare equal.
                    Collections.sort(originalList, new Comparator<CMS50SDeailData>() {
                        @Override
                        public int compare(final CMS50SDeailData left,
                                           final CMS50SDeailData right) {
                            if (StringUtils.isNotEmptyWithTrim(right.start_time)) {
                                return right.start_time.compareTo(left.start_time);
                            } else {
                                return 0;
                            }
                        }
                    });
                    // Because same-day records are adjacent after sorting, each one is compared
                    // only with its predecessor. The first one met, which is the latest of that
                    // day, is kept. For example, with readings at 21:00 and 08:00 on one day, only
                    // the 21:00 record survives. Both arguments to isTheSameDay are in seconds.
                    for (int i = 0; i < originalList.size(); i++) {
                        CMS50SDeailData data = originalList.get(i);
                        long stampTime = Long.parseLong(data.start_time) * 1000;
                        if (i > 0) {
                            long lastStampTime = Long.parseLong(originalList.get(i - 1).start_time);
                            if (DateUtils.isTheSameDay(stampTime / 1000, lastStampTime)) {
                                continue;
                            }
                        }
                        cms50SDetailDatas.add(data);
                    }
                    // Reversing gives ascending time, so chart x values increase left to right and
                    // the lists run oldest first.
                    Collections.reverse(cms50SDetailDatas);
                    // Each kept record is tested against all three ranges independently, using
                    // milliseconds.
                    for (int i = 0; i < cms50SDetailDatas.size(); i++) {
                        CMS50SDeailData data = cms50SDetailDatas.get(i);
                        long stampTime = Long.parseLong(data.start_time) * 1000;
                        // 把血氧数据拆分成本周、本月、三个月的数据集合
                        boolean isThisWeek = DateUtils.isThisWeek(stampTime);
                        if (isThisWeek) {
                            cms50SBenzhouDatas.add(data);
                        }
                        boolean isThisMonth = DateUtils.isThisMonth(stampTime);
                        if (isThisMonth) {
                            cms50SBenyueDatas.add(data);
                        }
                        boolean isThreeMonth = DateUtils.isThreeMonth(stampTime);
                        if (isThreeMonth) {
                            cms50StreeMonthDatas.add(data);
                        }
                    }
                }
                // Runs for both branches, so an empty or missing response shows the empty label.
                if (cms50SBenzhouDatas.size() == 0) {
                    listEmptyText.setVisibility(View.VISIBLE);
                }
                // The first view is the week range, which matches the initial selectTag of 0 and
                // the highlighted week button.
                cms50sListAdapter.refresh(cms50SBenzhouDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(cms50SBenzhouDatas);
                // 初始化显示表格的默认数据
                setNodataChart(cms50SBenzhouDatas);

                hideLoading();
            }
        });
    }

    /**
     * 获取日期时间内的数据集合
     *
     * @param startTime 起始时间
     * @param endTime   结束时间
     */
    private void getCustomData(long startTime, long endTime) {
        // Setting selectTag to 3 makes later metric switches and popup dismissals treat the custom
        // list as current.
        selectTag = 3;
        cms50SCustomDatas.clear();
        // 过滤掉一天内的多余数据
        for (int i = 0; i < cms50SDetailDatas.size(); i++) {
            CMS50SDeailData data = cms50SDetailDatas.get(i);
            long stampTime = Long.parseLong(data.start_time) * 1000;
            // Repeats the same-day skip on the already de-duplicated ascending list, again keeping
            // the first record of each day.
            if (i > 0) {
                long lastStampTime = Long.parseLong(cms50SDetailDatas.get(i - 1).start_time);
                if (DateUtils.isTheSameDay(stampTime / 1000, lastStampTime)) {
                    continue;
                }
            }
            // 过滤出数据集合
            if (stampTime >= startTime && stampTime < endTime) {
                cms50SCustomDatas.add(data);
            }
        }
        // The chart and the empty label are updated before the adapter and the formatter list.
        // Drawing happens on a later frame, so the formatter sees the new list by then.
        setNodataListAndChart(cms50SCustomDatas);
        cms50sListAdapter.refresh(cms50SCustomDatas);
        iAxisValueFormatterDatas.clear();
        iAxisValueFormatterDatas.addAll(cms50SCustomDatas);
    }

    /**
     * 设置数据为空的列表和图表
     *
     * @param list
     */
    private void setNodataListAndChart(ArrayList<CMS50SDeailData> list) {
        // The empty label is only ever shown here; onClick hides it first, so a non-empty range
        // leaves it hidden.
        if (list.size() == 0) {
            listEmptyText.setVisibility(View.VISIBLE);
            chart.clear();
            chart.setNoDataText("暂无数据");
            chart.setNoDataTextColor(getResources().getColor(R.color.main_color));
            chart.invalidate();
        } else {
            setData(list);
            chart.notifyDataSetChanged();
        }
    }

    /**
     * Builds one entry per record. x is start_time in seconds as a float, and y is the field
     * chosen by chartTag. A start_time or field that is not numeric makes Float.parseFloat throw,
     * and a null one throws NullPointerException.
     */
    private void setData(ArrayList<CMS50SDeailData> list) {
        ArrayList<Entry> values1 = new ArrayList<Entry>();
        String chartName = "";
        for (int i = 0; i < list.size(); i++) {
            CMS50SDeailData data = list.get(i);
            float x = Float.parseFloat(data.start_time);
            float y = 0;
            switch (chartTag) {
                case "氧减指数":
                    // The age threshold chooses the variant: for example, age 13 plots odi_4,
                    // while age 12 or the default 0 plots odi_3. The crit_90 and crit_92 fields
                    // below follow the same rule.
                    y = age > 12 ? Float.parseFloat(data.odi_4) : Float.parseFloat(data.odi_3);
                    chartName = "氧减指数";
                    break;
                case "低氧比率":
                    y = age > 12 ? Float.parseFloat(data.crit_90) : Float.parseFloat(data.crit_92);
                    chartName = "低氧比率";
                    break;
                case "脉率波动指数":
                    y = Float.parseFloat(data.bpm6);
                    chartName = "脉率波动指数";
                    break;
                case "最低氧饱和度":
                    y = Float.parseFloat(data.min);
                    chartName = "最低氧饱和度";
                    break;
            }
            // A lone record is placed at x = 0 instead of its timestamp; the axis formatter turns
            // index 0 back into that record's date.
            if (list.size() == 1) {
                values1.add(new Entry(i, y));
            } else {
                values1.add(new Entry(x, y));
            }

        }
        // 数据集
        LineDataSet set1 = new LineDataSet(values1, chartName);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        // Horizontal Bezier mode draws a smoothed curve through the points instead of straight
        // segments.
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setValueTextColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(1.5f);
        set1.setDrawCircles(true);
        set1.setColor(getResources().getColor(R.color.main_color));
        set1.setCircleColor(getResources().getColor(R.color.main_color));

        // 绘制高亮选中区域
        set1.setDrawHorizontalHighlightIndicator(true);
        // 设置不显示数值
        set1.setDrawValues(false);
        // 不绘制空心圆
        set1.setDrawCircleHole(false);
        // 取消高亮
        set1.setHighlightEnabled(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the data sets

        LineData data1 = new LineData(dataSets);
        data1.setValueTextColor(Color.BLACK);
        data1.setValueTextSize(9f);
        // Replaces any previous chart data; invalidate triggers the redraw.
        chart.setData(data1);
        chart.invalidate();
    }

    @Override
    public void setListener() {
        // 设置时间范围切换的监听
        benzhouText.setOnClickListener(this);
        benyueText.setOnClickListener(this);
        threeMonthText.setOnClickListener(this);
        customView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the empty label and clears isOkBtn, so a stale accepted state
        // cannot suppress the styling restore on the next popup dismiss.
        listEmptyText.setVisibility(View.INVISIBLE);
        isOkBtn = false;
        switch (v.getId()) {
            case R.id.benzhou_radio_id:
                setNodataListAndChart(cms50SBenzhouDatas);
                cms50sListAdapter.refresh(cms50SBenzhouDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(cms50SBenzhouDatas);
                setBg(benzhouText);
                selectTag = 0;
                // Switching range also resets the popup's default dates to that range's start and
                // today, so reopening the popup shows matching dates.
                popStartTime = benzhouStartTime;
                popEndTime = currentDay;
                break;
            case R.id.benyue_radio_id:
                setNodataListAndChart(cms50SBenyueDatas);
                cms50sListAdapter.refresh(cms50SBenyueDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(cms50SBenyueDatas);
                setBg(benyueText);
                selectTag = 1;
                popStartTime = benyueStartTime;
                popEndTime = currentDay;
                break;
            case R.id.three_month_radio_id:
                setNodataListAndChart(cms50StreeMonthDatas);
                cms50sListAdapter.refresh(cms50StreeMonthDatas);
                iAxisValueFormatterDatas.clear();
                iAxisValueFormatterDatas.addAll(cms50StreeMonthDatas);
                setBg(threeMonthText);
                selectTag = 2;
                popStartTime = DateUtils.getThreeMonthDate();
                popEndTime = currentDay;
                break;
            case R.id.custom_id:
                // The custom button toggles the popup. Opening it fills both date fields from the
                // saved popup dates and shows the up arrow on a highlighted custom button.
                if (isShowPop) {
                    pop.dismiss();
                } else {
                    pop.showAsDropDown(textLineView);
                    startTimeText.setText(popStartTime);
                    endTimeText.setText(popEndTime);
                    isShowPop = true;
                    setCustomBg(R.drawable.jiantou_up);
                }
                break;
        }
    }

    /**
     * Greys the three range buttons and highlights the custom button. The icon picks the arrow: up
     * while the popup is open, white-down once a custom range is active.
     */
    private void setCustomBg(int icon) {
        benzhouText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        benzhouText.setTextColor(getResources().getColor(R.color.color_777777));
        benyueText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        benyueText.setTextColor(getResources().getColor(R.color.color_777777));
        threeMonthText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        threeMonthText.setTextColor(getResources().getColor(R.color.color_777777));
        customView.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_checked_bg));
        customText.setTextColor(getResources().getColor(R.color.white));
        customImage.setImageDrawable(getResources().getDrawable(icon));
    }

    /**
     * Resets all four buttons to grey with a down arrow, then highlights only the given range
     * button.
     */
    private void setBg(TextView view) {
        benzhouText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        benzhouText.setTextColor(getResources().getColor(R.color.color_777777));
        benyueText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        benyueText.setTextColor(getResources().getColor(R.color.color_777777));
        threeMonthText.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        threeMonthText.setTextColor(getResources().getColor(R.color.color_777777));
        customView.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_gray_bg));
        customText.setTextColor(getResources().getColor(R.color.color_777777));
        customImage.setImageDrawable(getResources().getDrawable(R.drawable.jiantou_down));
        view.setBackground(getResources().getDrawable(R.drawable.cms50s_circle_checked_bg));
        view.setTextColor(getResources().getColor(R.color.white));
    }


    /**
     * Builds the popup once. It fills the parent and has a transparent background, so taps outside
     * its panel reach the empty view or the outside-touch handling.
     */
    private void initPop() {
        View contentView = LayoutInflater.from(CMS50SQushiActivity.this).inflate(
                R.layout.bpw_dongtai_custom_popwindow, null);
        pop = new MyPopWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, true);
        pop.setContentView(contentView);
        pop.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // 设置弹出窗体可点击
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // 设置弹窗隐藏事件
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowPop = false;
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
        // 设置选择日期功能
        View startView = contentView.findViewById(R.id.start_time_id);
        View endView = contentView.findViewById(R.id.end_time_id);
        TextView okBtnText = (TextView) contentView.findViewById(R.id.ok_btn_id);
        View emptyView = contentView.findViewById(R.id.pop_empty_id);
        startTimeText = (TextView) contentView.findViewById(R.id.start_time_text);
        endTimeText = (TextView) contentView.findViewById(R.id.end_time_text);
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check means only one dialog exists at a time. The field is reset to
                // null after a date is set, on the cancel button and on cancel, so the next tap
                // builds a fresh dialog seeded from the field's current text.
                if (datePickerDialog == null) {
                    showDatePickerDialog(startTimeText);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // 获取结束时间
                    String endTime = DateUtils.getTime(endTimeText.getText().toString());
                    // With no end date, the start can be from one year back up to now. Otherwise
                    // its maximum is the chosen end date's timestamp, so the start cannot follow
                    // the end.
                    if (endTime == null || endTime.equals("")) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // The trailing l makes only the final multiply long. 365*24*60*60 =
                        // 31,536,000 still fits in an int, and ×1000 gives 31,536,000,000 ms,
                        // which needs a long.
                        datePicker.setMinDate(currentTimeMillis - 365 * 24 * 60 * 60 * 1000l);//设置最小日期
                        datePicker.setMaxDate(currentTimeMillis);//设置最大日期
                    } else {
                        long endTimeStamp = Long.parseLong(endTime);
                        datePicker.setMinDate(System.currentTimeMillis() - 365 * 24 * 60 * 60 * 1000l);//设置最小日期
                        datePicker.setMaxDate(endTimeStamp);//设置最大日期
                    }
                }
                datePickerDialog.show();
            }
        });
        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end date is bounded to the past year up to now. Its order relative to the
                // start is checked only when OK is pressed.
                if (datePickerDialog == null) {
                    showDatePickerDialog(endTimeText);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    long currentTimeMillis = System.currentTimeMillis();
                    datePicker.setMinDate(currentTimeMillis - 365 * 24 * 60 * 60 * 1000l);//设置最小日期
                    datePicker.setMaxDate(currentTimeMillis);//设置最大日期
                }
                datePickerDialog.show();
            }
        });
        okBtnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start uses getTime and the end uses getAllDayTime, and both results are
                // parsed as millisecond longs. A null from either shows the invalid-date toast and
                // leaves the popup open.
                String startTime = DateUtils.getTime(startTimeText.getText().toString());
                String endTime = DateUtils.getAllDayTime(endTimeText.getText().toString());
                if (startTime == null || endTime == null) {
                    Toast.makeText(CMS50SQushiActivity.this, "请选择正确的日期", Toast.LENGTH_SHORT).show();
                } else {
                    long start = Long.parseLong(startTime);
                    long end = Long.parseLong(endTime);
                    // Only an equation result from 0 to 365 inclusive is accepted. isOkBtn is set
                    // before dismiss so the dismiss listener keeps the custom styling.
                    if (DateUtils.equation(start, end) < 366 && DateUtils.equation(start, end) >= 0) {
                        isOkBtn = true;
                        customImage.setImageDrawable(getResources().getDrawable(R.drawable.jiantou_white_down));
                        pop.dismiss();
                        getCustomData(start, end);
                        // The accepted dates are saved so the next time the popup opens it shows
                        // the same range.
                        popStartTime = startTimeText.getText().toString();
                        popEndTime = endTimeText.getText().toString();
                    } else {
                        Toast.makeText(CMS50SQushiActivity.this, "所选日期必须大于一天小于一年，请重新选择", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Tapping the area outside the panel closes the popup, and the dismiss listener restores
        // styling.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
    }


    public void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Only the container is hidden; the spinner inside keeps its VISIBLE state but is not drawn
     * while its parent is gone.
     */
    public void hideLoading() {
        rl_loading.setVisibility(View.GONE);
    }

    /**
     * Seeds the dialog from the field's text in yyyy-MM-dd form, or from today when the text is
     * empty. Text with fewer than three dash-separated parts throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private void showDatePickerDialog(final TextView textView) {
        int year;
        int month;
        int day;
        String birthdayString = textView.getText().toString().trim();
        String birthdays[] = birthdayString.split("-");
        if (birthdayString == null || birthdayString.equals("")) {
            // 获取日期
            final Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            year = Integer.parseInt(birthdays[0]);
            // DatePicker months are zero-based, so a text month of 03 becomes index 2.
            month = Integer.parseInt(birthdays[1]) - 1;
            day = Integer.parseInt(birthdays[2]);
        }
        datePickerDialog = new DatePickerDialog(CMS50SQushiActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                final Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                // m is zero-based, so m < 9 means the displayed month m+1 is one digit: m = 8
                // gives "09" and m = 9 gives "10". The day is padded when below 10.
                String date = y + "-" + (m < 9 ? ("0" + (m + 1)) : ("" + (m + 1))) + "-" + (d < 10 ? ("0" + d) : ("" + d));
                // Rejects dates after now. Today passes because the calendar keeps the current
                // clock time, taken before the comparison's own current time.
                if (isValidBirthday(calendar.getTime()) == false) {
                    Toast.makeText(CMS50SQushiActivity.this, "请选择正确的日期", Toast.LENGTH_SHORT).show();
                } else {
                    textView.setText(date);
                }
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
     * Returns false only when the given date is later than the current time; an equal time counts
     * as valid.
     */
    private boolean isValidBirthday(Date birthday) {
        if (new Date(System.currentTimeMillis()).compareTo(birthday) < 0) {
            return false;
        }
        return true;
    }


    /**
     * Splits each formatted label at spaces. The first part is drawn at y and the second textSize
     * + 5 px lower, giving a two-line label; a label without a space is drawn once. Both paints
     * use 10 dp text in color_868686, not the axis text color set in findIDs.
     */
    public class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            float textSize = mXAxis.getTextSize();
            String[] strings = formattedLabel.split(" ");

            Paint yearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            yearPaint.setColor(getResources().getColor(R.color.color_868686));
            yearPaint.setTextAlign(Paint.Align.LEFT);
            yearPaint.setTextSize(Utils.convertDpToPixel(10f));
            yearPaint.setTypeface(mXAxis.getTypeface());

            Paint monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            monthPaint.setColor(getResources().getColor(R.color.color_868686));
            monthPaint.setTextAlign(Paint.Align.LEFT);
            monthPaint.setTextSize(Utils.convertDpToPixel(10f));
            monthPaint.setTypeface(mXAxis.getTypeface());
            if (strings.length > 1) {
                Utils.drawXAxisValue(c, strings[0], x, y, yearPaint, anchor, angleDegrees);
                Utils.drawXAxisValue(c, strings[1], x, y + textSize + 5.0f, monthPaint, anchor, angleDegrees);
            } else {
                Utils.drawXAxisValue(c, formattedLabel, x, y, yearPaint, anchor, angleDegrees);
            }
        }
    }

}
