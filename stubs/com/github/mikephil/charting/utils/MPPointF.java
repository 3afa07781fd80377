package com.github.mikephil.charting.utils;

/** Stands in for MPAndroidChart's MPPointF: a label's anchor, passed along unread. */
public class MPPointF {
}
