package com.solvanex.patient.utils;

import android.os.SystemClock;

/**
 * Guards buttons against repeated taps.
 */
public class ButtonUtils {

    private static final long DIFF = 1000;

    private static long lastClickTime = 0;
    private static int lastButtonId = -1;

    /**
     * True when the same button was tapped less than one second after its last accepted tap. A
     * rejected tap does not restart the interval, and a tap on another button is always accepted.
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long time = SystemClock.elapsedRealtime();
        // State is static, so all buttons share it and only the last accepted tap counts.
        if (lastButtonId == buttonId && time - lastClickTime < DIFF) {
            return true;
        }
        // Only an accepted tap moves the start of the one-second window.
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }
}
