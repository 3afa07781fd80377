/*
 * Configures an MPAndroidChart pie chart from a map of labels to values and fills it with data.
 * setPieChart first sets fixed display options: no description, no rotation, tap highlighting, no
 * hole, a 180-degree start angle and an optional legend. It then hands the map to setPieChartData,
 * which turns each map entry into a slice, styles the data set with the three-colour palette and
 * installs a label formatter before redrawing. A single shared instance is handed out by
 * getPitChart, and its entries list is rebuilt on every data call, so it holds only the slices of
 * the most recent chart.
 */
package com.solvanex.patient.utils;

import android.graphics.Color;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PieChartUtil {
    /**
     * Lazily created shared instance returned by getPitChart.
     */
    private static PieChartUtil pieChartUtil;
    // 颜色列表
    public final int[] PIE_COLORS = {
            Color.parseColor("#8BC34A"),
            Color.parseColor("#4BC5EE"),
            Color.parseColor("#FFB100")
    };
    /**
     * Slices built by the latest setPieChartData call; the list is replaced, not appended to, on
     * each call.
     */
    private List<PieEntry> entries;


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PieChartUtil getPitChart() {
        if (pieChartUtil == null) {
            pieChartUtil = new PieChartUtil();
        }
        return pieChartUtil;
    }

    /**
     * hasLegend chooses between no legend and a horizontal, left-to-right legend centred below the
     * chart. Data is applied last, so the redraw that ends setPieChartData already uses these
     * settings.
     */
    public void setPieChart(final PieChart pieChart, Map<String, Float> pieEntryMap, String centerText, boolean hasLegend) {
        pieChart.getDescription().setEnabled (false);// 关闭文字说明

        pieChart.setRotationEnabled(false); // 是否可以旋转
        pieChart.setHighlightPerTapEnabled(true); // 点击扇形块放大
        // 设置是否显示中间圆上文字
        pieChart.setDrawCenterText(false); // 不显示中间文字
        pieChart.setDrawEntryLabels(false); //设置成true时，即为同时显示名称和百分比
        pieChart.setDrawHoleEnabled(false);//不绘制孔
        pieChart.setExtraOffsets(0, 0, 0, 0);
        pieChart.setDragDecelerationFrictionCoef(0.35f);

        pieChart.setCenterText(centerText);// 中间文字
        pieChart.setCenterTextSize(15f);//文本大小
        pieChart.setCenterTextColor(PIE_COLORS[2]);//文字颜色

        pieChart.setRotationAngle(180f);// 饼状图起始角度
        pieChart.setTransparentCircleRadius(61f);//透明圈的半径
        pieChart.setHoleColor(Color.TRANSPARENT);//孔的颜色
        pieChart.setTransparentCircleColor(Color.WHITE);//透明圈的颜色
        pieChart.setTransparentCircleAlpha(110);//透明圆圈alpha值
        //图例
        Legend l = pieChart.getLegend();
        if (hasLegend) {
            l.setEnabled(true);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);//水平对齐
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);//垂直对齐
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);//布局方式
            l.setDrawInside(false);
            l.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        } else {
            l.setEnabled(false);
        }
        //填充数据
        setPieChartData(pieChart, pieEntryMap);
    }


    /**
     * 重新设置饼状图数据
     *
     * @param pieChart
     */
    private void setPieChartData(final PieChart pieChart, Map<String, Float> pieEntryMap) {
        Set<Map.Entry<String, Float>> valueSet = pieEntryMap.entrySet();
        Iterator<Map.Entry<String, Float>> iterator = valueSet.iterator();
        entries = new ArrayList<PieEntry>();
        while (iterator.hasNext()) {
            Map.Entry<String, Float> entry = iterator.next();
            // The map value is turned into its string form and parsed back into a float.
            float value = Float.valueOf(entry.getValue().toString());
            //大于0小于1的值按1绘制扇形，原值保存在data中用于显示
            if (value > 0 && value < 1) {
                // For {"A": 0.4, "B": 50} the slices get sizes 1 and 50, so A takes about 2% of
                // the circle (1 of 51), while its label is still built from the stored 0.4.
                entries.add(new PieEntry(1, entry.getKey().toString(), Float.valueOf(value)));
            } else {
                // Zero and values of 1 or more are drawn at their own size. Every entry carries
                // its original value as a Float, and the formatter below relies on that.
                entries.add(new PieEntry (value, entry.getKey ().toString(), Float.valueOf(value)));
            }
        }
        //饼状图颜色是通过PieDataSet进行配置的
        PieDataSet dataSet = new PieDataSet (entries, "");
        dataSet.setSliceSpace (3f);
        dataSet.setSelectionShift (6f);// 选中态多出的长度
        // Colours are given to slices in the map's iteration order, cycling through the three
        // palette entries, so a fourth slice reuses the first colour.
        dataSet.setColors (PIE_COLORS);
        dataSet.setValueTextSize (5f);
        dataSet.setValueLinePart1OffsetPercentage(0f);/*线与饼图的位置*/
        dataSet.setValueLinePart1Length (0.5f);/*折线第一部分长度*/
        dataSet.setValueLinePart2Length (0.6f);/*折线第二部分长度*/
        // The connector line is transparent, so labels outside the slices appear without a visible
        // leader line.
        dataSet.setValueLineColor(Color.TRANSPARENT);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData (dataSet);

        // Labels show the stored original value with one decimal and a percent sign, e.g. data 0.4
        // gives "0.4%" and 12.345 gives "12.3%". The value is printed as given, not divided by a
        // total. A drawn value of 0 yields an empty label, so zero slices show no text.
        data.setValueFormatter (new IValueFormatter () {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // The cast depends on the Float data attached to every entry in the loop above.
                float floatValue = (Float) entry.getData ();
                if (value == 0) {
                    return "";
                } else {
                    return String.format("%.1f", floatValue) + "%";
                }
            }
        });
        // This applies to every data set in the PieData, so size 11 replaces the size 5 set on the
        // data set above.
        data.setValueTextSize (11f);
        data.setValueTextColor (Color.parseColor ("#555555"));
        pieChart.setData (data);
        // Clears any slice highlighted by an earlier tap before the chart is redrawn.
        pieChart.highlightValues (null);
        pieChart.invalidate ();
    }

}
