package com.github.mikephil.charting.utils;

/** Stands in for MPAndroidChart's ViewPortHandler: handed to renderers and formatters, unread. */
public class ViewPortHandler {
}
