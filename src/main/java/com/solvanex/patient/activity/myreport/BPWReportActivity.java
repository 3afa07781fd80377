/*
 * Shows one ambulatory blood-pressure report: it fetches the report by the id passed in the
 * intent, parses its diagnostic JSON, and fills the limit and measured-value labels, the abnormal
 * flags, the grade dial, the proportional bars, the medication advice and a line chart of the
 * readings. All rendering happens inside the network success callback, in a fixed order: the flags
 * returned by the icon helpers feed the section summaries and the medication advice, the reading
 * strings are parsed and sorted into linelistdata, and a threshold point is then built per reading
 * before DrawLine turns both lists into chart data sets. Buttons open the source PDF, the trend
 * screen or a helpdesk chat, and screenshot or share the scroll view once storage permissions are
 * granted.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.XueYangYinDao.LimitLineData;
import com.solvanex.patient.data.XueYangYinDao.Report_diagnostic;
import com.solvanex.patient.data.XueYangYinDao.XueYaZhouYeLine;
import com.solvanex.patient.data.XueYangYinDao.XueYangYinDaoMainData;
import com.solvanex.patient.data.XueYangYinDao.XueyaLineData;
import com.solvanex.patient.im.ChatActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ButtonUtils;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.ScreenSHotAndShare;
import com.solvanex.patient.utils.StringUtils;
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
import com.github.mikephil.charting.utils.ColorTemplate;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Runtime-permission handling is routed through the generated
 * BPWReportActivityPermissionsDispatcher, which calls screenShot or share only after both storage
 * permissions are granted and otherwise calls OnShow, OnDenied or OnNeverAsk.
 */
@RuntimePermissions
public class BPWReportActivity extends BaseActivity {
    private TextView title;
    private TextView tv_report_time;
    /**
     * Starts as an empty instance and is replaced by the object parsed from the response; every
     * later rendering step reads its diagnosis fields.
     */
    private Report_diagnostic report_diagnostic=new Report_diagnostic();
    private ArrayList<XueyaData> xueyaDatas=new ArrayList<>();
    private TextView tv_SBP24hLimit;
    private TextView tv_DPB24hLimit;
    private TextView tv_DSBPLimit;
    private TextView tv_DDPBLimit;
    private TextView tv_NSBPLimit;
    private TextView tv_NDPBLimit;
    private TextView tv_NightSBPBegin;
    private TextView tv_NightDBPBegin;
    private TextView tv_MorningSBP;
    private TextView tv_MorningDBP;
    private TextView tv_MorningPeakBP;
    private TextView tv_AASINormalRefValue;
    private TextView tv_AllDaySBP;
    private TextView tv_AllDayDBP;
    private TextView tv_DaySBP;
    private TextView tv_DayDBP;
    private TextView tv_NightSBP;
    private TextView tv_NightDBP;
    private TextView tv_TS;
    private TextView tv_TD;
    private TextView tv_MorningSBPValue;
    private TextView tv_MorningDBPValue;
    private TextView tv_MorningPeakBPValue;
    private TextView tv_AASI;
    /**
     * Dial image and its grade caption, both set by SetBiaoPan from the six rounded averages.
     */
    private ImageView iv_xueyabiaopan;
    private TextView xueyastyle;
    /**
     * Each morning metric and the AASI has a green and a red bar segment, a value marker and a
     * limit label; DrawChangTiao and DrawFloatChangTiao size and position them from the screen
     * width.
     */
    private TextView tv_qcgtiaogreen;
    private TextView tv_qcgtiaored;
    private TextView tv_qcdtiaogreen;
    private TextView tv_qcdtiaored;
    private TextView tv_cftiaogreen;
    private TextView tv_cftiaored;
    private TextView tv_qcgvalue;
    private TextView tv_qcdvalue;
    private TextView tv_cfvalue;
    private TextView tv_qcglimit;
    private TextView tv_qcdlimit;
    private TextView tv_cflimit;
    private TextView tv_aasivalue;
    private TextView tv_aasigreen;
    private TextView tv_aasired;
    private TextView tv_aasilimit;
    private TextView tv_BPTreatment;
    private TextView tv_dongtaixueyayc;
    private TextView tv_xueyazhouyeyc;
    private TextView tv_qingchenyc;
    private TextView tv_dongmaiyc;
    private TextView tv_yongyaojianyi;
    private TextView tv_yongyaoliyou;
    private TextView tv_yishengjianyi;
    /**
     * Medication-assessment block, shown only when the report says antihypertensive treatment is
     * in progress (BPTreatment == 1).
     */
    private LinearLayout ll_yongyaopinggu;
    private LineChart chart;
    /**
     * Collects the raw reading strings copied from the diagnosis before they are parsed into
     * linelistdata.
     */
    private XueyaLineData xueyaLineData=new XueyaLineData();
    /**
     * Parsed readings, sorted by start time; supplies the solid systolic line in setData and the
     * reference times for the threshold points.
     */
    ArrayList<XueYaZhouYeLine> linelistdata=new ArrayList<XueYaZhouYeLine>();
    /**
     * Threshold points, built one per reading in the response handler and drawn as the two dashed
     * lines.
     */
    ArrayList<LimitLineData> limitLineDatalist=new ArrayList<LimitLineData>();
    /**
     * Scratch holder, reassigned to a new instance for every reading in the threshold loop before
     * being added to limitLineDatalist.
     */
    LimitLineData limitLineData=new LimitLineData();
    private TextView LookBtn;
    private TextView online;
    private ScrollView scrollView;
    private TextView lookQushiBtn;
    private TextView screenShot;
    private TextView share;

    /**
     * Intent extras: pdf_url goes to the PDF viewer and the chat bundle, report_id selects the
     * report to fetch, uid goes to the trend screen.
     */
    private String pdf_url;
    private String report_id;
    private String uid;

    /**
     * Created in initData; getReportData needs it, so it must exist before the fetch starts.
     */
    private BaseVolley volley;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_bpw_report);
    }

    @Override
    public void findIDs() {
        // 设置标题栏-返回
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        // The title bar's left image closes the screen through the bar_left_image case in onClick,
        // which is why its listener is set here rather than in setListener.
        title=findViewById(R.id.bar_title);
        title.setText("动态血压报告");
        iv_xueyabiaopan = findViewById(R.id.iv_xueyabiaopan);
        xueyastyle = findViewById(R.id.xueyastyle);
        tv_SBP24hLimit = findViewById(R.id.tv_SBP24hLimit);
        tv_DPB24hLimit = findViewById(R.id.tv_DPB24hLimit);
        tv_DSBPLimit = findViewById(R.id.tv_DSBPLimit);
        tv_DDPBLimit = findViewById(R.id.tv_DDPBLimit);
        tv_NSBPLimit = findViewById(R.id.tv_NSBPLimit);
        tv_NDPBLimit = findViewById(R.id.tv_NDPBLimit);
        tv_NightSBPBegin = findViewById(R.id.tv_NightSBPBegin);
        tv_NightDBPBegin = findViewById(R.id.tv_NightDBPBegin);
        tv_MorningSBP = findViewById(R.id.tv_MorningSBP);
        tv_MorningDBP = findViewById(R.id.tv_MorningDBP);
        tv_MorningPeakBP = findViewById(R.id.tv_MorningPeakBP);
        tv_AASINormalRefValue = findViewById(R.id.tv_AASINormalRefValue);
        tv_AllDaySBP = findViewById(R.id.tv_AllDaySBP);
        tv_AllDayDBP = findViewById(R.id.tv_AllDayDBP);
        tv_DaySBP = findViewById(R.id.tv_DaySBP);
        tv_DayDBP = findViewById(R.id.tv_DayDBP);
        tv_NightSBP = findViewById(R.id.tv_NightSBP);
        tv_NightDBP = findViewById(R.id.tv_NightDBP);
        tv_TS = findViewById(R.id.tv_TS);
        tv_TD = findViewById(R.id.tv_TD);
        tv_MorningSBPValue = findViewById(R.id.tv_MorningSBPValue);
        tv_MorningDBPValue = findViewById(R.id.tv_MorningDBPValue);
        tv_MorningPeakBPValue = findViewById(R.id.tv_MorningPeakBPValue);
        tv_AASI = findViewById(R.id.tv_AASI);
        tv_qcgtiaogreen = findViewById(R.id.tv_qcgtiaogreen);
        tv_qcgtiaored = findViewById(R.id.tv_qcgtiaored);
        tv_qcdtiaogreen = findViewById(R.id.tv_qcdtiaogreen);
        tv_qcdtiaored = findViewById(R.id.tv_qcdtiaored);
        tv_cftiaogreen = findViewById(R.id.tv_cftiaogreen);
        tv_cftiaored = findViewById(R.id.tv_cftiaored);
        tv_qcgvalue = findViewById(R.id.tv_qcgvalue);
        tv_qcdvalue = findViewById(R.id.tv_qcdvalue);
        tv_cfvalue = findViewById(R.id.tv_cfvalue);
        tv_qcglimit = findViewById(R.id.tv_qcglimit);
        tv_qcdlimit = findViewById(R.id.tv_qcdlimit);
        tv_cflimit = findViewById(R.id.tv_cflimit);
        tv_report_time=findViewById(R.id.tv_report_time);
        tv_aasivalue = findViewById(R.id.tv_aasivalue);
        tv_aasigreen = findViewById(R.id.tv_aasigreen);
        tv_aasired = findViewById(R.id.tv_aasired);
        tv_aasilimit = findViewById(R.id.tv_aasilimit);
        tv_BPTreatment = findViewById(R.id.tv_BPTreatment);
        tv_dongtaixueyayc = findViewById(R.id.tv_dongtaixueyayc);
        tv_xueyazhouyeyc = findViewById(R.id.tv_xueyazhouyeyc);
        tv_qingchenyc = findViewById(R.id.tv_qingchenyc);
        tv_dongmaiyc = findViewById(R.id.tv_dongmaiyc);
        tv_yongyaojianyi = findViewById(R.id.tv_yongyaojianyi);
        tv_yongyaoliyou = findViewById(R.id.tv_yongyaoliyou);
        tv_yishengjianyi = findViewById(R.id.tv_yishengjianyi);
        ll_yongyaopinggu = findViewById(R.id.ll_yongyaopinggu);
        // 下载报告
        LookBtn=findViewById(R.id.download_button);
        // 在线解读
        online = findViewById(R.id.online_jiedu_button);
        // 截屏
        screenShot = findViewById(R.id.screenShot);
        // 分享
        share = findViewById(R.id.share);
        //画折线图
        chart = findViewById(R.id.my_lineChart);
        // 查看趋势
        lookQushiBtn = findViewById(R.id.look_qushi_button);
        // The scroll view is the content that the screenshot and share actions capture.
        scrollView = findViewById(R.id.sc_report_bpw);
    }

    /**
     * Configures the chart and must run only after linelistdata and limitLineDatalist are filled,
     * because setData reads them and the mode loop below needs the data it installs.
     */
    private void DrawLine(){

        chart.getDescription().setEnabled(false);

        // disable touch gestures
        chart.setTouchEnabled(false);

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // set an alternative background color
        chart.setBackgroundColor(Color.WHITE);
        // Zero offsets let the plot fill the whole view, which is why the x labels are drawn
        // inside at the bottom.
        chart.setViewPortOffsets(0f, 0f, 0f, 0f);
        // hide the legend
        Legend l = chart.getLegend();
        l.setEnabled(false);
        // 设置X轴说明
        XAxis xAxis = chart.getXAxis();
        // Forcing six labels spreads them evenly across the x range whatever the number of
        // readings.
        xAxis.setLabelCount(6, true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setEnabled(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.rgb(255, 192, 56));
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);
        // X values are numeric positions from getXValue, so the formatter turns each back into a
        // time label with XueyaData.getTimeString; both overloads delegate to it.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return XueyaData.getTimeString(value);
            }

            public String getFormattedValue(float value) {
                return XueyaData.getTimeString(value);
            }
        });

        // The left axis is hidden but still scales the data sets bound to it, and its minimum of
        // 50 fixes the chart's lower edge at that value.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setEnabled(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(50f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setTextColor(Color.rgb(255, 192, 56));
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        //setting data
        setData();

        // Flips each data set's mode: a set in CUBIC_BEZIER mode becomes LINEAR and any other
        // becomes CUBIC_BEZIER, so sets left in the default linear mode are drawn as smooth
        // curves.
        for (ILineDataSet set : chart.getData().getDataSets())
            ((LineDataSet)set).setMode(((LineDataSet)set).getMode() == LineDataSet.Mode.CUBIC_BEZIER
                    ? LineDataSet.Mode.LINEAR
                    : LineDataSet.Mode.CUBIC_BEZIER);

        // Redraws the chart with the new data and settings.
        chart.invalidate();
    }

    /**
     * Builds three line sets and installs them on the chart: the measured systolic values from
     * linelistdata as a solid line, and the diastolic and systolic limits from limitLineDatalist
     * as two dashed lines.
     */
    private void setData() {
        ArrayList<Entry> nightSBPvalue = new ArrayList<Entry>();
        ArrayList<Entry> nightDBPvalue = new ArrayList<Entry>();
        ArrayList<Entry> nightSBPlimit = new ArrayList<Entry>();
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // Each reading's x position comes from getXValue with the whole list passed in, and its y
        // value is the systolic reading.
        for (XueYaZhouYeLine xueYaZhouYeLine:linelistdata) {
            float value = (float) xueYaZhouYeLine.getXValue(linelistdata);
            float val = (float) xueYaZhouYeLine.getNightSBPvalue();
            nightSBPvalue.add(new Entry(value, val));
        }
        // The solid line uses the abnormal colour, while both limit lines below use the normal
        // colour and a 10/10 dash pattern.
        LineDataSet d1 = new LineDataSet(nightSBPvalue, "DataSet 1");
        d1.setAxisDependency(YAxis.AxisDependency.LEFT);
        d1.setColor(getResources().getColor(R.color.xueyayichang));
        d1.setValueTextColor(ColorTemplate.getHoloBlue());
        d1.setLineWidth(1.5f);
        d1.setDrawCircles(false);
        d1.setDrawValues(false);
        d1.setDrawCircleHole(false);
        dataSets.add(d1);
        // Both dashed lines iterate the same threshold list, so they share x positions and differ
        // only in which limit value is plotted.
        for (LimitLineData limitLine:limitLineDatalist){
            float value = (float) limitLine.getXValue(limitLineDatalist);
            float val = (float) limitLine.getNightDBPvalue();
            nightDBPvalue.add(new Entry(value, val));
        }
        LineDataSet set2 = new LineDataSet(nightDBPvalue,"DataSet 2");
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setColor(getResources().getColor(R.color.xueyazhengchang));
        set2.setValueTextColor(ColorTemplate.getHoloBlue());
        set2.setLineWidth(1.5f);
        set2.setDrawCircles(false);
        set2.setDrawValues(false);
        set2.setDrawCircleHole(false);
        set2.enableDashedLine(10.0F, 10.0F, 0.0F);
        dataSets.add(set2);
        for (LimitLineData limitLine:limitLineDatalist){
            float value = (float) limitLine.getXValue(limitLineDatalist);
            float val = (float) limitLine.getNightSBPvalue();
            nightSBPlimit.add(new Entry(value, val));
        }
        // Its label duplicates set2's, but the legend is disabled in DrawLine so no label is
        // shown.
        LineDataSet set3 = new LineDataSet(nightSBPlimit,"DataSet 2");
        set3.setAxisDependency(YAxis.AxisDependency.LEFT);
        set3.setColor(getResources().getColor(R.color.xueyazhengchang));
        set3.setValueTextColor(ColorTemplate.getHoloBlue());
        set3.setLineWidth(1.5f);
        set3.setDrawCircles(false);
        set3.setDrawValues(false);
        set3.setDrawCircleHole(false);
        set3.enableDashedLine(10.0F, 10.0F, 0.0F);
        dataSets.add(set3);
        // create a data object with the data sets
        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.BLACK);
        data.setValueTextSize(9f);
        // Replaces any previous chart data; DrawLine reads it back through chart.getData().
        chart.setData(data);
    }

    @Override
    public void initData() {
        // Extras are read once; a missing extra leaves the field null and the fetch runs with that
        // value.
        report_id = getIntent().getStringExtra("report_id");
        pdf_url = getIntent().getStringExtra("pdf_url");
        uid = getIntent().getStringExtra("uid");
        volley = new BaseVolley(this);
        getReportData(report_id);
    }

    /**
     * Requests the report guide page and does all rendering in the callback; when the request
     * fails only a toast is shown and no view is filled.
     */
    private void getReportData(String report_id) {
        volley.getNewBPWReportBootPage(report_id, new BaseVolley.ResponseListener<XueYangYinDaoMainData>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into the text "null" rather than
                // throwing.
                Toast.makeText(context,String.valueOf(error.getMessage()),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<XueYangYinDaoMainData> response) {

                // Nothing is rendered unless the result reports success and carries data.
                if (response.isSuccess() && response.data != null) {
                    tv_report_time.setText(response.data.items.report_time);
                    //解析
                    report_diagnostic = JsonUtils.fromJson(response.data.items.report_diagnostic, Report_diagnostic.class);

                    // BPTreatment 1 reads as treated and 2 as not treated; any other value is
                    // shown as unknown.
                    if (report_diagnostic.diagnosis.BPTreatment == 1){
                        tv_BPTreatment.setText("降压治疗 是");
                    }else if (report_diagnostic.diagnosis.BPTreatment == 2){
                        tv_BPTreatment.setText("降压治疗 否");
                    }else {
                        tv_BPTreatment.setText("降压治疗 未知");
                    }
                    // Limits are shown with a leading "<" because the icon helpers treat a value
                    // equal to its limit as abnormal.
                    tv_SBP24hLimit.setText("<"+report_diagnostic.diagnosis.SBP24hLimit);
                    tv_DPB24hLimit.setText("<"+report_diagnostic.diagnosis.DPB24hLimit);
                    tv_DSBPLimit.setText("<"+report_diagnostic.diagnosis.DSBPLimit);
                    tv_DDPBLimit.setText("<"+report_diagnostic.diagnosis.DDPBLimit);
                    tv_NSBPLimit.setText("<"+report_diagnostic.diagnosis.NSBPLimit);
                    tv_NDPBLimit.setText("<"+report_diagnostic.diagnosis.NDPBLimit);

                    // The nightly dip limits are shown as a Begin%~End% range, the same two bounds
                    // setUpORDownTuBiao checks TS and TD against.
                    tv_NightSBPBegin.setText(report_diagnostic.diagnosis.NightSBPBegin+"%~"+report_diagnostic.diagnosis.NightSBPEnd+"%");
                    tv_NightDBPBegin.setText(report_diagnostic.diagnosis.NightDBPBegin+"%~"+report_diagnostic.diagnosis.NightDBPEnd+"%");

                    tv_MorningSBP.setText("<"+report_diagnostic.diagnosis.MorningSBP);
                    tv_MorningDBP.setText("<"+report_diagnostic.diagnosis.MorningDBP);
                    tv_MorningPeakBP.setText("<"+report_diagnostic.diagnosis.MorningPeakBP);
                    tv_AASINormalRefValue.setText("<"+report_diagnostic.diagnosis.AASINormalRefValue);

                    // Measured values are rounded to whole numbers for display, and the same
                    // rounded values are passed to the checks below, so the flag always agrees
                    // with the number shown.
                    tv_AllDaySBP.setText(""+Math.round(report_diagnostic.diagnosis.AllDaySBP));
                    tv_AllDayDBP.setText(""+Math.round(report_diagnostic.diagnosis.AllDayDBP));
                    tv_DaySBP.setText(""+Math.round(report_diagnostic.diagnosis.DaySBP));
                    tv_DayDBP.setText(""+Math.round(report_diagnostic.diagnosis.DayDBP));
                    tv_NightSBP.setText(""+Math.round(report_diagnostic.diagnosis.NightSBP));
                    tv_NightDBP.setText(""+Math.round(report_diagnostic.diagnosis.NightDBP));
                    tv_TS.setText(""+Math.round(report_diagnostic.diagnosis.TS)+"%");
                    tv_TD.setText(""+Math.round(report_diagnostic.diagnosis.TD)+"%");

                    tv_MorningSBPValue.setText(""+Math.round(report_diagnostic.diagnosis.MorningSBPValue));
                    tv_MorningDBPValue.setText(""+Math.round(report_diagnostic.diagnosis.MorningDBPValue));
                    tv_MorningPeakBPValue.setText(""+Math.round(report_diagnostic.diagnosis.MorningPeakBPValue));
                    // AASI stays fractional and is formatted by StringUtils.FloatSaveTwo instead
                    // of being rounded.
                    tv_AASI.setText(StringUtils.FloatSaveTwo(report_diagnostic.diagnosis.AASI));

                    // 设置异常
                    Boolean allDaySBP = setShengGaoTuBiao(report_diagnostic.diagnosis.SBP24hLimit,Math.round(report_diagnostic.diagnosis.AllDaySBP),tv_AllDaySBP);
                    // Each call both marks its view and returns whether the value reached its
                    // limit; the six 24-hour, day and night flags drive the first summary, and all
                    // nine blood-pressure flags feed YYPingGU.
                    Boolean allDayDBP = setShengGaoTuBiao(report_diagnostic.diagnosis.DPB24hLimit,Math.round(report_diagnostic.diagnosis.AllDayDBP),tv_AllDayDBP);
                    Boolean daySBP = setShengGaoTuBiao(report_diagnostic.diagnosis.DSBPLimit,Math.round(report_diagnostic.diagnosis.DaySBP),tv_DaySBP);
                    Boolean dayDBP = setShengGaoTuBiao(report_diagnostic.diagnosis.DDPBLimit,Math.round(report_diagnostic.diagnosis.DayDBP),tv_DayDBP);
                    Boolean nightSBP= setShengGaoTuBiao(report_diagnostic.diagnosis.NSBPLimit,Math.round(report_diagnostic.diagnosis.NightSBP),tv_NightSBP);
                    Boolean nightDBP = setShengGaoTuBiao(report_diagnostic.diagnosis.NDPBLimit,Math.round(report_diagnostic.diagnosis.NightDBP),tv_NightDBP);
                    // For the nightly dips the upper bound (End) comes first and the lower (Begin)
                    // second; with Begin 10 and End 20, a TS of 8 or 20 is flagged and 15 is not.
                    Boolean TP = setUpORDownTuBiao(report_diagnostic.diagnosis.NightSBPEnd,report_diagnostic.diagnosis.NightSBPBegin,Math.round(report_diagnostic.diagnosis.TS),tv_TS);
                    Boolean TD = setUpORDownTuBiao(report_diagnostic.diagnosis.NightDBPEnd,report_diagnostic.diagnosis.NightDBPBegin,Math.round(report_diagnostic.diagnosis.TD),tv_TD);
                    // The three morning flags drive the morning summary below.
                    Boolean morSBP = setShengGaoTuBiao(report_diagnostic.diagnosis.MorningSBP,Math.round(report_diagnostic.diagnosis.MorningSBPValue),tv_MorningSBPValue);
                    Boolean morDBP = setShengGaoTuBiao(report_diagnostic.diagnosis.MorningDBP,Math.round(report_diagnostic.diagnosis.MorningDBPValue),tv_MorningDBPValue);
                    Boolean morPBP = setShengGaoTuBiao(report_diagnostic.diagnosis.MorningPeakBP,Math.round(report_diagnostic.diagnosis.MorningPeakBPValue),tv_MorningPeakBPValue);
                    // Unlike the others, the AASI check returns nothing and writes the artery
                    // summary itself.
                    setFloatShengGaoTuBiao(report_diagnostic.diagnosis.AASINormalRefValue,report_diagnostic.diagnosis.AASI,tv_AASI);

                    // 判断参数是否异常
                    Boolean daiMaiYiChang = (allDaySBP||allDayDBP||daySBP||dayDBP||nightSBP||nightDBP)?true:false;
                    // The 24-hour, day and night section is abnormal if any one of its six flags
                    // is set.
                    if (daiMaiYiChang){
                        tv_dongtaixueyayc.setText("异常指标 !");
                        tv_dongtaixueyayc.setTextColor(getResources().getColor(R.color.red));
                    }else {
                        tv_dongtaixueyayc.setText("正常");
                        tv_dongtaixueyayc.setTextColor(getResources().getColor(R.color.xueyazhengchang));
                    }
                    // The morning section is abnormal if any of the morning systolic, diastolic or
                    // peak values reached its limit.
                    Boolean qingChenYiChang = (morSBP||morDBP||morPBP)?true:false;
                    if (qingChenYiChang){
                        tv_qingchenyc.setText("异常指标 !");
                        tv_qingchenyc.setTextColor(getResources().getColor(R.color.red));
                    }else {
                        tv_qingchenyc.setText("正常");
                        tv_qingchenyc.setTextColor(getResources().getColor(R.color.xueyazhengchang));
                    }
                    // The day/night rhythm section is abnormal when either nightly dip lies
                    // outside its range.
                    Boolean xueYaZhouYeYiChang = (TP||TD)?true:false;
                    if (xueYaZhouYeYiChang){
                        tv_xueyazhouyeyc.setText("异常指标 !");
                        tv_xueyazhouyeyc.setTextColor(getResources().getColor(R.color.red));
                    }else {
                        tv_xueyazhouyeyc.setText("正常");
                        tv_xueyazhouyeyc.setTextColor(getResources().getColor(R.color.xueyazhengchang));
                    }
                    // 用药评估
                    YYPingGU(report_diagnostic.diagnosis.BPTreatment,allDaySBP,allDayDBP,daySBP,dayDBP,nightSBP,nightDBP,morSBP,morDBP,morPBP);
                    // 绘制表盘
                    SetBiaoPan(Math.round(report_diagnostic.diagnosis.AllDaySBP),Math.round(report_diagnostic.diagnosis.AllDayDBP),Math.round(report_diagnostic.diagnosis.DaySBP),Math.round(report_diagnostic.diagnosis.DayDBP),Math.round(report_diagnostic.diagnosis.NightSBP),Math.round(report_diagnostic.diagnosis.NightDBP));
                    // 绘制常调
                    DrawChangTiao(report_diagnostic.diagnosis.MorningSBP,255,Math.round(report_diagnostic.diagnosis.MorningSBPValue),tv_qcgtiaogreen,tv_qcgtiaored,tv_qcgvalue,tv_qcglimit);
                    // The morning bars all use 255 as the full-scale value, so the bar fraction is
                    // the value divided by 255.
                    DrawChangTiao(report_diagnostic.diagnosis.MorningDBP,255,Math.round(report_diagnostic.diagnosis.MorningDBPValue),tv_qcdtiaogreen,tv_qcdtiaored,tv_qcdvalue,tv_qcdlimit);
                    DrawChangTiao(report_diagnostic.diagnosis.MorningPeakBP,255,Math.round(report_diagnostic.diagnosis.MorningPeakBPValue),tv_cftiaogreen,tv_cftiaored,tv_cfvalue,tv_cflimit);
                    // The AASI bar shifts everything by +1 onto a scale of 2: a reference of 0.55
                    // becomes 1.55 and an AASI of 0.42 becomes 1.42 after rounding to two decimals
                    // with a US-format dot, and DrawFloatChangTiao subtracts the 1 again for its
                    // labels.
                    DrawFloatChangTiao(report_diagnostic.diagnosis.AASINormalRefValue+1,2,Float.parseFloat(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(report_diagnostic.diagnosis.AASI))+1,tv_aasigreen,tv_aasired,tv_aasivalue,tv_aasilimit);


                    //解析动脉压Data
                    XueYaZhouYeLine xueYaZhouYeLine = new XueYaZhouYeLine();
                    // Raw reading strings are appended to xueyaLineData.Data, and the parse below
                    // reads that whole list.
                    for (int i=0;i<report_diagnostic.diagnosis.Data.size();i++){
                        xueyaLineData.Data.add(report_diagnostic.diagnosis.Data.get(i));
                    }
                    // Cleared before parsing so the parsed list reflects only the current contents
                    // of xueyaLineData.Data.
                    linelistdata.clear();
                    for (int i=0;i<xueyaLineData.Data.size();i++){
                        xueYaZhouYeLine=new XueYaZhouYeLine();
                        // Each string holds four fields split at the first three '*' characters;
                        // for "t*128*82*70", starttime is "t", systolic 128, diastolic 82 and PR
                        // "70".
                        String str=xueyaLineData.Data.get(i);
                        // A string with fewer than three '*' characters makes indexOf return -1
                        // and substring throw, and non-integer pressure fields make parseInt
                        // throw, so malformed data aborts the rest of the rendering.
                        String starttime=str.substring(0,str.indexOf("*"));
                        str=str.substring(str.indexOf("*")+1);
                        String nightSBPvalue=str.substring(0,str.indexOf("*"));
                        str=str.substring(str.indexOf("*")+1);
                        String nightDBPvalue=str.substring(0,str.indexOf("*"));
                        str=str.substring(str.indexOf("*")+1);
                        String prvalue=str;
                        xueYaZhouYeLine.setStarttime(starttime);
                        // Systolic and diastolic are stored as integers, while PR keeps whatever
                        // text follows the third '*'.
                        xueYaZhouYeLine.NightSBPvalue= Integer.parseInt(nightSBPvalue);
                        xueYaZhouYeLine.NightDBPvalue= Integer.parseInt(nightDBPvalue);
                        xueYaZhouYeLine.PRvalue=prvalue;
                        linelistdata.add(xueYaZhouYeLine);
                    }
                    // 按时间排序
                    sortData(linelistdata);
                    // 为每个测量点生成阈值线数据

                    for (int i=0;i<linelistdata.size();i++){

                        // One threshold point is built for each sorted reading, so
                        // limitLineDatalist grows in step with linelistdata.
                        limitLineData=new LimitLineData();
                        String startime = linelistdata.get(i).starttime;
                        // Deprecated Date getters are used for the clock fields, so the rounding
                        // below uses the device's default time zone.
                        Date date = DateUtils.stringToDate(startime);
                        int minute = date.getMinutes();
                        // Readings on the hour or half hour keep their own time.
                        if ((minute==00)||(minute==30)){
                            limitLineData.setStarttime(startime);
                        }else {
                            // Minutes 1 to 29 move up to half past the same hour, so 14:12 becomes
                            // 14:30.
                            if (minute<30){
                                Date date1=new Date(date.getYear(), date.getMonth(), date.getDate(), date.getHours(), 30, 0);
                                startime=DateUtils.DateTOStringbyXieGang(date1);
                            }else {
                                // 如果是24点的时候 日期应该再加一天
                                int hours = date.getHours();
                                // Minutes 31 to 59 move up to the next full hour, so 14:47 becomes
                                // 15:00; at hour 23 the hour wraps to 0 and the day is advanced
                                // first, so 23:47 becomes 00:00 of the next day.
                                if (hours+1<24){
                                    hours = hours+1;
                                }else {
                                    hours = 0;
                                    date.setDate(date.getDate()+1);
                                }
                                Date date1=new Date(date.getYear(), date.getMonth(), date.getDate(), hours, 00, 0);
                                startime=DateUtils.DateTOStringbyXieGang(date1);
                                limitLineData.setStarttime(startime);
                            }
                        }
                        // Day or night is decided from the rounded time against the report's
                        // NightStart and NightEnd, and that choice picks which pair of limits this
                        // point carries.
                        boolean isNight = limitLineData.IsNight(startime,report_diagnostic.diagnosis.NightStart,report_diagnostic.diagnosis.NightEnd);
                        if (isNight){
                            limitLineData.setNightDBPvalue(report_diagnostic.diagnosis.DDPBLimit);
                            limitLineData.setNightSBPvalue(report_diagnostic.diagnosis.DSBPLimit);
                        }else {
                            limitLineData.setNightDBPvalue(report_diagnostic.diagnosis.NDPBLimit);
                            limitLineData.setNightSBPvalue(report_diagnostic.diagnosis.NSBPLimit);
                        }
                        // The first point is pinned to the first reading's exact time, so the
                        // dashed lines start where the solid line starts.
                        if (i==0){
                            limitLineData.setStarttime(linelistdata.get(0).starttime);
                            limitLineDatalist.add(limitLineData);
                        }else {
                            // A result of 1, which the sort treats as the later time, means
                            // rounding pushed this point past the last reading, so it is pinned to
                            // the last reading's time and the dashed lines never run beyond the
                            // data.
                            int comparestr = DateUtils.timeCompare(startime, linelistdata.get(linelistdata.size() - 1).starttime);
                            if (comparestr==1){
                                limitLineData.setStarttime(linelistdata.get(linelistdata.size() - 1).starttime);
                            }else {
                                limitLineData.setStarttime(startime);
                            }
                            limitLineDatalist.add(limitLineData);
                        }
                    }
                    // With no raw readings the chart shows a no-data message and DrawLine is never
                    // called, so the chart has no data sets.
                    if (report_diagnostic.diagnosis.Data.size()==0){
                        chart.setNoDataText("暂无数据");

                    }else {
                        DrawLine();
                    }
                }
            }
        });
    }

    @Override
    public void setListener() {
        // Only the five action buttons are registered here; the back image was registered in
        // findIDs.
        LookBtn.setOnClickListener(this);
        online.setOnClickListener(this);
        lookQushiBtn.setOnClickListener(this);
        screenShot.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the screenshot and share cases go through the permissions
        // dispatcher, and the others act directly.
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
            // Opens the PDF viewer with the report's PDF URL from the launch intent.
            case R.id.download_button:
                // 报告源PDF
                Intent intent1 = new Intent(this,ReportViewActivity.class);
                intent1.putExtra("pdf_url",pdf_url);
                startActivity(intent1);
                break;
            // Opens the trend screen for the user id received in the launch intent.
            case R.id.look_qushi_button:
                // 报告趋势图
                Intent intent = new Intent(this, BPWQushiActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
                break;
            case R.id.online_jiedu_button:
                enterChatFragment();
                break;
            // Screenshot and share both need the storage permissions; the dispatcher requests them
            // when they are missing and calls the annotated method once they are granted.
            case R.id.screenShot:
                // 截屏
                BPWReportActivityPermissionsDispatcher.screenShotWithPermissionCheck(this);
                break;
            case R.id.share:
                //分享截屏图
                BPWReportActivityPermissionsDispatcher.shareWithPermissionCheck(this);
                break;
        }
    }

    // 截屏、分享需要读写文件权限
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void screenShot() {
        // When ButtonUtils.isFastDoubleClick reports a repeat tap on this button id, a toast is
        // shown instead of capturing again.
        if (ButtonUtils.isFastDoubleClick(R.id.screenShot)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.screenShot(this, scrollView);
        }
    }
    /**
     * Same permission guard and repeat-tap check as screenShot, but ScreenSHotAndShare.sharePic is
     * used to share the captured scroll view.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void share() {
        if (ButtonUtils.isFastDoubleClick(R.id.share)) {
            Toast.makeText(this, "请勿重复点击按钮", Toast.LENGTH_SHORT).show();
        } else {
            ScreenSHotAndShare.sharePic(this, scrollView);
        }
    }
    /**
     * 进入环信聊天界面
     */
    private void enterChatFragment() {
        // The stored user, the PDF URL and a type of 2 travel in the bundle so the chat screen can
        // identify the sender and the report being discussed.
        NewUser user = Preferences.getUser();

        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putString("pdfurl", pdf_url);
        bundle.putSerializable("user", user);

        // The helpdesk IntentBuilder opens ChatActivity with the service number and the bundle
        // attached.
        IntentBuilder intentBuilder = new IntentBuilder(this)
                .setServiceIMNumber("YOUR_SERVICE_IM_NUMBER")
                .setTargetClass(ChatActivity.class)
                .setBundle(bundle);

        startActivity(intentBuilder.build());
    }


    // 设置异常指标的图标
    public boolean setShengGaoTuBiao(int controlV,int targetValue,TextView view){
        // Marks a value that is at or above its limit with a rising icon and the abnormal colour;
        // a limit of 130 flags both 130 and 131, while 129 only gets the normal colour.
        if (targetValue >= controlV){
            // 如果超标
            Drawable drawble = getResources().getDrawable(R.drawable.xueyashenggao);
            drawble.setBounds(0, 0, 50,50);//第一0是距左右边距离，第二0是距上下边距离，第三50长度,第四宽度
            //只放右边
            view.setCompoundDrawables(null,null,drawble,null);
            // 特殊处理颜色变化
            view.setTextColor(getResources().getColor(R.color.xueyayichang));
            // The boolean lets the caller combine flags into section summaries and the medication
            // advice.
            return true;
        }else {
            view.setTextColor(getResources().getColor(R.color.xueyazhengchang));
            return false;
        }
    }

    /**
     * Checks a value against a range: at or above controlV gets the rising icon and at or below
     * controlM gets the falling icon; both count as abnormal and return true.
     */
    public boolean setUpORDownTuBiao(int controlV,int controlM,int targetValue,TextView view){
        if (targetValue >= controlV){
            // 如果超过上限
            Drawable drawble = getResources().getDrawable(R.drawable.xueyashenggao);
            drawble.setBounds(0, 0, 50,50);//第一0是距左右边距离，第二0是距上下边距离，第三50长度,第四宽度
            //只放右边
            view.setCompoundDrawables(null,null,drawble,null);
            // 特殊处理颜色变化
            view.setTextColor(getResources().getColor(R.color.xueyayichang));
            return true;
        }else if(targetValue <= controlM){
            Drawable drawble = getResources().getDrawable(R.drawable.xueyajiangdi);
            drawble.setBounds(0, 0, 50,50);//第一0是距左右边距离，第二0是距上下边距离，第三50长度,第四宽度
            //只放右边
            view.setCompoundDrawables(null,null,drawble,null);
            // 特殊处理颜色变化
            view.setTextColor(getResources().getColor(R.color.xueyayichang));
            return true;
        }else {
            view.setTextColor(getResources().getColor(R.color.xueyazhengchang));
            return false;
        }
    }

    /**
     * Float version of the upper-limit check used for AASI; besides styling the value view, it
     * sets the artery summary text and colour directly.
     */
    public void setFloatShengGaoTuBiao(float controlV, float targetValue, TextView view){
        if (targetValue >= controlV){
            Drawable drawble = getResources().getDrawable(R.drawable.xueyashenggao);
            drawble.setBounds(0, 0, 50,50);//第一0是距左右边距离，第二0是距上下边距离，第三50长度,第四宽度
            //只放右边
            view.setCompoundDrawables(null,null,drawble,null);
            // 特殊处理颜色变化
            view.setTextColor(getResources().getColor(R.color.xueyayichang));
            tv_dongmaiyc.setText("异常指标 !");
            tv_dongmaiyc.setTextColor(getResources().getColor(R.color.red));
        }else {
            view.setTextColor(getResources().getColor(R.color.xueyazhengchang));
            tv_dongmaiyc.setText("正常");
            tv_dongmaiyc.setTextColor(getResources().getColor(R.color.xueyazhengchang));
        }
    }

    public boolean setJiangDiTuBiao(int controlV, int targetValue, TextView view){
        if (targetValue <= controlV){
            // 如果低于阈值
            Drawable drawble = getResources().getDrawable(R.drawable.xueyajiangdi);
            drawble.setBounds(0, 0, 50,50);//第一0是距左右边距离，第二0是距上下边距离，第三50长度,第四宽度
            //只放右边
            view.setCompoundDrawables(null,null,drawble,null);
            // 特殊处理颜色变化
            view.setTextColor(getResources().getColor(R.color.xueyayichang));
            return true;
        }else {
            view.setTextColor(getResources().getColor(R.color.xueyazhengchang));
            return false;
        }
    }

    // 绘制表盘
    public void SetBiaoPan(int AllDaySBP,int AllDayDBP,int DaySBP,int DayDBP,int NightSBP,int NightDBP){
        // Grading thresholds are per metric (24-hour, day and night, systolic and diastolic), and
        // each tier runs from its own floor up to one below the next tier's floor.
        int beginSBP = 115;
        int beginDBP = 75;

        // 达到3级高血压
        int sanjiSBP = 165;
        int sanjiDBP = 100;
        int sanjiDSBP = 170;
        int sanjiDDBP = 105;
        int sanjiNSBP = 160;
        int sanjiNDBP = 95;

        // 大于等于2级高血压小于3级
        int erjiSBP = 150;
        int erjiDBP = 90;
        int erjiDSBP = 150;
        int erjiDDBP = 95;
        int erjiNSBP = 140;
        int erjiNDBP = 85;

        // 大于等于1级高血压小于2级
        int yijiSBP = 130;
        int yijiDBP = 80;
        int yijiDSBP = 135;
        int yijiDDBP = 85;
        int yijiNSBP = 120;
        int yijiNDBP = 70;

        // 大于等于正常血压且小于1级高血压
        int zhengchangSBP = 115;
        int zhengchangDBP = 75;
        int zhengchangDSBP = 120;
        int zhengchangDDBP = 80;
        int zhengchangNSBP = 100;
        int zhengchangNDBP = 65;

        // Tiers are tested from grade 3 downward, and any single metric in a tier's range is
        // enough, so the worst metric decides the grade; an all-day systolic of 152 with every
        // other value low gives grade 2, since 152 lies in 150–164.
        if ((AllDaySBP >= sanjiSBP)||(AllDayDBP >= sanjiDBP)||(DaySBP >= sanjiDSBP)||(DayDBP >= sanjiDDBP)||(NightSBP >= sanjiNSBP)||(NightDBP >= sanjiNDBP)){
            iv_xueyabiaopan.setImageDrawable(getResources().getDrawable(R.drawable.xueyabiaopansanji));
            xueyastyle.setText("3级高血压");
        }else if(((AllDaySBP >= erjiSBP)&&(AllDaySBP <= sanjiSBP-1))||((AllDayDBP >= erjiDBP)&&(AllDayDBP <= sanjiDBP-1))||((DaySBP >= erjiDSBP)&&(DaySBP <= sanjiDSBP-1))||((DayDBP >= erjiDDBP)&&(DayDBP <= sanjiDDBP-1))||((NightSBP >= erjiNSBP)&&(NightSBP <= sanjiNSBP-1))||((NightDBP >= erjiNDBP)&&(NightDBP <= sanjiNDBP-1))){
            // Each tier sets both the dial image and the caption, so the two always match.
            iv_xueyabiaopan.setImageDrawable(getResources().getDrawable(R.drawable.xueyabiaopanerji));
            xueyastyle.setText("2级高血压");
        }else if(((AllDaySBP >= yijiSBP)&&(AllDaySBP <= erjiSBP-1))||((AllDayDBP >= yijiDBP)&&(AllDayDBP <= erjiDBP-1))||((DaySBP >= yijiDSBP)&&(DaySBP <= erjiDSBP-1))||((DayDBP >= yijiDDBP)&&(DayDBP <= erjiDDBP-1))||((NightSBP >= yijiNSBP)&&(NightSBP <= erjiNSBP-1))||((NightDBP >= yijiNDBP)&&(NightDBP <= erjiNDBP-1))){
            iv_xueyabiaopan.setImageDrawable(getResources().getDrawable(R.drawable.xueyabiaopanyiji));
            xueyastyle.setText("1级高血压");
        }else if(((AllDaySBP >= zhengchangSBP)&&(AllDaySBP <= yijiSBP-1))||((AllDayDBP >= zhengchangDBP)&&(AllDayDBP <= yijiDBP-1))||((DaySBP >= zhengchangDSBP)&&(DaySBP <= yijiDSBP-1))||((DayDBP >= zhengchangDDBP)&&(DayDBP <= yijiDDBP-1))||((NightSBP >= zhengchangNSBP)&&(NightSBP <= yijiNSBP-1))||((NightDBP >= zhengchangNDBP)&&(NightDBP <= yijiNDBP-1))){
            iv_xueyabiaopan.setImageDrawable(getResources().getDrawable(R.drawable.xueyabiaopanzhengchang));
            xueyastyle.setText("正常血压");
        }else if(!((AllDaySBP >= beginSBP)&&(AllDayDBP >= beginDBP)&&(DaySBP >= zhengchangDSBP)&&(DayDBP >= zhengchangDDBP)&&(NightSBP >= zhengchangNSBP)&&(NightDBP >= zhengchangNDBP))){
            // The tier ranges from each normal floor upward cover every higher value, so this
            // branch is reached only when all six values are below their normal floors, and the
            // ideal dial is then shown.
            iv_xueyabiaopan.setImageDrawable(getResources().getDrawable(R.drawable.xueyabiaopanlixiang));
            xueyastyle.setText("理想血压");
        }
    }

    /**
     * 根据屏幕宽度绘制常调
     */
    public void DrawChangTiao(int CriticalValue,int TotalValue,int TargetValue,TextView tiaogreen,TextView tiaored,TextView value,TextView limit){
        // 获取得到屏幕宽度
        int ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // 获取左右边距
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tiaogreen.getLayoutParams();
        // The bar width is the screen width minus four times the green bar's left margin; with a
        // 1080-pixel screen and a 30-pixel margin it is 960.
        int leftrightMagages = params.leftMargin;
        int LineWidth = (ScreenWidth-4*leftrightMagages);
        // 正常值比上总量
        double LimitRate = StringUtils.div(Double.valueOf(""+CriticalValue),Double.valueOf(""+TotalValue),2);
        // 修改常调宽度 根据临界值就是正常值来设置宽度
        tiaogreen.setWidth((int)Math.round(LineWidth * LimitRate));
        // Green covers the share of the bar up to the limit and red the remainder; if
        // StringUtils.div with scale 2 gives 0.53 for 135/255, green is 509 pixels and red 451 on
        // a 960-pixel bar.
        tiaored.setWidth((int)Math.round(LineWidth * (1-LimitRate)));
        // 设置当前正常值
        limit.setText(CriticalValue+"(正常值)");
        // 计算实际值的比率
        double ValueRate = StringUtils.div(Double.valueOf(""+TargetValue),Double.valueOf(""+TotalValue),2);
        // 调整View的边距
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The value marker is placed by a left margin equal to the bar width times the value's
        // share of TotalValue, so a value above 255 puts the marker past the bar's end.
        layoutParams.setMargins((int) (Math.round(LineWidth * ValueRate)),0,0,0);
        value.setLayoutParams(layoutParams);
        //判断上下
        Drawable drawble = null;
        // A value strictly below the limit gets the normal arrow and colour; equal to or above it
        // gets the abnormal ones.
        if (TargetValue < CriticalValue){
            drawble = getResources().getDrawable(R.drawable.xynormaljiantou);
            // 特殊处理颜色变化
            value.setTextColor(getResources().getColor(R.color.xueyazhengchang));
        }else{
            drawble = getResources().getDrawable(R.drawable.xyyichangjiantou);
            // 特殊处理颜色变化
            value.setTextColor(getResources().getColor(R.color.xueyayichang));
        }
        // Without bounds a drawable set through setCompoundDrawables would not be drawn, so each
        // arrow is sized to 50 by 50.
        drawble.setBounds(0, 0, 50, 50);
        //放在下边
        value.setText(""+TargetValue);
        // The arrow sits under the number, pointing from the marker down to the bar.
        value.setCompoundDrawables(null, null, null, drawble);
    }

    /**
     * Same layout as DrawChangTiao for fractional values; the caller passes values already shifted
     * by +1, and both labels subtract 1 so the true reference and measurement are shown.
     */
    public void DrawFloatChangTiao(float CriticalValue,float TotalValue, float TargetValue,TextView tiaogreen,TextView tiaored,TextView value,TextView limit){
        // 获取得到屏幕宽度
        int ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // 获取左右边距
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tiaogreen.getLayoutParams();
        int leftrightMagages = params.leftMargin;
        // Bar width is derived as in DrawChangTiao; with the AASI scale of 2, a shifted reference
        // of 1.55 gives a green share of about 0.78.
        int LineWidth = (ScreenWidth-4*leftrightMagages);
        // 正常值比上总量
        double LimitRate = StringUtils.div(Double.valueOf(""+CriticalValue),Double.valueOf(""+TotalValue),2);
        // 修改常调宽度 根据临界值就是正常值来设置宽度
        tiaogreen.setWidth((int)Math.round(LineWidth * LimitRate));
        tiaored.setWidth((int)Math.round(LineWidth * (1-LimitRate)));
        // 设置当前正常值
        limit.setText(StringUtils.FloatSaveTwo(CriticalValue-1)+"(正常值)");
        // 计算实际值的比率
        double ValueRate = StringUtils.div(Double.valueOf(""+TargetValue),Double.valueOf(""+TotalValue),2);
        // 调整View的边距
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // A shifted AASI of 1.42 on the scale of 2 places the marker at about 71 percent of the
        // bar width.
        layoutParams.setMargins((int) (Math.round(LineWidth * ValueRate)),0,0,0);
        value.setLayoutParams(layoutParams);
        //判断上下
        Drawable drawble = null;
        // Here only a value strictly above the shifted reference gets the abnormal arrow; an equal
        // value keeps the normal one.
        if (TargetValue > CriticalValue){
            drawble = getResources().getDrawable(R.drawable.xyyichangjiantou);
            // 特殊处理颜色变化
            value.setTextColor(getResources().getColor(R.color.xueyayichang));
        }else{
            drawble = getResources().getDrawable(R.drawable.xynormaljiantou);
            // 特殊处理颜色变化
            value.setTextColor(getResources().getColor(R.color.xueyazhengchang));
        }
        drawble.setBounds(0, 0, 50, 50);
        //放在下边
        value.setText(StringUtils.FloatSaveTwo(TargetValue-1));
        // The arrow is attached below the value text, as in the integer bars.
        value.setCompoundDrawables(null, null, null, drawble);
    }

    // 用药评估
    // 如果正在进行降压药物治疗且异常则查看
    public void YYPingGU(int BPTreatment,boolean allDaySBP,boolean allDayDBP,boolean daySBP,boolean dayDBP,boolean nightSBP,boolean nightDBP,boolean morSBP,boolean morDBP,boolean morPBP){
        // Only BPTreatment 1 counts as being treated; 2 and any unknown value take the untreated
        // branch, which hides the assessment block.
        if (BPTreatment == 1){
            ll_yongyaopinggu.setVisibility(View.VISIBLE);
            // The nine blood-pressure flags decide the advice; the AASI result is not among them.
            Boolean daiMaiShenGao = (allDaySBP||allDayDBP||daySBP||dayDBP||nightSBP||nightDBP||morSBP||morDBP||morPBP)?true:false;
            if (daiMaiShenGao){
                String daiMaiYiChang = "";
                // Each affected period adds one comma-terminated phrase to the reason; with the
                // all-day systolic and morning diastolic flags set, the text reads
                // "24小时血压升高,清晨血压升高," before the closing clause.
                Boolean is24hSBPTreatmented = (allDayDBP||allDaySBP)?true:false;
                if (is24hSBPTreatmented){
                    daiMaiYiChang += "24小时血压升高,";
                }
                Boolean isDaySBPTreatmented = (daySBP||dayDBP)?true:false;
                if (isDaySBPTreatmented){
                    daiMaiYiChang += "日间血压升高,";
                }
                Boolean isNightSBPTreatmented = (nightSBP||nightDBP)?true:false;
                if (isNightSBPTreatmented){
                    daiMaiYiChang += "夜间血压升高,";
                }
                Boolean isMorSBPTreatmented = (morSBP||morDBP||morPBP)?true:false;
                if (isMorSBPTreatmented){
                    daiMaiYiChang += "清晨血压升高,";
                }
                // 如果异常
                tv_yongyaojianyi.setText("★建议：心内科随诊，及时调整降压方案，并严格按照医嘱坚持长期治疗。");
                // The collected phrases are spliced into the middle of the reason sentence.
                tv_yongyaoliyou.setText("理由：您正在进行降压治疗。鉴于动态血压监测结果"+daiMaiYiChang+"提示血压控制不理想。");
                tv_yishengjianyi.setText("心内科随诊，调整治疗方案，每一到三个月监测一次动态血压，评估降压成效。");
            }else {
                // 如果正常
                tv_yongyaojianyi.setText("★建议：继续按医嘱进行治疗，定期监测动态血压，评估血压控制情况。");
                tv_yongyaoliyou.setText("理由：您正在进行降压治疗，鉴于动态血压监测结果提示日间、夜间、24小时血压均正常，提示血压控制合理。");
                tv_yishengjianyi.setText("保持健康的生活方式；遵医嘱规律用药，坚持长期治疗，不随意停药；定期监测动态血压评估降压成效。");
            }
        }else {
            // tv_yishengjianyi is written in both branches, with advice chosen by whether any of
            // the nine flags is set.
            ll_yongyaopinggu.setVisibility(View.GONE);
            Boolean daiMaiShenGao = (allDaySBP||allDayDBP||daySBP||dayDBP||nightSBP||nightDBP||morSBP||morDBP||morPBP)?true:false;
            if (daiMaiShenGao){
                tv_yishengjianyi.setText("心内科随诊，结合血压水平对心血管风险进行综合评估，决定是否启动降压治疗，定期监测动态血压评估降压成效。");
            }else {
                tv_yishengjianyi.setText("保持健康的生活方式，定期检查心血管基础项目、推荐项目。");
            }
        }
    }

    /**
     * Sorts the readings in place, so the threshold loop can treat index 0 as the earliest reading
     * and the last index as the latest.
     */
    private void sortData(ArrayList<XueYaZhouYeLine> dataList){
        // DateUtils.timeCompare serves directly as the comparator, so its result sign sets the
        // ascending time order.
        Collections.sort(dataList, new Comparator<XueYaZhouYeLine>() {
            @Override
            public int compare(XueYaZhouYeLine o1, XueYaZhouYeLine o2) {
                // Equal times compare as 0, so readings that share a timestamp keep their order.
                return DateUtils.timeCompare(o1.getStarttime(), o2.getStarttime());
            }
        });
    }


    // 截屏、分享需要读写文件权限
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passing the result to the generated dispatcher is what makes it call screenShot, share,
        // OnDenied or OnNeverAsk after the system dialog closes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        BPWReportActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * 已经拒绝权限
     */
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnShow(final PermissionRequest request) {
        // The rationale dialog cannot be dismissed without a button: the positive one opens this
        // app's system settings page through AppUtils, and the negative one only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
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
     * 拒绝授权
     */
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnDenied() {
        // A long toast explains that screenshot and share need storage permission; nothing else
        // happens.
        Toast.makeText(this, "截图分享需要文件存储权限", Toast.LENGTH_LONG).show();
    }

    /**
     * 授权被拒，并勾选了不再提示
     */
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void OnNeverAsk() {
        // Same settings prompt as the rationale dialog, shown when the user has denied the
        // permissions and chosen not to be asked again.
        new AlertDialog.Builder(this)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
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
