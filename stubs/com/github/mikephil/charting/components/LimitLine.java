package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Stands in for MPAndroidChart's LimitLine: a value marked across the chart, in a colour. */
public class LimitLine extends ComponentBase {
    private final float mLimit;
    private final String mLabel;
    private int mLineColor = Color.RED;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        // The label is kept but never drawn, unlike MPAndroidChart.
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }
}
