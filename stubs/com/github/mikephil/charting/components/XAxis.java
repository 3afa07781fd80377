package com.github.mikephil.charting.components;

/** Stands in for MPAndroidChart's XAxis. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM, BOTTOM_INSIDE }

    /**
     * Position is ignored here.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
    }
}
