package com.github.mikephil.charting.highlight;

/** Stands in for MPAndroidChart's Highlight: the app only passes null arrays of it. */
public class Highlight {
}
