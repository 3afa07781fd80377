package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Stands in for MPAndroidChart's LineChart: draws each data set as a polyline over the range of
 * its values, with the left axis's limit lines in that range, and hands each x label, as the
 * axis formatter writes it, to the x-axis renderer.
 */
public class LineChart extends Chart<LineData> {
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Transformer mTransformer = new Transformer();
    private XAxisRenderer mXAxisRenderer;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mXAxisRenderer = new XAxisRenderer(getViewPortHandler(), getXAxis(), mTransformer);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Both axes get the one shared transformer, unlike the library, which keeps one per axis
     * dependency.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
    }

    @Override
    protected void drawData(Canvas canvas) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (Entry e : ((LineDataSet) set).getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        float w = getWidth() - 20, h = getHeight() - 60;
        float sx = maxX > minX ? w / (maxX - minX) : 0, sy = maxY > minY ? h / (maxY - minY) : 0;
        for (ILineDataSet set : mData.getDataSets()) {
            LineDataSet line = (LineDataSet) set;
            mPaint.setColor(line.getColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            Entry last = null;
            // Entries are always joined by straight segments whatever the set's mode, and no
            // circles or values are drawn.
            for (Entry e : line.getValues()) {
                if (last != null) {
                    canvas.drawLine(10 + (last.getX() - minX) * sx, 10 + h - (last.getY() - minY) * sy,
                            10 + (e.getX() - minX) * sx, 10 + h - (e.getY() - minY) * sy, mPaint);
                }
                last = e;
            }
        }
        for (LimitLine limit : mAxisLeft.getLimitLines()) {
            if (limit.getLimit() >= minY && limit.getLimit() <= maxY) {
                mPaint.setColor(limit.getLineColor());
                canvas.drawLine(10, 10 + h - (limit.getLimit() - minY) * sy, 10 + w, 10 + h - (limit.getLimit() - minY) * sy, mPaint);
            }
        }
        if (mData.getDataSets().isEmpty() || getXAxis().getValueFormatter() == null) {
            return;
        }
        // Labels sit only at the first set's x values, not at spaced axis steps, and no axis lines
        // or y labels are drawn.
        for (Entry e : ((LineDataSet) mData.getDataSets().get(0)).getValues()) {
            mXAxisRenderer.renderLabel(canvas, e.getX(), 10 + (e.getX() - minX) * sx, getHeight() - 40);
        }
    }
}
