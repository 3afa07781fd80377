package com.solvanex.patient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * RadioGroup of the unit choices in the dose dialog.
 */
public class MyRadioGroup extends RadioGroup {

    public MyRadioGroup(Context context, AttributeSet attrs) {
        // Arguments pass straight to RadioGroup; nothing is added.
        super(context, attrs);
    }
}
