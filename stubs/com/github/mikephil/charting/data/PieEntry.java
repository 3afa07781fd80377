package com.github.mikephil.charting.data;

/** Stands in for MPAndroidChart's PieEntry: a slice's value and carried object. */
public class PieEntry extends Entry {
    public PieEntry(float value, String label, Object data) {
        super(0f, value);
        setData(data);
    }
}
