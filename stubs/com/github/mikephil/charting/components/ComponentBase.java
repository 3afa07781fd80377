package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

/** Stands in for MPAndroidChart's ComponentBase: a chart part that can be switched off and has a text style. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = Utils.convertDpToPixel(10f);
    protected int mTextColor = Color.BLACK;
    protected Typeface mTypeface = Typeface.DEFAULT;

    public void setEnabled(boolean enabled) {
        // Nothing here reads this. MPAndroidChart hides a disabled component.
        mEnabled = enabled;
    }

    public void setTextSize(float size) {
        mTextSize = Utils.convertDpToPixel(size);
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
