/*
 * Stand-in for the Android Support Library (support-v4) class of this name, which the banner slider
 * (com.daimajia.slider 1.1.5) is built against; its releases come from no registry reached here.
 * Only the members the slider calls, each doing the platform call it stands for.
 */
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {
    public final AccessibilityNodeInfo info;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public void addAction(int action) {
        info.addAction(action);
    }

    public void setClassName(CharSequence className) {
        info.setClassName(className);
    }

    public void setScrollable(boolean scrollable) {
        info.setScrollable(scrollable);
    }
}
