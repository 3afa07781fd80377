package com.github.mikephil.charting.components;

/** Stands in for MPAndroidChart's Description: the chart's caption, which the app switches off. */
public class Description extends ComponentBase {
}
