package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Stands in for MPAndroidChart's ColorTemplate. */
public class ColorTemplate {
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
