/*
 * Head-sensor screen: binds seven readouts and a red line chart from its layout, then takes values
 * pushed in by the hosting real-time activity. SetHeadTextValue converts and writes temperature,
 * SpO2, pulse, RR, PI, SD and sleep position on the activity's UI thread, and Draw appends wave
 * samples to the chart. Both calls are no-ops until initData has run from onCreateView, since
 * every view and the chart manager start out null.
 */
package com.solvanex.patient.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DuoCanRealTimeDataActivity;
import com.solvanex.patient.data.DuoCanData;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.DynamicLineChartManager;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

public class HeadFragment extends BaseFragment {
    private List<Integer> colour = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private TextView tv_TEMP, tv_spo2, tv_pluse, tv_RR, tv_blood;
    private TextView tv_SD, tv_sleep;
    String shuizi;
    private DynamicLineChartManager dynamicLineChartManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against container without attaching, so the parent supplies layout params and
        // the fragment manager adds the view itself.
        View view = getLayoutInflater().inflate(R.layout.fragment_duocanhead, container, false);
        initData(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * It replaces every view field and the chart manager, so calling it again rebinds them to
     * whatever view is passed.
     */
    public void initData(View view) {
        tv_TEMP = (TextView) view.findViewById(R.id.tv_TEMP);
        tv_spo2 = (TextView) view.findViewById(R.id.tv_spo2);
        tv_pluse = (TextView) view.findViewById(R.id.tv_pluse);
        tv_RR = (TextView) view.findViewById(R.id.tv_RR);
        tv_blood = (TextView) view.findViewById(R.id.tv_blood);
        tv_SD = (TextView) view.findViewById(R.id.tv_SD);
        tv_sleep = (TextView) view.findViewById(R.id.tv_sleep);

        LineChart mLineChart = (LineChart) view.findViewById(R.id.lineChart);
        // Adds another red entry on every call; only index 0 is used for the chart colour.
        colour.add(Color.RED);
        dynamicLineChartManager = new DynamicLineChartManager(mLineChart, "", colour.get(0), getResources().getColor(R.color.main_color));
        dynamicLineChartManager.setYAxis(600, -200, 50);
    }

    /**
     * With a null activity nothing is posted; duoCanData's fields are read only when the runnable
     * runs on the UI thread.
     */
    public void SetHeadTextValue(final DuoCanData duoCanData, DuoCanRealTimeDataActivity activity) {  //传进数据
        {
            if (activity != null) {

                activity.runOnUiThread(new Runnable() {   //主线程更新UI

                    @Override
                    public void run() {
                        // raw temperature: (value + 200) tenths of a degree
                        float dt3 = duoCanData.TEMP;
                        // Float division keeps the tenth: TEMP 165 gives (165+200)/10 = 36.5.
                        dt3 = (dt3 + 200) / 10f;

                        // Null checks cover data that arrives before the view is built.
                        if (tv_TEMP != null) {
                            tv_TEMP.setText(StringUtils.FloatSaveONE(dt3) + " 摄氏度");
                        }
                        if (tv_spo2 != null) {
                            tv_spo2.setText(duoCanData.SPO2 + "");
                        }
                        if (tv_pluse != null) {
                            tv_pluse.setText(duoCanData.PR + "");
                        }
                        if (tv_RR != null) {
                            // RRL is weighted by 256: RRL 2 and RRH 88 give 512+88 = 600.
                            tv_RR.setText(duoCanData.RRL * 256 + duoCanData.RRH + "");
                        }
                        if (tv_blood != null) {
                            tv_blood.setText(duoCanData.PI + "");
                        }
                        if (tv_SD != null) {
                            tv_SD.setText(duoCanData.SD + "");
                        }

                        // Unknown codes keep the previous label in shuizi, which starts out null.
                        switch (duoCanData.SP) {
                            case 0x01:
                                shuizi = "非睡眠状态";
                                break;
                            case 0x02:
                                shuizi = "俯卧";
                                break;
                            case 0x03:
                                shuizi = "左侧卧 ";
                                break;
                            case 0x04:
                                shuizi = "仰卧";
                                break;
                            case 0x05:
                                shuizi = "右侧卧";
                                break;
                        }
                        if (tv_sleep != null) {
                            tv_sleep.setText(shuizi);
                        }

                    }
                });
            }
        }
    }

    /**
     * Samples that arrive before the chart manager exists are dropped.
     */
    public void Draw(int wave) {
        if (dynamicLineChartManager != null) {
            dynamicLineChartManager.addEntry(wave);
        }
    }
}
