/*
 * Draws a ring whose arc shrinks as a countdown runs, with the TextView text drawn over it.
 * setProgress fixes both the start value and the total, and start() spreads timeMillis evenly over
 * total steps.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A countdown ring with its text in the middle: from start() the progress falls by one a step
 * until 0 over the time given, telling the listener at each step.
 */
public class CircleProgressbar extends AppCompatTextView {

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Both colours stay 0, which is fully transparent, until they are set.
     */
    private int outLineColor;
    private int progressColor;
    private int total;
    private int progress;
    private long timeMillis;
    private int listenerWhat;
    private OnCountdownProgressListener listener;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Example: progress 3 and timeMillis 3000 give a step every 1000 ms; the listener gets
            // 2, 1 and 0, and no step is posted after 0.
            progress--;
            invalidate();
            if (listener != null) {
                listener.onProgress(listenerWhat, progress);
            }
            if (progress > 0) {
                postDelayed(this, timeMillis / total);
            }
        }
    };

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
    }

    public void setOutLineColor(int color) {
        outLineColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // The total is reset together with the progress, so the full ring shows again and the step
        // length is recomputed.
        total = progress;
        invalidate();
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        listenerWhat = what;
        this.listener = listener;
    }

    public void start() {
        // Any pending step is removed first, so calling start() twice does not run two countdowns.
        stop();
        if (progress > 0) {
            postDelayed(step, timeMillis / total);
        }
    }

    public void stop() {
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 4 px inset keeps the 6 px stroke, 3 px each side of the path, inside the view.
        bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
        paint.setColor(outLineColor);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(progressColor);
        // The sweep starts at the top (-90°); with 2 of 3 left it covers 240°.
        canvas.drawArc(bounds, -90, total > 0 ? 360f * progress / total : 0, false, paint);
        // The text is drawn last, over the rings.
        super.onDraw(canvas);
    }
}
