/*
 * Stand-in for the Android Support Library (support-v4) class of this name, which the banner slider
 * (com.daimajia.slider 1.1.5) is built against; its releases come from no registry reached here.
 * Only the members the slider calls, each doing the platform call it stands for.
 */
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

public class ViewCompat {
    public static boolean canScrollHorizontally(View view, int direction) {
        return view.canScrollHorizontally(direction);
    }

    public static int getImportantForAccessibility(View view) {
        return view.getImportantForAccessibility();
    }

    public static void setImportantForAccessibility(View view, int mode) {
        view.setImportantForAccessibility(mode);
    }

    public static int getOverScrollMode(View view) {
        return view.getOverScrollMode();
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
