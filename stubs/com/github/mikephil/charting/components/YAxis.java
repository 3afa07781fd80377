package com.github.mikephil.charting.components;

/** Stands in for MPAndroidChart's YAxis. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    /**
     * Position is ignored here.
     */
    public void setPosition(YAxisLabelPosition position) {
    }
}
