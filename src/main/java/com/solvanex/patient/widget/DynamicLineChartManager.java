package com.solvanex.patient.widget;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart that grows one point at a time: a waveform keeps its last WAVE_POINTS samples, a
 * temperature series its last max points (the window the caller passes).
 */
public class DynamicLineChartManager {
    private static final int WAVE_POINTS = 500;

    private final LineChart lineChart;
    private final YAxis leftAxis;
    private final List<Entry> entries = new ArrayList<>();
    private final LineDataSet lineDataSet;
    /** x of the first temperature point after a reset; the callers set it to the window they pick. */
    public float tempstart = 120;
    private int count;

    public DynamicLineChartManager(LineChart mLineChart, String name, int color, int textColor) {
        lineChart = mLineChart;
        leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(textColor);
        lineChart.getXAxis().setTextColor(textColor);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getDescription().setEnabled(false);
        lineDataSet = new LineDataSet(entries, name);
        lineDataSet.setColor(color);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        List<ILineDataSet> sets = new ArrayList<>();
        sets.add(lineDataSet);
        lineChart.setData(new LineData(sets));
    }

    public void setYAxis(float max, float min, int labelCount) {
        setYAxis(max, min, labelCount, false);
    }

    /** Sets how many labels the y axis shows; its range follows the data. */
    public void setYAxis(int labelCount) {
        // Without force the count is a target; the chart may pick a nearby one to get round steps.
        leftAxis.setLabelCount(labelCount, false);
        lineChart.invalidate();
    }

    public void setYAxis(float max, float min, int labelCount, boolean force) {
        leftAxis.setAxisMaximum(max);
        leftAxis.setAxisMinimum(min);
        leftAxis.setLabelCount(labelCount, force);
        lineChart.invalidate();
    }

    /** Adds a waveform sample. */
    public void addEntry(int number) {
        add(number, WAVE_POINTS);
    }

    /** Adds a temperature point, keeping the last max points. */
    public void addEntry(float value, float max) {
        add(value, max);
    }

    /** Adds the next point of a series that keeps all its points; refresh redraws the chart. */
    public void addEntry(float value, boolean refresh) {
        // x starts at 0 here, not at tempstart, and shares count with the windowed series.
        entries.add(new Entry(count++, value));
        if (refresh) {
            redraw();
        }
    }

    private void add(float value, float max) {
        // x keeps growing from tempstart, so dropping old points scrolls the chart; with tempstart
        // 120 the points go at 120, 121, 122 and on.
        entries.add(new Entry(tempstart + count++, value));
        // Drops the oldest first: with max 120 the 121st add removes the point at tempstart. With
        // max 0 or less no point stays.
        while (entries.size() > max) {
            entries.remove(0);
        }
        redraw();
    }

    /** Recomputes the data's bounds after a change to its entries and draws the chart again. */
    private void redraw() {
        // The set, then the data, then the chart recompute their bounds before the draw.
        lineDataSet.notifyDataSetChanged();
        lineChart.getData().notifyDataChanged();
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
    }

    /** Clears the series for a new window. */
    public void ResetData(float max, int color) {
        entries.clear();
        // The next point goes back to x tempstart.
        count = 0;
        lineDataSet.setColor(color);
        lineChart.notifyDataSetChanged();
    }

    public void setLineChartColor(int color) {
        lineDataSet.setColor(color);
        lineChart.invalidate();
    }

    public void setLowLimitLine(int low, String name, int color) {
        LimitLine limitLine = new LimitLine(low, name);
        limitLine.setLineColor(color);
        // Only one limit line is kept; a new one replaces any before it.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(limitLine);
        lineChart.invalidate();
    }

    public void RemoveLimitLine() {
        leftAxis.removeAllLimitLines();
        lineChart.invalidate();
    }
}
