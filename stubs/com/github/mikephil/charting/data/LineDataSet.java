package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Stands in for MPAndroidChart's LineDataSet: a series of entries and the look of its line. */
public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private final List<Entry> values;
    private Mode mode = Mode.LINEAR;
    private int color = Color.BLUE;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
    }

    public List<Entry> getValues() {
        return values;
    }

    /** The chart reads the bounds from the entries when it draws, so nothing is kept to recompute. */
    public void notifyDataSetChanged() {
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The mode is kept, but the stub chart always draws straight segments.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /**
     * This and the setters below ignore their arguments, so every set shares one scale.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setValueTextColor(int color) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setCircleColor(int color) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }
}
