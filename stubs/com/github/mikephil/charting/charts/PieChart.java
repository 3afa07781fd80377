package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Stands in for MPAndroidChart's PieChart: draws one slice per entry, in the data set's colours,
 * with each value's text as the data's formatter writes it.
 */
public class PieChart extends Chart<PieData> {
    private float mRotationAngle = 270f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /**
     * These setters do nothing, so no hole, centre text or entry labels are drawn.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setCenterText(CharSequence text) {
    }

    public void setCenterTextSize(float size) {
    }

    public void setCenterTextColor(int color) {
    }

    public void setTransparentCircleRadius(float radius) {
    }

    public void setHoleColor(int color) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = 0;
        for (PieEntry e : set.getValues()) {
            total += e.getY();
        }
        float size = Math.min(getWidth(), getHeight()) - 20;
        RectF oval = new RectF(10, 10, 10 + size, 10 + size);
        float angle = mRotationAngle;
        for (int i = 0; i < set.getValues().size(); i++) {
            PieEntry e = set.getValues().get(i);
            float sweep = total > 0 ? 360f * e.getY() / total : 0;
            mPaint.setColor(set.getColors()[i % set.getColors().length]);
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            if (mData.getValueFormatter() != null) {
                mPaint.setColor(mData.getValueTextColor());
                // Value texts stack in a column beside the pie instead of sitting on their slices.
                canvas.drawText(mData.getValueFormatter().getFormattedValue(e.getY(), e, 0, getViewPortHandler()),
                        10 + size, 30 + 30 * i, mPaint);
            }
            angle += sweep;
        }
    }
}
