package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Stands in for MPAndroidChart's XAxisRenderer: draws one x label where the chart asks. */
public class XAxisRenderer {
    protected XAxis mXAxis;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mXAxis = xAxis;
    }

    /** Draws the label of x value at (x, y), as the axis formatter writes it. */
    public void renderLabel(Canvas c, float value, float x, float y) {
        drawLabel(c, mXAxis.getValueFormatter().getFormattedValue(value, mXAxis), x, y, new MPPointF(), 0f);
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        // Only the text size is taken. MPAndroidChart also applies the colour and typeface.
        mPaint.setTextSize(mXAxis.getTextSize());
        Utils.drawXAxisValue(c, formattedLabel, x, y, mPaint, anchor, angleDegrees);
    }
}
