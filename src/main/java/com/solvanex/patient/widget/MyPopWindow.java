package com.solvanex.patient.widget;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The popup that holds the custom date range of the trend screens.
 */
public class MyPopWindow extends PopupWindow {

    public MyPopWindow(View contentView, int width, int height, boolean focusable) {
        // Arguments pass straight to PopupWindow; nothing is added.
        super(contentView, width, height, focusable);
    }
}
