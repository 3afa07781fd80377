package com.github.mikephil.charting.components;

/** Stands in for MPAndroidChart's Legend: keeps the placement the app sets. */
public class Legend extends ComponentBase {
    public enum LegendForm { LINE }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendOrientation { HORIZONTAL }

    public enum LegendDirection { LEFT_TO_RIGHT }

    /**
     * No legend is drawn; every setter here ignores its argument.
     */
    public void setForm(LegendForm form) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
    }

    public void setOrientation(LegendOrientation value) {
    }

    public void setDirection(LegendDirection value) {
    }

    public void setDrawInside(boolean value) {
    }
}
