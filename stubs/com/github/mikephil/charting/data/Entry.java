package com.github.mikephil.charting.data;

/** Stands in for MPAndroidChart's Entry: one point, with an optional object carried along. */
public class Entry {
    private final float x;
    private final float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }
}
