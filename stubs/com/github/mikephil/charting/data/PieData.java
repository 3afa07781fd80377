package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

/** Stands in for MPAndroidChart's PieData: one data set and how its values are written. */
public class PieData {
    private final PieDataSet dataSet;
    private IValueFormatter formatter;
    private int valueTextColor;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public IValueFormatter getValueFormatter() {
        return formatter;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Starts at 0, transparent, where the library's value text defaults to black.
     */
    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
    }
}
