package com.github.mikephil.charting.utils;

/** Stands in for MPAndroidChart's Transformer: handed to the x-axis renderer, unread. */
public class Transformer {
}
