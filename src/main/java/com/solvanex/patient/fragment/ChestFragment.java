/*
 * Chest-sensor screen: builds a red real-time line chart and four readouts from its layout, then
 * lets the hosting real-time activity push values into them. SetHeadTextValue writes breath, heart
 * rate, RR and sleep position on the activity's UI thread, and Draw appends one wave sample to the
 * chart. Both do nothing until onCreateView has bound the views and created the chart manager.
 */
package com.solvanex.patient.fragment;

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
import com.solvanex.patient.widget.DynamicLineChartManager;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

public class ChestFragment extends BaseFragment {
    private TextView tv_breath, tv_heart, tv_RR, tv_sleep;
    private List<Integer> colour = new ArrayList<>();
    String shuizi;
    private DynamicLineChartManager dynamicLineChartManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_duocanchest, null);
        initData(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called from onCreateView, so the view fields and chart manager exist only after the view has
     * been created.
     */
    private void initData(View view) {

        tv_breath = (TextView) view.findViewById(R.id.tv_breath);
        tv_heart = (TextView) view.findViewById(R.id.tv_heart);
        tv_RR = (TextView) view.findViewById(R.id.tv_RR);
        tv_sleep = (TextView) view.findViewById(R.id.tv_sleep);

        LineChart mLineChart = (LineChart) view.findViewById(R.id.lineChartChest);
        // A colour is appended each time the view is created, so the list grows if the view is
        // rebuilt; only the first entry is read.
        colour.add(Color.RED);
        dynamicLineChartManager = new DynamicLineChartManager(mLineChart, "", colour.get(0), getResources().getColor(R.color.main_color));
        dynamicLineChartManager.setYAxis(600, -200, 50);
    }

    /**
     * Does nothing when activity is null; otherwise duoCanData's fields are read only when the
     * posted runnable runs, not when this method is called.
     */
    public void SetHeadTextValue(DuoCanData duoCanData, DuoCanRealTimeDataActivity activity) {  //传进数据
        {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {   //主线程更新UI

                    @Override
                    public void run() {

                        // Each view is null-checked because data can arrive before onCreateView
                        // has run.
                        if (tv_breath != null) {
                            tv_breath.setText(duoCanData.RESP + "");
                        }

                        if (tv_heart != null) {
                            tv_heart.setText(duoCanData.HR + "");
                        }

                        if (tv_RR != null) {
                            // RRL is weighted by 256: RRL 3 and RRH 32 give 3*256+32 = 800.
                            tv_RR.setText(duoCanData.RRL * 256 + duoCanData.RRH + "");
                        }

                        // Codes 1 to 5 pick a posture label; any other code leaves shuizi at the
                        // last label set, or null before the first.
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
     * Each call adds one sample; a sample sent before the view exists is dropped.
     */
    public void Draw(int wave) {
        if (dynamicLineChartManager != null) {
            dynamicLineChartManager.addEntry(wave);
        }
    }

}
