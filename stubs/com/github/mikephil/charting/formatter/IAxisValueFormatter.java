package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Stands in for MPAndroidChart's IAxisValueFormatter: writes an axis label for an entry's x. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
