/*
 * Stand-in for the Android Support Library (support-v4) class of this name, which the banner slider
 * (com.daimajia.slider 1.1.5) is built against; its releases come from no registry reached here.
 * Only the members the slider calls, each doing the platform call it stands for.
 */
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    public static int getActionIndex(MotionEvent event) {
        return event.getActionIndex();
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
