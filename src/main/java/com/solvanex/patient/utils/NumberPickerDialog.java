package com.solvanex.patient.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.NumberPicker;

import com.solvanex.patient.widget.MyNumberPicker;

/**
 * Dialog holding one number picker from min to max; every change of the value goes to the listener.
 */
public class NumberPickerDialog extends Dialog {
    private final NumberPicker picker;

    public NumberPickerDialog(Context context, NumberPicker.OnValueChangeListener listener, int max, int min, int defaultValue) {
        super(context);
        picker = new MyNumberPicker(context);
        // NumberPicker clamps setValue into min..max, so the range must be set before the default
        // value.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(defaultValue);
        picker.setOnValueChangedListener(listener);
        setContentView(picker);
        setCanceledOnTouchOutside(true);
    }

    public NumberPickerDialog setCurrentValue(int value) {
        // Setting the value in code does not call the value-change listener.
        picker.setValue(value);
        return this;
    }
}
