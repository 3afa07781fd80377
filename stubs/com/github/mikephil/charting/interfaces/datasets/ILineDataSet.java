package com.github.mikephil.charting.interfaces.datasets;

/** Stands in for MPAndroidChart's ILineDataSet: the type line charts hold their data sets as. */
public interface ILineDataSet {
}
