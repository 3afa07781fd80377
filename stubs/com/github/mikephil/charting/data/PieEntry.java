package com.github.mikephil.charting.data;

/** Stands in for MPAndroidChart's PieEntry: a slice's value, label and carried object. */
public class PieEntry extends Entry {
    private final String label;

    public PieEntry(float value, String label, Object data) {
        super(0f, value);
        this.label = label;
        setData(data);
    }

    public String getLabel() {
        return label;
    }
}
