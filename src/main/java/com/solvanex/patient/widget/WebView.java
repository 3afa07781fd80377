/*
 * WebView subclass that keeps the four platform constructors and leaves horizontal-scroll checks
 * to the platform.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    public WebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context) {
        super(context);
    }

    private boolean canScrollCodeHorizontally(int direction) {
        final int offset = computeHorizontalScrollOffset();
        // Range is the scrollable width beyond the visible part. With offset 0 and range 500,
        // direction -1 gives false and direction 1 gives true. Offset 499 already counts as the
        // right edge.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Returns the platform answer unchanged, where a negative direction asks about scrolling
        // left.
        return super.canScrollHorizontally(direction);
    }
}
