package com.solvanex.patient.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * Verification-code countdown taking the host context first; it behaves exactly like MyCount.
 */
public class CountDownTimerUtils extends MyCount {

    /**
     * @param context           the screen that owns the button (not needed for the countdown)
     * @param textView          the button being counted down
     * @param millisInFuture    total countdown in milliseconds
     * @param countDownInterval tick interval in milliseconds
     */
    public CountDownTimerUtils(Context context, TextView textView, long millisInFuture,
                               long countDownInterval) {
        // The context is not passed on. MyCount takes the same values with the button last, so
        // only the argument order differs.
        super(millisInFuture, countDownInterval, textView);
    }
}
